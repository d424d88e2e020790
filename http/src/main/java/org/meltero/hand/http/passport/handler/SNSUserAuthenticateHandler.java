/*
 * Authenticates a request by reading the sns-u-token cookie and passing its value to a token
 * verifier, which decides the resulting SNSUserToken. A missing cookie short-circuits into an
 * error Mono before the verifier is consulted. Otherwise the verifier's Mono is returned
 * unchanged, so its success or failure becomes this handler's outcome.
 */
package org.meltero.hand.http.passport.handler;

import java.util.Objects;

import org.meltero.hand.http.passport.verifier.TokenVerifier;
import org.meltero.security.core.SNSUserToken;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class SNSUserAuthenticateHandler implements AuthenticateHandler<SNSUserToken> {

    private TokenVerifier<SNSUserToken> verifier;

    public SNSUserAuthenticateHandler(TokenVerifier<SNSUserToken> verifier) {
        this.verifier = verifier;
    }

    @Override
    public Mono<SNSUserToken> authenticate(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();

        // When several cookies share this name, only the first one is used.
        HttpCookie snsUserTokenHttpCookie = cookieMap.getFirst("sns-u-token");
        // Failure is signalled through the returned Mono rather than thrown, so callers see it as
        // an authentication error.
        if (Objects.isNull(snsUserTokenHttpCookie)) {
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken is missing"));
        }

        String tokenString = snsUserTokenHttpCookie.getValue();

        return verifier.verify(tokenString);
    }

}
