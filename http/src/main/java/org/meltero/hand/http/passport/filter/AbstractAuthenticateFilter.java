/*
 * Base gateway filter that sends a request down the chain only when authenticate emits a value.
 * InsufficientAuthenticationException goes to handleUnauthenticated and ForbiddenException to
 * handleForbidden, each after a warning log; any other error propagates. The two predicates let
 * subclasses choose a response by the Accept header.
 */
package org.meltero.hand.http.passport.filter;

import com.google.common.collect.Lists;

import java.util.List;

import org.meltero.hand.http.exception.ForbiddenException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.web.reactive.function.server.RequestPredicate;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AbstractAuthenticateFilter<T> extends ReturnHandler implements GatewayFilter {
    private static final Logger log = LoggerFactory.getLogger(AbstractAuthenticateFilter.class);

    protected AbstractAuthenticateFilter() {}

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The handlers are chained in order, so a ForbiddenException raised inside
        // handleUnauthenticated is also caught by the second one. An empty authenticate result
        // skips the chain.
        return this.authenticate(exchange)
                .flatMap(token -> chain.filter(exchange))
                .onErrorResume(InsufficientAuthenticationException.class::isInstance, exception -> {
                    log.warn("request unauthenticated {}", exception.getMessage());
                    return handleUnauthenticated(exchange, (InsufficientAuthenticationException) exception);
                })
                .onErrorResume(ForbiddenException.class::isInstance, exception -> {
                    log.warn("request forbidden {}", exception.getMessage());
                    return handleForbidden(exchange, (ForbiddenException) exception);
                });
    }

    public abstract Mono<T> authenticate(ServerWebExchange exchange);

    public abstract Mono<Void> handleUnauthenticated(ServerWebExchange exchange, InsufficientAuthenticationException exception);

    public Mono<Void> handleForbidden(ServerWebExchange exchange, ForbiddenException exception) {
        return Mono.error(exception);
    }
    protected RequestPredicate acceptsJson() {
        return serverRequest -> {
            List<MediaType> acceptedMediaTypes = Lists.newArrayList(serverRequest.headers().accept());
            acceptedMediaTypes.remove(MediaType.ALL);
            MediaType.sortBySpecificityAndQuality(acceptedMediaTypes);

            return acceptedMediaTypes.stream()
                    .anyMatch(MediaType.APPLICATION_JSON::isCompatibleWith);
        };
    }
    protected RequestPredicate acceptsTextHtml() {
        return serverRequest -> {
            List<MediaType> acceptedMediaTypes = Lists.newArrayList(serverRequest.headers().accept());
            acceptedMediaTypes.remove(MediaType.ALL);
            MediaType.sortBySpecificityAndQuality(acceptedMediaTypes);


            return acceptedMediaTypes.stream()
                    .anyMatch(MediaType.TEXT_HTML::isCompatibleWith);
        };
    }
}
