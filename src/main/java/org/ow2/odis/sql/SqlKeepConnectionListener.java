package org.ow2.odis.sql;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.core.AbstractConnectionIn;
import org.ow2.odis.core.AbstractKeepConnexion;
import org.ow2.odis.core.IConnection;
import org.ow2.odis.core.IProtocol;
import org.ow2.odis.core.MessageProcessor;
import org.ow2.odis.exception.OdisAttributeException;

/**
 * Add SQLKeepConnexion.
 */
public class SqlKeepConnectionListener
extends AbstractKeepConnexion {

    /**
     * The logger.
     */
    static final Logger LOGGER = Monolog.initialize().getLogger(SqlKeepConnectionListener.class.getName());

    /**
     * @param connexion : the {@link AbstractConnectionIn}.
     * @param attribut : the {@link SqlConnectionAttribute}.
     */
    public SqlKeepConnectionListener(final AbstractConnectionIn connexion, final SqlConnectionAttribute attribut) {
        super(connexion, attribut);
    }


    /**
     * Get the MessageProcessor.
     * @param cnx : the connection.
     * @return an {@link MessageListener}.
     * @see org.ow2.odis.core.AbstractKeepConnexion#getMessageProcessor(IConnection)
     */
    public MessageProcessor getMessageProcessor(final IConnection cnx) {
        // Wraps the inbound connection together with the physical IConnection given by the caller.
        MessageListener listener =  new MessageListener((AbstractConnectionIn) connection, cnx);
        // Set after construction so the listener works with the same SqlConnectionAttribute as
        // this keep-connection.
        listener.setAttribute((SqlConnectionAttribute) attribute);
        return listener;
    }

    /**
     * Get the default protocol.
     * @return the <code>IProtocolIn</code> protocol found with the attribute or null if no protocol found.
     * @see org.ow2.odis.core.AbstractKeepConnexion#getProtocol()
     */
    protected IProtocol getProtocol() {
        IProtocolIn result = null;

        try {
            // Reads with the PROTOCOL_IN protocol and its PROPERTIES; SqlKeepConnectionSender
            // writes with PROTOCOL_OUT.
            result = ((SqlConnectionAttribute) attribute).createProtocolInInstance();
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
     * Get the connection.
     * @return an sql cnx.
     * @see org.ow2.odis.core.AbstractKeepConnexion#getConnection()
     */
    protected IConnection getConnection() {
        // A new SqlConnection is built on every call; nothing is cached here.
        return new SqlConnection();
    }
}
