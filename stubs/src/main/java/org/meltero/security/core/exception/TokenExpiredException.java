/*
 * Stand-in for the maker's security library: thrown by a token's verify once it has expired.
 */
package org.meltero.security.core.exception;

public class TokenExpiredException extends RuntimeException {

    public TokenExpiredException(String message) {
        super(message);
    }
}
