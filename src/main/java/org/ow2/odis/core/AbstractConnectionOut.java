package org.ow2.odis.core;

import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.connection.context.IContextualConnectionOut;
import org.ow2.odis.port.PortOut;

/**
 * This class represents a connection out
 */
public abstract class AbstractConnectionOut extends AbstractConnection implements IContextualConnectionOut {

    /**
     * client port of the out connection
     */
    protected PortOut portOut = null;


    /**
     * default constructor
     * @param attribut the attribute of connection
     */
    public AbstractConnectionOut(AConnectionAttribute attribut) {
        super(attribut);
    }

    /**
     * send a message toward the destination port of the connection
     * @param pMsg the message to send
     * @return boolean true if the message is send
     */
    final public boolean send(byte[] pMsg) {
        // Stays false when no sender is registered yet. The keep-connection thread sets the sender
        // only after opening the connection, so an early send reports failure instead of throwing.
        boolean result = false;

        if (super.getMessageSender() != null) {
            result = super.getMessageSender().send(pMsg);
        }

        return result;
    }


    /**
     * send a message toward the destination port of the connection
     * @param pMsg the message to send
     * @return boolean true if the message is send
     */
    final public boolean send(ContextMessage pMsg) {
        // Same rule as the byte-array overload: false until a sender has been registered.
        boolean result = false;

        if (super.getMessageSender() != null) {
            result = super.getMessageSender().send(pMsg);
        }

        return result;
    }


    /**
     * Stop observing the connection attribute
     */
    public void unloadComponent() {
        // Detaches this connection from its attribute, so later attribute changes no longer reach
        // it.
        attribute.deleteObserver(this);
    }

}
