package org.ow2.odis.connection;

import java.util.HashMap;
import java.util.Map;

/**
 * The factories of connection, by type, that the plug-ins register
 */
public class ConnectionFactory {

    /**
     * The instance of the class
     */
    private static ConnectionFactory instance = null;

    /**
     * The factories by type
     */
    private Map factories = new HashMap();

    /**
     * Get the unique instance of the class
     * @return the instance
     */
    public static synchronized ConnectionFactory getInstance() {
        if (instance == null) {
            instance = new ConnectionFactory();
        }
        return instance;
    }

    /**
     * @param type the type of connection
     * @param factory the factory to register under it
     */
    public synchronized void addFactory(String type, AbstractConnectionfactory factory) {
        factories.put(type, factory);
    }

    /**
     * Remove the factory registered under the type, if it is this one
     * @param type the type of connection
     * @param factory the factory to remove
     */
    public synchronized void removeFactory(String type, AbstractConnectionfactory factory) {
        if (factories.get(type) == factory) {
            factories.remove(type);
        }
    }

    /**
     * @param type the type of connection
     * @return the factory registered under it, or null
     */
    public synchronized AbstractConnectionfactory getFactory(String type) {
        return (AbstractConnectionfactory) factories.get(type);
    }
}
