package org.ow2.odis.exception;

/**
 * Raised when a connection cannot be initialized or launched
 */
public class OdisConnectionException extends OdisException {

    /**
     * @param cause the cause
     */
    public OdisConnectionException(Throwable cause) {
        super(cause);
    }
}
