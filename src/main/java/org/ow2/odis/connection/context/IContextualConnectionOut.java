package org.ow2.odis.connection.context;

import org.ow2.odis.lifeCycle.connection.IConnectionLifeCycle;

/**
 * An OUT connection that sends messages with their context
 */
public interface IContextualConnectionOut extends IConnectionLifeCycle {

    /**
     * @param msg the message to send
     * @return true if the message is sent
     */
    public boolean send(ContextMessage msg);
}
