package org.ow2.odis.sql;

import java.sql.SQLException;

import org.objectweb.util.monolog.Monolog;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.core.AbstractConnectionOut;
import org.ow2.odis.core.IConnection;
import org.ow2.odis.core.IMessageSender;
import org.ow2.odis.core.MessageProcessor;

/**
 * This class represents a connection out for SQL ressource
 */
public class MessageSender extends MessageProcessor implements IMessageSender {
    /**
     * Logger
     */
    final static Logger LOGGER = Monolog.initialize().getLogger(SqlConnectionOut.class.getName());

    /**
     * the attribut
     */
    private SqlConnectionAttribute attribut;

    /**
     * Default constructor
     *
     * @param server the connection out
     * @param cnx the connection
     */
    public MessageSender(AbstractConnectionOut server, IConnection cnx) {
        // protocol is not set here and must be set before send is called.
        super(server, cnx);
    }

    /**
     * start the MessageListener or the MessageSender
     */
    protected void start() {
    }

    /**
     * byte array messages are not sent by this sender
     *
     * @param msg the message to send
     * @return always false
     */
    public boolean send(byte[] msg) {
        // Byte arrays are always rejected; only the ContextMessage overload writes to the
        // database.
        return false;
    }

    /**
     * send a message toward the destination port of the connection
     *
     * @param msg the message to send
     * @return boolean true if the message is send
     */
    public boolean send(ContextMessage msg) {
        boolean result = true;

        try {
            // protocol must implement IProtocolOut. Only SQLException is caught here, and gives
            // false; any other exception reaches the caller.
            result = ((IProtocolOut) this.protocol).write(msg);
        } catch (SQLException e) {
            if (LOGGER.isLoggable(BasicLevel.ERROR)) {
                LOGGER.log(BasicLevel.ERROR, "SQLException - " + e.getMessage());
            }
            result = false;

        }

        return result;
    }

    /**
     * @return the attribut
     */
    public SqlConnectionAttribute getAttribut() {
        return attribut;
    }

    /**
     * @param attribut the attribut to set
     */
    public void setAttribut(SqlConnectionAttribute attribut) {
        this.attribut = attribut;
    }
}
