/*
 * Unchecked exception carrying a message, a cause, or both, so throwing methods need not declare
 * it.
 */
package com.norletra.exception;

public class NorletraException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NorletraException(String message) {
        super(message);
    }

    public NorletraException(Throwable cause) {
        super(cause);
    }

    public NorletraException(String message, Throwable cause) {
        super(message, cause);
    }
}
