package org.ow2.odis.core;

import org.ow2.odis.connection.context.ContextMessage;

/**
 * This class represent all client able to send message thought a stream
 */
public interface IMessageSender {

    /**
     * Send a message to the port
     *
     * @param msg the message to send
     * @return true if the message is sended
     */
    public boolean send(byte[] msg);

    /**
     * Send a message to the port
     *
     * @param msg the message to send
     * @return true if the message is sended
     */
    public boolean send(final ContextMessage msg);

}
