/*
 * Authenticates an app user from a WeChat cookie before passing control to the parent filter, and
 * builds the sign-in redirect when authentication is needed. authenticate reads the "sns-u-token"
 * cookie and checks that it decodes locally. It then asks the user center to verify the token
 * against the configured authentication key, and only a verified token reaches the parent's
 * authenticate. getAuthenticateUri expands the subclass's template and may replace it with a
 * WeChat official-account authorize URI from createSNSAuthenticateUri. The clients and key are
 * fixed at construction and shared by every request.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Objects;

import org.meltero.data.message.ErrorException;
import org.meltero.data.message.ErrorInfo;
import org.meltero.data.message.ReturnResult;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.meltero.hand.http.support.WechatUserTokenHelper;
import org.meltero.security.core.SNSType;
import org.meltero.security.core.UserToken;
import org.meltero.security.core.auth.AuthorizationException;
import org.meltero.security.core.auth.UnauthenticatedException;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.client.dto.SNSAuthorizeUriCreateInput;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AppUserWechatMediaPlatformAuthenticateFilter extends UserWebAuthenticateFilter {

    private static final Logger log = LoggerFactory.getLogger(AppUserWechatMediaPlatformAuthenticateFilter.class);

    protected UserCenterClient userClient;
    protected UserWebClient userWebClient;
    protected SNSWechatClient wechatClient;

    protected AuthenticationKey authenticationKey;

    public AppUserWechatMediaPlatformAuthenticateFilter(
            final AuthenticationKey authenticationKey,
            final UserCenterClient userClient,
            final UserWebClient userWebClient,
            final SNSWechatClient wechatClient
    ) {
        // The parent receives an anonymous AppResolver subclass that overrides nothing.
        super(new AppResolver() {
        });
        this.authenticationKey = authenticationKey;
        this.userClient = userClient;
        this.userWebClient = userWebClient;
        this.wechatClient = wechatClient;
    }

    @Override
    public Mono<UserToken> authenticate(final String app, final ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();
        // Only the first cookie with this name is used; a missing cookie fails the returned Mono
        // instead of throwing.
        HttpCookie wechatUserHttpCookie = cookieMap.getFirst("sns-u-token");
        if (Objects.isNull(wechatUserHttpCookie)) {
            return Mono.error(new UnauthenticatedException("WechatUserToken is missing"));
        }

        String tokenString = wechatUserHttpCookie.getValue();
        try {
            // Decoding serves only as a format check here, and any exception it throws becomes
            // UnauthenticatedException before the user center is called.
            WechatUserTokenHelper.decode(tokenString);
        } catch (final Exception e) {
            return Mono.error(new UnauthenticatedException("WechatUserToken is invalid"));
        }

        AppWechatUserTokenVerifyInput input = new AppWechatUserTokenVerifyInput();

        input.setKey(this.authenticationKey);
        input.setToken(tokenString);

        // This call runs synchronously when authenticate is invoked, before anything subscribes to
        // the returned Mono.
        ReturnResult<?> result = userClient.verifyWechatUserToken(app, input);

        if (result.hasError()) {
            ErrorInfo errorInfo = result.getError();
            // Only this error code counts as a bad token and yields UnauthenticatedException;
            // every other error code becomes AuthorizationException.
            if (errorInfo.is("USR_ERR_WECHAT_USER_TOKEN_INVALID")) {
                return Mono.error(new UnauthenticatedException("WechatUserToken verify error"));
            } else {
                return Mono.error(new AuthorizationException("WechatUserToken verify exception"));
            }
        }

        // Reached only when the cookie exists, decodes, and verifies without error.
        return super.authenticate(app, exchange);
    }

    /**
     * An error result throws ErrorException that keeps only the error code. Returned data that is
     * not a valid URI makes URI.create throw IllegalArgumentException.
     */
    public URI createSNSAuthenticateUri(String app, final String callback) {
        SNSAuthorizeUriCreateInput createInput = new SNSAuthorizeUriCreateInput();
        createInput.setKey(authenticationKey);
        createInput.setType(SNSType.WECHAT_OFFIACCOUNT);
        createInput.setRedirectUri(callback);
        ReturnResult<String> createAuthorizeUrl = userWebClient.authorizeUri(app, createInput);
        if (createAuthorizeUrl.hasError()) {
            throw new ErrorException(new ErrorInfo(createAuthorizeUrl.getError().getCode()));
        }
        return URI.create(createAuthorizeUrl.getData());
    }

    @Override
    public abstract String getAuthenticateUriTemplate(String app, ServerRequest request);

    @Override
    public URI getAuthenticateUri(String app, ServerRequest request) {
        ServerWebExchange exchange = request.exchange();

        // The subclass supplies the template, which is expanded against the current exchange.
        URI authenticateUri = BeastWebExchangeUtils.expand(getAuthenticateUriTemplate(app, request), exchange);

        if (BeastWebExchangeUtils.hasAnotherScheme(authenticateUri)) {
            String scheme = authenticateUri.getScheme();
            // An expanded "callback:" followed by an absolute URI passes that URI as the redirect
            // target, and the authorize URI returned replaces it. A "redirect:" prefix is simply
            // stripped, and any other scheme leaves the URI unchanged.
            if ("callback".equals(scheme)) {
                String redirect = authenticateUri.getSchemeSpecificPart();
                authenticateUri = createSNSAuthenticateUri(app, redirect);
            } else if ("redirect".equals(scheme)) {
                authenticateUri = URI.create(authenticateUri.getSchemeSpecificPart());
            }
        }

        // A result with no host, such as a relative path left after stripping "redirect:", is
        // rejected with IllegalStateException instead of being returned.
        if (authenticateUri.getHost() == null) {
            throw new IllegalStateException("Invalid Uri: " + authenticateUri.toString());
        }

        return authenticateUri;
    }

}
