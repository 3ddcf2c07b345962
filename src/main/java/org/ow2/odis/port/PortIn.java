package org.ow2.odis.port;

/**
 * The engine's port that an IN connection feeds
 */
public interface PortIn {

    /**
     * Told after each message added to the connection
     */
    public void onMessage();
}
