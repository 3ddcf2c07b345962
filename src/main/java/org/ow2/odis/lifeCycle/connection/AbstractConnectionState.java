package org.ow2.odis.lifeCycle.connection;

/**
 * A state of a connection
 */
public abstract class AbstractConnectionState {

    /**
     * @return the name of the state
     */
    public abstract String getStateName();
}
