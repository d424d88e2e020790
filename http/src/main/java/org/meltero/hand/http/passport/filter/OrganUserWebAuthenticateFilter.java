/*
 * Adds an organisation check on top of user-token authentication. After the parent yields a token,
 * OrganService decides by uid whether the user may pass, and a refusal becomes ForbiddenException.
 * handleForbidden turns that refusal into a redirect for HTML clients and a FORBIDDEN error for
 * everything else.
 */
package org.meltero.hand.http.passport.filter;

import com.google.common.cache.CacheLoader;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;
import org.meltero.data.message.StandardErrors;
import org.meltero.hand.http.exception.ForbiddenException;
import org.meltero.hand.http.passport.OrganService;
import org.meltero.hand.http.predicate.GatewayRequestPredicates;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.security.core.UserToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class OrganUserWebAuthenticateFilter extends UserWebAuthenticateFilter {

    private static final Logger log = LoggerFactory.getLogger(OrganUserWebAuthenticateFilter.class);

    /**
     * Consulted once per request, after the user token is accepted.
     */
    private final OrganService organService;

    public OrganUserWebAuthenticateFilter(AppResolver resolver, OrganService organService) {
        super(resolver);
        this.organService = organService;
    }

    @Override
    public Mono<UserToken> authenticate(String app, ServerWebExchange exchange) {
        // Any parent failure short-circuits here, so organService is never called without a valid
        // token.
        return super.authenticate(app, exchange).flatMap(token -> {
            long uid = token.getUid();
            return organService.authenticate(uid).flatMap(authenticated -> {
                if (authenticated) {
                    return Mono.just(token);
                }
                // A false answer is a refusal, not a missing login, so it raises
                // ForbiddenException rather than InsufficientAuthenticationException.
                return Mono.error(new ForbiddenException());
            }).doOnError(CacheLoader.InvalidCacheLoadException.class, e -> {
                throw new ForbiddenException();
            });
        });
    }

    public abstract URI getForbiddenUri(String app, ServerRequest request);

    @Override
    public Mono<Void> handleForbidden(String app, ServerWebExchange exchange, ForbiddenException e) {
        // Routes are tried in order: the text/html predicate first, then all() as a catch-all, so
        // every request gets one of the two answers.
        return handle(exchange, RouterFunctions.route(GatewayRequestPredicates.acceptTextHtml(), request -> {
                    String url = request.uri().toString();
                    try {
                        // Example: a forbidden URI F and a request URI R give a 307 redirect to F,
                        // with lang=zh-CN and from=R appended as query parameters and R encoded by
                        // URIBuilder.
                        return ServerResponse.temporaryRedirect(
                                new URIBuilder(getForbiddenUri(app, request)).addParameter("lang", "zh-CN").addParameter
                                        ("from", url).build()).build();
                    } catch (URISyntaxException uriSyntaxException) {
                        return Mono.error(uriSyntaxException);
                    }
                })
                .andRoute(RequestPredicates.all(), request -> Mono.error(StandardErrors.FORBIDDEN.toException())));
    }
}
