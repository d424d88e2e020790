/*
 * Stand-in for the maker's user library: asks the user web for an SNS authorize URI that returns
 * to the redirect URI.
 */
package org.meltero.user.client.dto;

import org.meltero.security.core.SNSType;
import org.meltero.user.core.AuthenticationKey;

public class SNSAuthorizeUriCreateInput {
    private AuthenticationKey key;
    private SNSType type;
    private String redirectUri;

    public AuthenticationKey getKey() {
        return key;
    }

    public void setKey(AuthenticationKey key) {
        this.key = key;
    }

    public SNSType getType() {
        return type;
    }

    public void setType(SNSType type) {
        this.type = type;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }
}
