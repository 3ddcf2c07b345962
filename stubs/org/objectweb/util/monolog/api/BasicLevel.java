/*
 * Stand-in for the Monolog logging library, written for this project from its callers: the four
 * levels that the sources use, with the values of the matching java.util.logging levels.
 */
package org.objectweb.util.monolog.api;

/**
 * Logging levels
 */
public class BasicLevel {

    /** Debug level (java.util.logging FINE) */
    public static final int DEBUG = 500;

    /** Info level (java.util.logging INFO) */
    public static final int INFO = 800;

    /** Warning level (java.util.logging WARNING) */
    public static final int WARN = 900;

    /** Error level (java.util.logging SEVERE) */
    public static final int ERROR = 1000;
}
