/*
 * Builds the request's security context from the u-token cookie. The token is decoded, its uid is
 * checked through OrganService, and the answer becomes an authenticated
 * UserTokenAuthenticationToken. Nothing is stored, so the context is rebuilt on every request.
 */
package org.meltero.hand.http.passport;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.meltero.hand.http.exception.UnauthorizedException;
import org.meltero.hand.http.support.UserTokenHelper;
import org.meltero.security.core.UserToken;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class OrganUserTokenServerSecurityContextRepository implements ServerSecurityContextRepository {
    private OrganService organService;

    public OrganUserTokenServerSecurityContextRepository(OrganService organService) {
        this.organService = organService;
    }

    @Override
    public Mono<Void> save(ServerWebExchange exchange, SecurityContext context) {
        // Saving does nothing because load derives everything from the cookie each time.
        return Mono.empty();
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange exchange) {
        final ServerHttpRequest request = exchange.getRequest();
        final MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();
        final HttpCookie httpCookie = cookieMap.getFirst("u-token");
        // A missing cookie yields an empty result, meaning no security context, not an error.
        if (Objects.isNull(httpCookie)) return Mono.empty();
        final String tokenString = httpCookie.getValue();
        try {
            final UserToken token = UserTokenHelper.decode(tokenString);
            return this.organService.authenticate(token.getUid())
                .flatMap(authenticated -> {
                    final List<GrantedAuthority> authorities = Lists.newArrayList();
                    // A uid that fails the organisation check still gets an authenticated context,
                    // only without the ENDPOINTS authority, so access decisions must rest on that
                    // authority.
                    if (authenticated) authorities.add(new SimpleGrantedAuthority("ENDPOINTS"));
                    Authentication authentication = new UserTokenAuthenticationToken(
                        token, authorities
                    );
                    // Required because AbstractAuthenticationToken starts unauthenticated.
                    authentication.setAuthenticated(true);
                    return Mono.just(new SecurityContextImpl(authentication));
                });
        } catch (Exception e) {
            // Only failures thrown while decoding or starting the lookup become
            // UnauthorizedException; errors emitted later by the returned Mono pass through
            // unchanged.
            return Mono.error(new UnauthorizedException("unauthorized" ,e));
        }
    }
}
