package org.ow2.odis.exception;

/**
 * Raised when a declared property is missing or invalid
 */
public class OdisAttributeException extends OdisException {

    /**
     * @param message the detail message
     */
    public OdisAttributeException(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public OdisAttributeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the cause
     */
    public OdisAttributeException(Throwable cause) {
        super(cause);
    }
}
