/*
 * Exercises the WeChat media-platform filters in the GATEWAY context, with the sns-u-token cookie
 * read as a WechatOffiAccountSNSUserToken. The app-level filters take shop's templates. The third
 * filter takes its WeChat app id and template from its config, and, as its redirect shows, uses
 * scope snsapi_base when none is set.
 */
package org.meltero.hand.http.passport.filter;

import org.junit.jupiter.api.Test;
import org.meltero.hand.http.passport.filter.factory.AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.WechatUserMediaPlatformAuthenticateGatewayFilterFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.meltero.hand.http.passport.GatewayTestSupport.*;

class WechatMediaPlatformAuthenticateFilterTest {

    @Test
    void appUserWechatMediaPlatformAuthenticateNeedsAVerifiedWechatTokenAndAUserToken() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory.class)
                .apply(config -> {});

            assertThat(passes(filter, request(JSON, wechatUserToken("wx-shop", inAnHour()), userToken(MEMBER_UID))))
                .isTrue();
            // An expired WeChat token is refused with 401 even beside a valid user token, so the
            // token's expiry is checked, not only its presence.
            assertThat(errorStatus(filter, request(JSON, wechatUserToken("wx-shop", aMinuteAgo()), userToken(MEMBER_UID))))
                .isEqualTo(401);
            // For HTML, the expired token leads to the user web's authorize address built from
            // shop's callback template. Unlike the SNS filter's redirect, it carries no scope
            // parameter.
            assertThat(redirect(filter, request(HTML, wechatUserToken("wx-shop", aMinuteAgo())))).hasToString(
                "https://user.test/web/shop/authorize?type=WECHAT_OFFIACCOUNT&key=WECHAT_OFFIACCOUNT"
                    + "&redirect_uri=https%3A%2F%2Fshop.test%2Fwechat");
        });
    }

    @Test
    void appWechatUserMediaPlatformAuthenticatePassesAVerifiedWechatToken() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory.class)
                .apply(config -> {});

            assertThat(passes(filter, request(JSON, wechatUserToken("wx-shop", inAnHour())))).isTrue();
            assertThat(errorStatus(filter, request(JSON, wechatUserToken("wx-shop", aMinuteAgo())))).isEqualTo(401);
            assertThat(redirect(filter, request(HTML, wechatUserToken("wx-shop", aMinuteAgo()))))
                .hasToString("https://login.test/wechat");
        });
    }

    @Test
    void wechatUserMediaPlatformAuthenticatePassesItsOwnAppsToken() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(WechatUserMediaPlatformAuthenticateGatewayFilterFactory.class)
                .apply(config -> {
                    config.setSnsAppId("wx-shop");
                    config.setAuthenticateUriTemplate("callback:https://shop.test/wechat");
                });

            assertThat(passes(filter, request(JSON, wechatUserToken("wx-shop", inAnHour())))).isTrue();
            // A wx-blog token does not match the configured wx-shop, so a JSON caller gets 401 and
            // an HTML caller goes to WeChat's authorize address for wx-shop.
            assertThat(errorStatus(filter, request(JSON, wechatUserToken("wx-blog", inAnHour())))).isEqualTo(401);
            assertThat(redirect(filter, request(HTML, wechatUserToken("wx-blog", inAnHour())))).hasToString(
                "https://wechat.test/authorize?appid=wx-shop&redirect_uri=https%3A%2F%2Fshop.test%2Fwechat"
                    + "&response_type=code&scope=snsapi_base#wechat_redirect");
        });
    }
}
