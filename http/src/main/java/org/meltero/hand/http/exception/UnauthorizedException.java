/*
 * Unchecked exception raised when a request's user token cannot be read, keeping the cause.
 */
package org.meltero.hand.http.exception;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
