/*
 * Unchecked exception with the same three constructors; the shown code gives it no behaviour
 * beyond RuntimeException.
 */
package com.norletra.exception;

public class ShowMessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ShowMessageException(String message) {
        super(message);
    }

    public ShowMessageException(Throwable cause) {
        super(cause);
    }

    public ShowMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
