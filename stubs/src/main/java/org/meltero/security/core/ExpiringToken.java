/*
 * Stand-in for the maker's security library: what every token carries, its expiry in epoch
 * seconds.
 */
package org.meltero.security.core;

import java.time.Instant;

import org.meltero.security.core.exception.TokenExpiredException;

public abstract class ExpiringToken {
    private long expiresAt;

    public void verify() {
        if (Instant.now().getEpochSecond() >= expiresAt) {
            throw new TokenExpiredException("token expired at " + expiresAt);
        }
    }
}
