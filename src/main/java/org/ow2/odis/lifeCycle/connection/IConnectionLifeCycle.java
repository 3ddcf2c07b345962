package org.ow2.odis.lifeCycle.connection;

import java.util.Observer;

import org.ow2.odis.exception.OdisConnectionException;

/**
 * Life cycle of a connection, as the engine drives it; a connection observes its attribute
 */
public interface IConnectionLifeCycle extends Observer {

    /**
     * Check the declared properties of the connection
     * @throws OdisConnectionException if a property is invalid
     */
    public void initComponent() throws OdisConnectionException;

    /**
     * Open the connection and start its thread
     * @throws OdisConnectionException if it cannot be launched
     */
    public void launchComponent() throws OdisConnectionException;

    /**
     * Stop the connection
     */
    public void stopComponent();

    /**
     * Detach the connection from its attribute
     */
    public void unloadComponent();

    /**
     * @param state the new state
     */
    public void setConnectionState(AbstractConnectionState state);

    /**
     * @return the current state
     */
    public AbstractConnectionState getConnectionState();
}
