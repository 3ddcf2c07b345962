package org.ow2.odis.core;

/**
 * This class represent all the classes that listen a stream
 */
public interface IMessageListener {
    /**
     * Start the message listener
     */
    public void start();
}
