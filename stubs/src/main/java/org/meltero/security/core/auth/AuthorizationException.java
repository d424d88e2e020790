/*
 * Stand-in for the maker's security library: a check could not be completed.
 */
package org.meltero.security.core.auth;

public class AuthorizationException extends RuntimeException {

    public AuthorizationException(String message) {
        super(message);
    }
}
