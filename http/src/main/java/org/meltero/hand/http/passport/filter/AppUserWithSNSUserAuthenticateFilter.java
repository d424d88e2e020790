/*
 * Authenticates an app user who must also hold a social-network (SNS) user token, and builds the
 * login URI for browsers that fail. authenticate first checks the sns-u-token cookie locally and
 * then with the user center. Only after both checks pass does it hand off to the parent's u-token
 * check, so a request needs both cookies. getAuthenticateUri expands the subclass's template and
 * may replace it with a remote WeChat authorize URI. Both clients must be set through their
 * setters before either path runs.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.meltero.data.message.ReturnResult;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.meltero.hand.http.support.SNSUserTokenHelper;
import org.meltero.security.core.SNSType;
import org.meltero.security.core.UserToken;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.client.dto.SNSAuthorizeUriCreateInput;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.data.SNSScope;
import org.meltero.user.data.dto.AppSNSUserTokenVerifyInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AppUserWithSNSUserAuthenticateFilter extends UserWebAuthenticateFilter {
    private static final Logger log = LoggerFactory.getLogger(AppUserWithSNSUserAuthenticateFilter.class);

    /**
     * Used only by authenticate for the remote token check; null until setUserClient is called.
     */
    protected UserCenterClient userClient;
    /**
     * Used only by createSNSAuthenticateUri; null until setUserWebClient is called.
     */
    protected UserWebClient userWebClient;

    /**
     * Sent with every token check and authorize-URI request, and exposed to URI templates as the
     * key variable.
     */
    protected AuthenticationKey authenticationKey;
    /**
     * Sent with every authorize-URI request; null until setScope is called.
     */
    protected SNSScope scope;

    public AppUserWithSNSUserAuthenticateFilter(AuthenticationKey authenticationKey) {
        // An anonymous AppResolver with no overrides, so app resolution relies on AppResolver's
        // own methods.
        super(new AppResolver() {
        });
        this.authenticationKey = authenticationKey;
    }

    @Override
    public Mono<UserToken> authenticate(String app, ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();
        HttpCookie snsUserHttpCookie = cookieMap.getFirst("sns-u-token");

        if (Objects.isNull(snsUserHttpCookie)) {
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken is missing"));
        }

        String tokenString = snsUserHttpCookie.getValue();

        try {
            // Decoded only to reject malformed tokens early; the result is discarded, and the raw
            // string is what gets verified remotely.
            SNSUserTokenHelper.decode(tokenString);
        } catch (Exception e) {
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken is invalid"));
        }

        AppSNSUserTokenVerifyInput input = new AppSNSUserTokenVerifyInput();
        input.setKey(authenticationKey);
        input.setToken(tokenString);

        // Returns a plain ReturnResult, so the remote check finishes before any Mono is built.
        ReturnResult<?> result = userClient.verifySNSUserToken(app, input);
        if (result.hasError()) {
            // Both known rejection codes get the same message; any other error code is also logged
            // before failing.
            if (result.isError("USR_ERR_SNS_USER_TOKEN_INVALID")
                    || result.isError("USR_ERR_INVALID_TOKEN")) {
                return Mono.error(new InsufficientAuthenticationException("SNSUserToken verify error"));
            }
            log.info("token verify exception, error: {}", result.getError());
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken verify exception"));
        }

        // Reached only when the SNS token passed; the parent still requires a valid u-token cookie
        // for this app.
        return super.authenticate(app, exchange);
    }

    public URI createSNSAuthenticateUri(String app, String callback) {
        SNSAuthorizeUriCreateInput createInput = new SNSAuthorizeUriCreateInput();
        createInput.setKey(authenticationKey);
        // The SNS type is always WECHAT_OFFIACCOUNT, whatever the callback.
        createInput.setType(SNSType.WECHAT_OFFIACCOUNT);
        createInput.setRedirectUri(callback);
        createInput.setScope(scope);
        ReturnResult<String> createAuthorizeUrl = userWebClient.authorizeUri(app, createInput);
        // URI.create throws IllegalArgumentException if the returned URL is malformed.
        return URI.create(createAuthorizeUrl.orElseThrow());
    }

    @Override
    public abstract String getAuthenticateUriTemplate(String app, ServerRequest request);

    @Override
    public URI getAuthenticateUri(String app, ServerRequest request) {
        ServerWebExchange exchange = request.exchange();
        // The key variable is added on top of what expand takes from the exchange, so templates
        // may use it.
        URI authenticateUri = BeastWebExchangeUtils.expand(getAuthenticateUriTemplate(app, request), exchange, Map.of("key", authenticationKey.toString()));

        if (BeastWebExchangeUtils.hasAnotherScheme(authenticateUri)) {
            String scheme = authenticateUri.getScheme();
            // A template expanding to callback:X calls createSNSAuthenticateUri with X as the
            // redirect, and redirect:X becomes plain X; any other scheme is kept as expanded.
            if ("callback".equals(scheme)) {
                String redirect = authenticateUri.getSchemeSpecificPart();
                authenticateUri = createSNSAuthenticateUri(app, redirect);
            } else if ("redirect".equals(scheme)) {
                authenticateUri = URI.create(authenticateUri.getSchemeSpecificPart());
            }
        }

        // The result is used as a redirect target, so it must be absolute with a host; a bare path
        // such as /login ends here in IllegalStateException.
        if (authenticateUri.getHost() == null) {
            throw new IllegalStateException("Invalid Uri: " + authenticateUri.toString());
        }

        return authenticateUri;
    }


    public void setUserClient(UserCenterClient userClient) {
        this.userClient = userClient;
    }

    public void setUserWebClient(UserWebClient userWebClient) {
        this.userWebClient = userWebClient;
    }

    public void setScope(SNSScope scope) {
        this.scope = scope;
    }
}
