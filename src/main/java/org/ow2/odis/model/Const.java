package org.ow2.odis.model;

/**
 * Constants shared by the engine
 */
public class Const {

    /**
     * The line separator
     */
    public static final String EOL = System.getProperty("line.separator");
}
