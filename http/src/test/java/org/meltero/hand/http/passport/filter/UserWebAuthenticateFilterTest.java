package org.meltero.hand.http.passport.filter;

import org.junit.jupiter.api.Test;
import org.meltero.hand.http.passport.filter.factory.AppUserWebAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.UserWebAuthenticateGatewayFilterFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.http.HttpCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.meltero.hand.http.passport.GatewayTestSupport.*;

class UserWebAuthenticateFilterTest {

    /**
     * The template echoes the request address through #!{#uri}, so each redirect ends in from=
     * followed by that address.
     */
    private static GatewayFilter userWebAuthenticate(UserWebAuthenticateGatewayFilterFactory factory) {
        return factory.apply(config -> config.setAuthenticateUriTemplate("https://login.test/?from=#!{#uri}"));
    }

    @Test
    void userWebAuthenticatePassesAValidTokenAndRedirectsAnHtmlCallerWithout() {
        GATEWAY.run(context -> {
            GatewayFilter filter = userWebAuthenticate(context.getBean(UserWebAuthenticateGatewayFilterFactory.class));

            assertThat(passes(filter, request(JSON, userToken(MEMBER_UID)))).isTrue();
            assertThat(redirect(filter, request(HTML))).hasToString("https://login.test/?from=" + REQUEST_URI);
        });
    }

    @Test
    void appUserWebAuthenticatePassesAValidTokenAndRedirectsToTheAppsTemplate() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(AppUserWebAuthenticateGatewayFilterFactory.class).apply(config -> {});

            assertThat(passes(filter, request(JSON, userToken(MEMBER_UID)))).isTrue();
            assertThat(redirect(filter, request(HTML))).hasToString("https://login.test/shop?from=" + REQUEST_URI);

            // App blog has no apps.blog properties, so resolving its template throws an
            // IllegalStateException naming the missing key instead of redirecting.
            MockServerWebExchange otherApp = MockServerWebExchange.from(
                MockServerHttpRequest.get(REQUEST_URI).header("X-App", "blog").header("Accept", HTML));
            assertThatThrownBy(() -> passes(filter, otherApp))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("apps.blog.userWebAuthenticateUriTemplate");
        });
    }

    @Test
    void tokenOfAnotherAppExpiredOrMalformedIsRefused() {
        GATEWAY.run(context -> {
            GatewayFilter filter = userWebAuthenticate(context.getBean(UserWebAuthenticateGatewayFilterFactory.class));

            // Each cookie must count as invalid: a token issued for app blog, one that expired a
            // minute ago, and a malformed string. Each ends in 401 for a JSON caller.
            assertThat(errorStatus(filter, request(JSON, userToken(MEMBER_UID, "blog", inAnHour())))).isEqualTo(401);
            assertThat(errorStatus(filter, request(JSON, userToken(MEMBER_UID, "shop", aMinuteAgo())))).isEqualTo(401);
            assertThat(errorStatus(filter, request(JSON, new HttpCookie("u-token", "not-a-token")))).isEqualTo(401);
        });
    }

    @Test
    void onlyHtmlOrAnythingCallersAreRedirectedAndForwardedHostIsKept() {
        GATEWAY.run(context -> {
            GatewayFilter filter = userWebAuthenticate(context.getBean(UserWebAuthenticateGatewayFilterFactory.class));

            assertThat(redirect(filter, request("*/*"))).hasToString("https://login.test/?from=" + REQUEST_URI);
            assertThat(errorStatus(filter, request("application/json, */*"))).isEqualTo(401);

            MockServerWebExchange forwarded = MockServerWebExchange.from(MockServerHttpRequest.get("http://gw.test:8080/orders/1")
                .header("X-App", "shop").header("Accept", HTML)
                .header("X-Forwarded-Host", "www.shop.test").header("X-Forwarded-Proto", "https"));
            assertThat(redirect(filter, forwarded)).hasToString("https://login.test/?from=https://www.shop.test/orders/1");
        });
    }
}
