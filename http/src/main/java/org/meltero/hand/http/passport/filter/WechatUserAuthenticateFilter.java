/*
 * Authenticates a WeChat user purely from the sns-u-token cookie. The token is decoded locally and
 * must name the WeChat app id this filter was built with; there is no remote check.
 * createSNSAuthenticateUri asks the WeChat client for the authorize URL for that app and scope, so
 * setWechatClient must be called before it.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Objects;

import org.meltero.data.message.ReturnResult;
import org.meltero.hand.http.support.SNSUserTokenHelper;
import org.meltero.security.core.SNSUserToken;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class WechatUserAuthenticateFilter extends AbstractSNSUserAuthenticateFilter<SNSUserToken> {
    private static final Logger log = LoggerFactory.getLogger(WechatUserAuthenticateFilter.class);

    private SNSWechatClient wechatClient;
    /**
     * Both are fixed at construction; snsAppId gates tokens, and together with scope it shapes the
     * authorize URL.
     */
    private String snsAppId;
    private String scope;

    public WechatUserAuthenticateFilter(String snsAppId, String scope) {
        this.snsAppId = snsAppId;
        this.scope = scope;
    }

    @Override
    public Mono<SNSUserToken> authenticate(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();
        HttpCookie snsUserTokenCookie = cookieMap.getFirst("sns-u-token");

        if (Objects.isNull(snsUserTokenCookie)) {
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken is required"));
        }

        String snsUserTokenString = snsUserTokenCookie.getValue();
        SNSUserToken userToken;
        try {
            userToken = SNSUserTokenHelper.decode(snsUserTokenString);
        } catch (Exception e) {
            // Every decode exception is reduced to one message, and its cause is not kept.
            return Mono.error(new InsufficientAuthenticationException("SNSUserToken is invalid"));
        }

        // A token from a different WeChat app is refused and logged with both ids.
        if (!Objects.equals(userToken.getAppid(), snsAppId)) {
            log.warn("SNSUserToken is appId:[{}] required appId:[{}]", userToken.getAppid(), snsAppId);
            return Mono.error(new InsufficientAuthenticationException("unable resolve SNSUserToken.appid"));
        }
        return Mono.just(userToken);
    }

    @Override
    public URI createSNSAuthenticateUri(String callback) {
        ReturnResult<String> getAuthorizeUrl = wechatClient.authorizeUrl(snsAppId, callback, scope);
        // requireNonNull makes a null URL fail with NullPointerException before URI.create sees
        // it.
        return URI.create(Objects.requireNonNull(getAuthorizeUrl.orElseThrow()));
    }

    public void setWechatClient(SNSWechatClient wechatClient) {
        this.wechatClient = wechatClient;
    }
}
