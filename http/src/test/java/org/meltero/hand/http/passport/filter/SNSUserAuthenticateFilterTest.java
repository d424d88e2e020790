/*
 * Exercises the SNS filters in the GATEWAY context. The app-level filters read shop's templates; a
 * callback: template sends a caller lacking a token to the user web's authorize address, with
 * scope BASE unless the config sets one. The WeChat filter takes its app id and scope from its
 * config and sends the caller to WeChat's authorize address. Expired or foreign tokens end in 401
 * for JSON callers.
 */
package org.meltero.hand.http.passport.filter;

import org.junit.jupiter.api.Test;
import org.meltero.hand.http.passport.filter.factory.AppSNSUserAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppUserWithSNSUserAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.WechatUserAuthenticateGatewayFilterFactory;
import org.meltero.user.data.SNSScope;
import org.springframework.cloud.gateway.filter.GatewayFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.meltero.hand.http.passport.GatewayTestSupport.*;

class SNSUserAuthenticateFilterTest {

    /**
     * Builds the WeChat filter for app id wx-shop with scope snsapi_userinfo, leaving only the
     * template to vary.
     */
    private static GatewayFilter wechatUserAuthenticate(WechatUserAuthenticateGatewayFilterFactory factory,
                                                        String template) {
        return factory.apply(config -> {
            config.setSnsAppId("wx-shop");
            config.setScope("snsapi_userinfo");
            config.setAuthenticateUriTemplate(template);
        });
    }

    @Test
    void appUserWithSNSUserAuthenticateNeedsBothTokensAndCallsBackThroughTheUserWeb() {
        GATEWAY.run(context -> {
            AppUserWithSNSUserAuthenticateGatewayFilterFactory factory =
                context.getBean(AppUserWithSNSUserAuthenticateGatewayFilterFactory.class);
            GatewayFilter filter = factory.apply(config -> {});

            assertThat(passes(filter, request(JSON, snsUserToken("wx-shop", inAnHour()), userToken(MEMBER_UID))))
                .isTrue();
            assertThat(redirect(filter, request(HTML, snsUserToken("wx-shop", inAnHour())))).hasToString(
                "https://user.test/web/shop/authorize?type=WECHAT_OFFIACCOUNT&key=WECHAT_OFFIACCOUNT"
                    + "&redirect_uri=https%3A%2F%2Fshop.test%2Fsns&scope=BASE");
            // A scope set on the config replaces the default BASE. With no cookie at all, the same
            // kind of redirect is produced.
            assertThat(redirect(factory.apply(config -> config.setScope(SNSScope.USERINFO)), request(HTML)))
                .hasToString("https://user.test/web/shop/authorize?type=WECHAT_OFFIACCOUNT&key=WECHAT_OFFIACCOUNT"
                    + "&redirect_uri=https%3A%2F%2Fshop.test%2Fsns&scope=USERINFO");
        });
    }

    @Test
    void appSNSUserAuthenticatePassesAVerifiedTokenAndRefusesOnlyJsonCallers() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(AppSNSUserAuthenticateGatewayFilterFactory.class)
                .apply(config -> {});

            // A verified SNS token alone passes. Without one, a JSON caller gets 401, but a
            // text/plain caller is redirected, with #!{#key} filled by WECHAT_OFFIACCOUNT.
            assertThat(passes(filter, request(JSON, snsUserToken("wx-shop", inAnHour())))).isTrue();
            assertThat(errorStatus(filter, request(JSON))).isEqualTo(401);
            assertThat(redirect(filter, request("text/plain")))
                .hasToString("https://login.test/sns?key=WECHAT_OFFIACCOUNT");
        });
    }

    @Test
    void tokenTheUserCenterRefusesIsUnauthenticated() {
        GATEWAY.run(context -> {
            GatewayFilter withUser = context.getBean(AppUserWithSNSUserAuthenticateGatewayFilterFactory.class)
                .apply(config -> {});
            GatewayFilter snsOnly = context.getBean(AppSNSUserAuthenticateGatewayFilterFactory.class)
                .apply(config -> {});

            // The SNS token expired a minute ago, so both filters answer 401 even though the user
            // token is valid.
            assertThat(errorStatus(withUser, request(JSON, snsUserToken("wx-shop", aMinuteAgo()), userToken(MEMBER_UID))))
                .isEqualTo(401);
            assertThat(errorStatus(snsOnly, request(JSON, snsUserToken("wx-shop", aMinuteAgo())))).isEqualTo(401);
        });
    }

    @Test
    void wechatUserAuthenticatePassesItsOwnAppsTokenAndCallsBackThroughWechatWithTheScope() {
        GATEWAY.run(context -> {
            GatewayFilter filter = wechatUserAuthenticate(context.getBean(WechatUserAuthenticateGatewayFilterFactory.class),
                "callback:https://shop.test/wechat");

            assertThat(passes(filter, request(JSON, snsUserToken("wx-shop", inAnHour())))).isTrue();
            // A wx-blog token does not belong to the configured app, so it counts as absent. For
            // HTML the redirect carries appid wx-shop, the encoded callback, response_type=code,
            // the configured scope and the #wechat_redirect fragment.
            assertThat(errorStatus(filter, request(JSON, snsUserToken("wx-blog", inAnHour())))).isEqualTo(401);
            assertThat(redirect(filter, request(HTML, snsUserToken("wx-blog", inAnHour())))).hasToString(
                "https://wechat.test/authorize?appid=wx-shop&redirect_uri=https%3A%2F%2Fshop.test%2Fwechat"
                    + "&response_type=code&scope=snsapi_userinfo#wechat_redirect");
        });
    }

    @Test
    void redirectTemplateIsUnwrappedAndATemplateWithoutHostFails() {
        GATEWAY.run(context -> {
            WechatUserAuthenticateGatewayFilterFactory factory =
                context.getBean(WechatUserAuthenticateGatewayFilterFactory.class);

            // A redirect: template is used after dropping its prefix, with #!{#uri} replaced by
            // the raw request address. A template without a scheme and host, such as /login, fails
            // with an IllegalStateException that names it.
            assertThat(redirect(wechatUserAuthenticate(factory, "redirect:https://login.test/wechat?from=#!{#uri}"),
                request(HTML))).hasToString("https://login.test/wechat?from=" + REQUEST_URI);
            assertThatThrownBy(() -> passes(wechatUserAuthenticate(factory, "/login"), request(HTML)))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("/login");
        });
    }
}
