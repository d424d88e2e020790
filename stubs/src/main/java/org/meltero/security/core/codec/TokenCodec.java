/*
 * Stand-in for the maker's security library: a token string is the base64url form of a small JSON
 * object, for instance {"uid":7,"appId":"shop","expiresAt":1900000000}. decode throws
 * IllegalArgumentException on a malformed string.
 */
package org.meltero.security.core.codec;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;

public abstract class TokenCodec<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private final Class<T> type;

    protected TokenCodec(Class<T> type) {
        this.type = type;
    }

    public T decode(String tokenString) {
        try {
            return MAPPER.readValue(Base64.getUrlDecoder().decode(tokenString), type);
        } catch (IOException e) {
            throw new IllegalArgumentException("malformed token", e);
        }
    }
}
