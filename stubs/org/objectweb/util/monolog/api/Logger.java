/*
 * Stand-in for the Monolog logging library, written for this project from its callers: a named
 * logger that forwards to java.util.logging.
 */
package org.objectweb.util.monolog.api;

import java.util.logging.Level;

/**
 * A named logger
 */
public class Logger {

    /**
     * The java.util.logging logger written to
     */
    private final java.util.logging.Logger target;

    /**
     * @param target the java.util.logging logger written to
     */
    public Logger(java.util.logging.Logger target) {
        this.target = target;
    }

    /**
     * @param level a BasicLevel value
     * @return true if a message of this level is written
     */
    public boolean isLoggable(int level) {
        return target.isLoggable(Level.parse(Integer.toString(level)));
    }

    /**
     * @param level a BasicLevel value
     * @param message the message
     */
    public void log(int level, Object message) {
        log(level, message, null);
    }

    /**
     * @param level a BasicLevel value
     * @param message the message
     * @param cause the exception to report, or null
     */
    public void log(int level, Object message, Throwable cause) {
        target.logp(Level.parse(Integer.toString(level)), target.getName(), null, String.valueOf(message), cause);
    }
}
