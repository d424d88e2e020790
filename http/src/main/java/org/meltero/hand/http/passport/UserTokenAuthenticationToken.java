/*
 * Spring Security authentication that carries a UserToken, using the whole token as credentials
 * and its uid as principal.
 */
package org.meltero.hand.http.passport;

import java.util.Collection;

import org.meltero.security.core.UserToken;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class UserTokenAuthenticationToken extends AbstractAuthenticationToken {
    private UserToken token;

    public UserTokenAuthenticationToken(UserToken token) {
        // A null authority collection leaves the superclass with an empty authority list.
        super(null);
        this.token = token;
    }

    public UserTokenAuthenticationToken(UserToken token,
                                        Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.token = token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    /**
     * Principal is the token's uid, so the token must be non-null when this is read.
     */
    @Override
    public Object getPrincipal() {
        return token.getUid();
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return super.getAuthorities();
    }
}
