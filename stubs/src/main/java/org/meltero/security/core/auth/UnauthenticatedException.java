/*
 * Stand-in for the maker's security library: the caller is not authenticated. It is an
 * InsufficientAuthenticationException, so the filters' unauthenticated path catches it.
 */
package org.meltero.security.core.auth;

import org.springframework.security.authentication.InsufficientAuthenticationException;

public class UnauthenticatedException extends InsufficientAuthenticationException {

    public UnauthenticatedException(String message) {
        super(message);
    }
}
