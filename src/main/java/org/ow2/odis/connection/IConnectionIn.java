package org.ow2.odis.connection;

import org.ow2.odis.connection.context.ContextMessage;
import org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle;
import org.ow2.odis.port.PortIn;

/**
 * An IN connection: a buffer of messages that its port takes
 */
public interface IConnectionIn extends IConnectionLifeCycle {

    /**
     * Acknowledge the first message
     * @param valid true if the message was processed
     */
    public void ackMessage(boolean valid);

    /**
     * @return the first message, or null
     */
    public ContextMessage getContextMessage();

    /**
     * @return the number of messages held
     */
    public int getPendingMessage();

    /**
     * @param portIn the port told of each message
     * @return this connection
     */
    public IConnectionIn setPortIn(PortIn portIn);
}
