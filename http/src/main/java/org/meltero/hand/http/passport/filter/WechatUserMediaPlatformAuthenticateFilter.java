/*
 * Authenticates a WeChat official-account user from the "sns-u-token" cookie alone and builds the
 * WeChat authorize URI for sign-in. authenticate decodes the cookie locally and accepts the token
 * only if its app id equals the snsAppId given at construction; no remote verification takes
 * place. createSNSAuthenticateUri needs the WeChat client supplied through setWechatClient, so
 * that setter must be called first.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Objects;

import org.meltero.data.message.ErrorException;
import org.meltero.data.message.ErrorInfo;
import org.meltero.data.message.ReturnResult;
import org.meltero.hand.http.support.WechatUserTokenHelper;
import org.meltero.security.core.WechatOffiAccountSNSUserToken;
import org.meltero.security.core.auth.UnauthenticatedException;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class WechatUserMediaPlatformAuthenticateFilter extends AbstractSNSUserAuthenticateFilter<WechatOffiAccountSNSUserToken> {

    private static final Logger log = LoggerFactory.getLogger(WechatUserMediaPlatformAuthenticateFilter.class);

    private SNSWechatClient wechatClient;

    private String snsAppId;

    public WechatUserMediaPlatformAuthenticateFilter(String snsAppId) {
        this.snsAppId = snsAppId;
    }

    @Override
    public Mono<WechatOffiAccountSNSUserToken> authenticate(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();
        HttpCookie wxUserHttpCookie = cookieMap.getFirst("sns-u-token");
        if (Objects.isNull(wxUserHttpCookie)) {
            return Mono.error(new UnauthenticatedException("WeChatUserToken is missing"));
        }

        //decode wechatUserToken from cookie
        String wxTokenString = wxUserHttpCookie.getValue();
        // The variable is final and assigned inside the try block, and the catch block returns, so
        // it is definitely assigned below.
        final WechatOffiAccountSNSUserToken userToken;
        try {
            userToken = WechatUserTokenHelper.decode(wxTokenString);
        } catch (final Exception e) {
            return Mono.error(new UnauthenticatedException("WeChatUserToken is invalid"));
        }

        // Objects.equals is null-safe: a token with no app id matches only when snsAppId is also
        // null. Any mismatch logs both ids and then fails as unauthenticated.
        if (!Objects.equals(userToken.getAppId(), snsAppId)) {
            log.warn("WechatUserToken is appId:[{}] required appId:[{}]", userToken.getAppId(), snsAppId);
            return Mono.error(new UnauthenticatedException("unable resolve WeChatUserToken.appId"));
        }
        return Mono.just(userToken);
    }

    @Override
    public URI createSNSAuthenticateUri(final String callback) {
        // The WeChat client is asked directly, keyed by snsAppId. Its ErrorInfo is rethrown whole
        // inside ErrorException rather than reduced to a code.
        ReturnResult<String> getAuthorizeUrl = wechatClient.authorizeUrl(snsAppId, callback);
        if (getAuthorizeUrl.hasError()) {
            ErrorInfo error = getAuthorizeUrl.getError();
            throw new ErrorException(error);
        } else {
            return URI.create(getAuthorizeUrl.getData());
        }
    }

    /**
     * This is the only assignment of wechatClient, so it must run before createSNSAuthenticateUri
     * dereferences it.
     */
    public void setWechatClient(SNSWechatClient wechatClient) {
        this.wechatClient = wechatClient;
    }
}
