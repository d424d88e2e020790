/*
 * Authenticates a user from the u-token cookie. On failure, it redirects browsers to a login page
 * and fails other callers with UNAUTHENTICATED. authenticate decodes the cookie and requires the
 * token to belong to the resolved app and to pass verify. Subclasses supply the login URI template
 * through getAuthenticateUriTemplate.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Objects;

import org.meltero.data.message.StandardErrors;
import org.meltero.hand.http.predicate.GatewayRequestPredicates;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.meltero.security.core.UserToken;
import org.meltero.security.core.codec.UserTokenCodec;
import org.meltero.security.core.exception.TokenExpiredException;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class UserWebAuthenticateFilter extends AbstractAppAuthenticateFilter<UserToken> {

    /**
     * A single codec instance per filter, shared by every request.
     */
    private final UserTokenCodec codec = new UserTokenCodec();

    public UserWebAuthenticateFilter(AppResolver appResolver) {
        super(appResolver);
    }

    @Override
    public Mono<UserToken> authenticate(String app, ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();
        // Only the first u-token cookie is read; a missing one fails before any decoding.
        HttpCookie httpCookie = cookieMap.getFirst("u-token");
        if (Objects.isNull(httpCookie)) {
            return Mono.error(new InsufficientAuthenticationException("missing token"));
        }

        String tokenString = httpCookie.getValue();
        UserToken userToken;
        try {
            userToken = codec.decode(tokenString);
        } catch (Exception e) {
            // A malformed or tampered token is a missing login, not a server failure.
            return Mono.error(new InsufficientAuthenticationException("token is invalid", e));
        }

        // A token issued for another app is refused even if otherwise valid.
        if (!Objects.equals(app, userToken.getAppId())) {
            return Mono.error(new InsufficientAuthenticationException("token app wrong"));
        }

        try {
            // Only TokenExpiredException becomes an authentication error; anything else verify
            // throws leaves this method as an exception rather than a failed Mono.
            userToken.verify();
        } catch (TokenExpiredException e) {
            return Mono.error(new InsufficientAuthenticationException("token verify failed", e));
        }

        return Mono.just(userToken);
    }


    public abstract String getAuthenticateUriTemplate(String app, ServerRequest request);

    public URI getAuthenticateUri(String app, ServerRequest request) {
        // Expands with values from the exchange only; overriding classes may add variables.
        return BeastWebExchangeUtils.expand(getAuthenticateUriTemplate(app, request), request.exchange());
    }

    @Override
    public Mono<Void> handleUnauthenticated(String app, ServerWebExchange exchange, InsufficientAuthenticationException
            exception) {
        // Browsers asking for text/html get a 307 redirect to the login URI; every other request
        // gets the UNAUTHENTICATED error.
        return handle(exchange, RouterFunctions.route(GatewayRequestPredicates.acceptTextHtml(), request ->
                        ServerResponse.temporaryRedirect(getAuthenticateUri(app, request)).build())
                .andRoute(RequestPredicates.all(), request -> Mono.error(StandardErrors.UNAUTHENTICATED.toException())));
    }
}
