/*
 * Gateway filter for app-scoped SNS user login. It resolves the app from each request and verifies
 * the SNS user token through UserCenterClient, for that app and this filter's authentication key.
 * On failure it either redirects the caller or returns an unauthenticated error. Redirect targets
 * come from a subclass template expanded with the key; a callback: scheme asks UserWebClient for
 * an authorization URI of type SNSType.WECHAT_OFFIACCOUNT that carries the callback. Both clients
 * arrive by setter and must be set before requests are handled.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

import org.meltero.data.message.StandardErrors;
import org.meltero.hand.http.passport.handler.SNSUserAuthenticateHandler;
import org.meltero.hand.http.passport.verifier.AppSNSUserTokenVerifier;
import org.meltero.hand.http.predicate.GatewayRequestPredicates;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.meltero.security.core.SNSType;
import org.meltero.security.core.SNSUserToken;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.client.dto.SNSAuthorizeUriCreateInput;
import org.meltero.user.core.AuthenticationKey;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AppSNSUserAuthenticateFilter extends AbstractAuthenticateFilter<SNSUserToken> {
    private static final String SCHEME_REGEX = "[a-zA-Z]([a-zA-Z]|\\d|\\+|\\.|-)*:.*";
    static final Pattern schemePattern = Pattern.compile(SCHEME_REGEX);
    /**
     * Passed to the verifier, offered to templates as the key variable, and set on authorization
     * requests.
     */
    protected AuthenticationKey authenticationKey;
    private UserCenterClient userClient;
    private UserWebClient userWebClient;
    /**
     * Anonymous AppResolver relying only on the interface's default behaviour, shared by
     * authenticate and handleUnauthenticated.
     */
    private AppResolver resolver = new AppResolver() {};


    protected AppSNSUserAuthenticateFilter(AuthenticationKey authenticationKey) {
        super();
        this.authenticationKey = authenticationKey;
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
    public abstract String getAuthenticateUriTemplate(String app, ServerRequest request);


    public URI getAuthenticateUri(String app, ServerRequest request) {
        final ServerWebExchange exchange = request.exchange();

        // The key's string form is available to the template as the key variable.
        URI authenticateUri = BeastWebExchangeUtils.expand(getAuthenticateUriTemplate(app, request), exchange,
                Map.of("key", this.authenticationKey.toString()));
        if (BeastWebExchangeUtils.hasAnotherScheme(authenticateUri)) {
            String scheme = authenticateUri.getScheme();
            if ("callback".equals(scheme)) {
                String redirect = authenticateUri.getSchemeSpecificPart();
                // The app is passed on so the authorization URI is requested for the same app that
                // failed authentication.
                authenticateUri = createSNSAuthenticateUri(app, redirect);
            } else if ("redirect".equals(scheme)) {
                authenticateUri = URI.create(authenticateUri.getSchemeSpecificPart());
            }
        }
        if (authenticateUri.getHost() == null) { // Must have a Host
            throw new IllegalStateException("Invalid Uri: " + authenticateUri.toString());
        }
        return authenticateUri;
    }

    @Override
    public Mono<Void> handleUnauthenticated(ServerWebExchange exchange, InsufficientAuthenticationException exception) {
        // The app is resolved again because the failed authenticate call does not pass it along.
        String app = resolver.resolve(exchange);

        // Routes are tried in order. Requests matching the HTML predicate are redirected, requests
        // matching acceptsJson but not it get the UNAUTHENTICATED error, and any remaining request
        // is also redirected.
        return handle(exchange, RouterFunctions.route(GatewayRequestPredicates.acceptTextHtml(), request -> ServerResponse.temporaryRedirect(getAuthenticateUri(app, request)).build())
                        .andRoute(acceptsJson(), request -> Mono.error(StandardErrors.UNAUTHENTICATED.toException()))
                        .andRoute(RequestPredicates.all(), request -> ServerResponse.temporaryRedirect(getAuthenticateUri(app, request)).build()));

    }

    @Override
    public Mono<SNSUserToken> authenticate(ServerWebExchange exchange) {
        String app = resolver.resolve(exchange);
        // A new verifier and handler are built per request for the resolved app; if userClient was
        // never set, the verifier receives null.
        AppSNSUserTokenVerifier verifier = new AppSNSUserTokenVerifier(app, this.authenticationKey, this.userClient);
        SNSUserAuthenticateHandler handler = new SNSUserAuthenticateHandler(verifier);
        return handler.authenticate(exchange);
    }


    public URI createSNSAuthenticateUri(String app, String callback) {
        SNSAuthorizeUriCreateInput createInput = new SNSAuthorizeUriCreateInput();
        createInput.setKey(this.authenticationKey);
        createInput.setType(SNSType.WECHAT_OFFIACCOUNT);
        createInput.setRedirectUri(callback);

        // An empty result from authorizeUri makes orElseThrow throw, so the redirect fails.
        String authorizeUri = this.userWebClient.authorizeUri(app, createInput).orElseThrow();
        return URI.create(authorizeUri);
    }


    public void setUserClient(UserCenterClient userClient) {
        this.userClient = userClient;
    }

    public void setUserWebClient(UserWebClient userWebClient) {
        this.userWebClient = userWebClient;
    }
}
