/*
 * Base gateway filter that resolves the app for each request and asks the subclass to authenticate
 * within that app. The request goes down the chain only after authentication emits a value. An
 * authentication failure is turned into a response by the subclass, while a forbidden failure is
 * rethrown by default.
 */
package org.meltero.hand.http.passport.filter;

import org.meltero.hand.http.exception.ForbiddenException;
import org.meltero.hand.http.resolver.AppResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AbstractAppAuthenticateFilter<T> extends ReturnHandler implements GatewayFilter {
    private static final Logger log = LoggerFactory.getLogger(AbstractAppAuthenticateFilter.class);

    protected AppResolver appResolver;

    protected AbstractAppAuthenticateFilter(AppResolver appResolver) {
        this.appResolver = appResolver;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The app is resolved once, before subscription, and that same value reaches authenticate
        // and both handlers.
        String app = this.appResolver.resolve(exchange);
        // If authenticate completes empty, the chain is never called and the request ends without
        // being forwarded. Error types other than the two handled here propagate unchanged.
        return this.authenticate(app, exchange)
            .flatMap(token -> chain.filter(exchange))
            .onErrorResume(InsufficientAuthenticationException.class::isInstance, exception -> {
                log.warn("request unauthenticated {}", exception.getMessage());
                return handleUnauthenticated(app, exchange, (InsufficientAuthenticationException) exception);
            })
            .onErrorResume(ForbiddenException.class::isInstance, exception -> {
                log.warn("request forbidden {}", exception.getMessage());
                return handleForbidden(app, exchange, (ForbiddenException) exception);
            });
    }

    public abstract Mono<T> authenticate(String app, ServerWebExchange exchange);

    public abstract Mono<Void> handleUnauthenticated(String app, ServerWebExchange exchange, InsufficientAuthenticationException exception);

    /**
     * The default rethrows the same exception, leaving the response to error handling above this
     * filter.
     */
    public Mono<Void> handleForbidden(String app, ServerWebExchange exchange, ForbiddenException exception) {
        return Mono.error(exception);
    }
}
