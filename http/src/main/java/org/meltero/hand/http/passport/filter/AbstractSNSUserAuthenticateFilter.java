/*
 * Base filter for SNS login that redirects HTML clients to an authentication URI built from a
 * subclass template when a request is unauthenticated. Other clients get an unauthenticated error.
 * A template may wrap a target in a callback: scheme, which is handed to createSNSAuthenticateUri,
 * or in a redirect: scheme, which is used directly.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

import org.meltero.data.message.StandardErrors;
import org.meltero.hand.http.predicate.GatewayRequestPredicates;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AbstractSNSUserAuthenticateFilter<T> extends AbstractAuthenticateFilter<T> {
    private static final String SCHEME_REGEX = "[a-zA-Z]([a-zA-Z]|\\d|\\+|\\.|-)*:.*";
    static final Pattern schemePattern = Pattern.compile(SCHEME_REGEX);


    protected AbstractSNSUserAuthenticateFilter() {
        super();
    }


    static boolean hasAnotherScheme(URI uri) {
        return schemePattern.matcher(uri.getSchemeSpecificPart()).matches() && uri.getHost() == null &&
                uri.getRawPath() == null;
    }

    /**
     * 获得认证Uri的模板
     * @param request 请求
     * @return Uri模板
     */
    public abstract String getAuthenticateUriTemplate(ServerRequest request);

    public abstract URI createSNSAuthenticateUri(String callback);

    public URI getAuthenticateUri(ServerRequest request) {
        final ServerWebExchange exchange = request.exchange();

        // The template is expanded against the exchange with no extra variables before its scheme
        // is examined.
        URI authenticateUri = BeastWebExchangeUtils.expand(getAuthenticateUriTemplate(request), exchange, Map.of());
        if (BeastWebExchangeUtils.hasAnotherScheme(authenticateUri)) {
            String scheme = authenticateUri.getScheme();
            if ("callback".equals(scheme)) {
                String redirect = authenticateUri.getSchemeSpecificPart();
                authenticateUri = createSNSAuthenticateUri(redirect);
            } else if ("redirect".equals(scheme)) {
                authenticateUri = URI.create(authenticateUri.getSchemeSpecificPart());
            }
        }
        // Any other nested scheme, or a template without a host such as /login, throws here inside
        // the response handler.
        if (authenticateUri.getHost() == null) { // Must have a Host
            throw new IllegalStateException("Invalid Uri: " + authenticateUri.toString());
        }
        return authenticateUri;
    }

    @Override
    public Mono<Void> handleUnauthenticated(ServerWebExchange exchange, InsufficientAuthenticationException exception) {
       // Requests accepted as text/html get a 307 redirect to the authentication URI; every other
       // request gets the StandardErrors.UNAUTHENTICATED exception.
       return handle(exchange,
                RouterFunctions.route(GatewayRequestPredicates.acceptTextHtml(),
                        request -> ServerResponse.temporaryRedirect(getAuthenticateUri(request)).build())
                        .andRoute(RequestPredicates.all(), request -> Mono.error(StandardErrors.UNAUTHENTICATED.toException())));

    }

}
