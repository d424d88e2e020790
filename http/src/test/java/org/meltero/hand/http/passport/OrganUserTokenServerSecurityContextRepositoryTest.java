/*
 * Checks how the repository turns a u-token cookie into a security context. Membership is answered
 * by a LocalOrganClient that knows only MEMBER_UID. A member gets the ENDPOINTS authority and
 * anyone else gets an authenticated context without authorities. No cookie gives no context, and
 * an unreadable cookie raises UnauthorizedException.
 */
package org.meltero.hand.http.passport;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.meltero.admin.organ.LocalOrganClient;
import org.meltero.hand.http.exception.UnauthorizedException;
import org.springframework.http.HttpCookie;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.meltero.hand.http.passport.GatewayTestSupport.*;

class OrganUserTokenServerSecurityContextRepositoryTest {

    private final OrganUserTokenServerSecurityContextRepository repository =
        new OrganUserTokenServerSecurityContextRepository(new OrganService(new LocalOrganClient(Set.of(MEMBER_UID))));

    /**
     * Blocks on load and assumes a context is present, so the no-cookie case calls blockOptional
     * directly instead.
     */
    private Authentication load(HttpCookie... cookies) {
        return repository.load(request(JSON, cookies)).block().getAuthentication();
    }

    @Test
    void memberGetsEndpointsAndOutsiderOnlyAnAuthenticatedContext() {
        Authentication member = load(userToken(MEMBER_UID));
        assertThat(member.isAuthenticated()).isTrue();
        assertThat(member.getPrincipal()).isEqualTo(MEMBER_UID);
        assertThat(member.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly("ENDPOINTS");

        // The outsider is still authenticated: membership decides only the authority, not whether
        // the token is accepted.
        Authentication outsider = load(userToken(OUTSIDER_UID));
        assertThat(outsider.isAuthenticated()).isTrue();
        assertThat(outsider.getAuthorities()).isEmpty();
    }

    @Test
    void noCookieIsNoContextAndAnUnreadableOneIsUnauthorized() {
        assertThat(repository.load(request(JSON)).blockOptional()).isEmpty();
        assertThatThrownBy(() -> load(new HttpCookie("u-token", "not a token")))
            .isInstanceOf(UnauthorizedException.class);
    }
}
