/*
 * Stand-in for the Monolog logging library, written for this project from its callers: only
 * Monolog.initialize().getLogger(String) is provided. Loggers forward to java.util.logging.
 */
package org.objectweb.util.monolog;

import org.objectweb.util.monolog.api.Logger;

/**
 * Entry point of the logging stand-in: gives named loggers.
 */
public class Monolog {

    /**
     * The single instance returned by initialize
     */
    private static final Monolog INSTANCE = new Monolog();

    /**
     * Get the logger factory
     * @return the factory
     */
    public static Monolog initialize() {
        return INSTANCE;
    }

    /**
     * Get a named logger
     * @param name the name of the logger
     * @return the logger
     */
    public Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
