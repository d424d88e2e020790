/*
 * Stand-in for the maker's user library: asks the user web for an SNS authorize URI that returns
 * to the redirect URI with the given scope.
 */
package org.meltero.user.client.dto;

import org.meltero.security.core.SNSType;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.data.SNSScope;

public class SNSAuthorizeUriCreateInput {
    private AuthenticationKey key;
    private SNSType type;
    private String redirectUri;
    private SNSScope scope;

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

    public SNSScope getScope() {
        return scope;
    }

    public void setScope(SNSScope scope) {
        this.scope = scope;
    }
}
