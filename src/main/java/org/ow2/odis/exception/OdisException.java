package org.ow2.odis.exception;

/**
 * Checked exception of the engine
 */
public class OdisException extends Exception {

    /**
     * @param message the detail message
     */
    public OdisException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public OdisException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the cause
     */
    public OdisException(Throwable cause) {
        super(cause);
    }
}
