package org.ow2.odis.lifeCycle.connection;

/**
 * The state a new connection starts in
 */
public class StateConnectionLoaded extends AbstractConnectionState {

    /**
     * @return the name of the state
     */
    public String getStateName() {
        return "LOADED";
    }
}
