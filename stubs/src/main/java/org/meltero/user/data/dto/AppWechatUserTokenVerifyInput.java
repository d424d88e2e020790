/*
 * Stand-in for the maker's user library: asks the user center whether a token is valid for a key.
 */
package org.meltero.user.data.dto;

import org.meltero.user.core.AuthenticationKey;

public class AppWechatUserTokenVerifyInput {
    private AuthenticationKey key;
    private String token;

    public AuthenticationKey getKey() {
        return key;
    }

    public void setKey(AuthenticationKey key) {
        this.key = key;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
