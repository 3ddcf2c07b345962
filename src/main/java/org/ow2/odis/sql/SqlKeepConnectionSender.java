package org.ow2.odis.sql;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.core.AbstractConnectionOut;
import org.ow2.odis.core.AbstractKeepConnexion;
import org.ow2.odis.core.IConnection;
import org.ow2.odis.core.IProtocol;
import org.ow2.odis.core.MessageProcessor;
import org.ow2.odis.exception.OdisAttributeException;

/**
 * class SqlKeepConnectionSender.
 */
public class SqlKeepConnectionSender
    extends AbstractKeepConnexion {

    /**
     * The logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlKeepConnectionSender.class.getName());

    /**
     * @param connexion The {@link AbstractConnectionOut}.
     * @param attribut The {@link SqlConnectionAttribute}.
     */
    public SqlKeepConnectionSender(final AbstractConnectionOut connexion, final SqlConnectionAttribute attribut) {
        super(connexion, attribut);
    }

    /**
     * Get MessageProcessor.
     * @param cnx The {@link IConnection}.
     * @return an {@link MessageSender}.
     * @see org.ow2.odis.core.AbstractKeepConnexion#getMessageProcessor(IConnection)
     */
    public MessageProcessor getMessageProcessor(final IConnection cnx) {
        // Wraps the outbound connection together with the physical IConnection given by the
        // caller.
        MessageSender sender = new MessageSender((AbstractConnectionOut) connection, cnx);
        // Set after construction so the sender works with the same SqlConnectionAttribute as this
        // keep-connection.
        sender.setAttribut((SqlConnectionAttribute) attribute);
        return sender;
    }
    /**
     * Get the protocol.
     * @return the <code>IProtocolOut</code> protocol found with the attribute or null if no protocol found.
     * @see org.ow2.odis.core.AbstractKeepConnexion#getProtocol()
     */
    protected IProtocol getProtocol() {
        IProtocolOut result = null;

        try {
            // Uses the attribute's createProtocolOutInstance; SqlKeepConnectionListener reads with
            // createProtocolInInstance.
            result = ((SqlConnectionAttribute) attribute).createProtocolOutInstance();
            if (LOGGER.isLoggable(BasicLevel.DEBUG)) {
                LOGGER.log(BasicLevel.DEBUG, "protocol is created");
            }
        } catch (OdisAttributeException e) {
            // On an attribute error the failure is only logged and null is returned, so callers
            // must handle a missing protocol.
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                LOGGER.log(BasicLevel.ERROR, e.getMessage());
            }
        }
        return result;
    }


    /**
     * Return a new Sql connection.
     * @return an {@link SqlConnection}.
     * @see org.ow2.odis.core.AbstractKeepConnexion#getConnection()
     */
    protected IConnection getConnection() {
        // A new SqlConnection is built on every call; nothing is cached here.
        return new SqlConnection();
    }
}
