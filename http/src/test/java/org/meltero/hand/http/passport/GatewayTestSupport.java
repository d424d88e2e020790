/*
 * Test helper: the plug-in's auto-configuration with the stand-in clients as beans and the
 * settings of one app ("shop"), tokens in the stand-in format, and requests run through a filter.
 */
package org.meltero.hand.http.passport;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.meltero.admin.organ.LocalOrganClient;
import org.meltero.sns.wechat.client.LocalSNSWechatClient;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.meltero.user.client.LocalUserCenterClient;
import org.meltero.user.client.LocalUserWebClient;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

/**
 * Holds only static helpers that the filter tests import. Each call of GATEWAY.run builds a fresh
 * context from this runner, so the tests share no beans or state.
 */
public final class GatewayTestSupport {
    public static final String HTML = "text/html";
    public static final String JSON = "application/json";
    /**
     * MEMBER_UID is the only uid the LocalOrganClient in GATEWAY accepts, so OUTSIDER_UID is
     * answered with the ORGAN_ERR_NOT_MEMBER error.
     */
    public static final long MEMBER_UID = 7;
    public static final long OUTSIDER_UID = 8;
    /**
     * Every request() is a GET to this address. Templates holding #!{#uri} are expected to echo it
     * back in their redirects.
     */
    public static final String REQUEST_URI = "http://gw.test/orders/1";

    /**
     * The properties give app shop one template per app-level filter factory. A request whose
     * X-App names any other app finds no settings.
     */
    public static final ApplicationContextRunner GATEWAY = new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(GatewayPluginAutoConfiguration.class))
        .withBean(UserCenterClient.class, LocalUserCenterClient::new)
        .withBean(UserWebClient.class, () -> new LocalUserWebClient("https://user.test/web"))
        .withBean(SNSWechatClient.class, () -> new LocalSNSWechatClient("https://wechat.test/authorize"))
        .withBean(OrganService.class, () -> new OrganService(new LocalOrganClient(Set.of(MEMBER_UID))))
        .withPropertyValues(
            "apps.shop.userWebAuthenticateUriTemplate=https://login.test/shop?from=#!{#uri}",
            "apps.shop.userWithSNSUserAuthenticateUriTemplate=callback:https://shop.test/sns",
            "apps.shop.snsUserAuthenticateUriTemplate=https://login.test/sns?key=#!{#key}",
            "apps.shop.organUserWebAuthenticateUriTemplate=https://login.test/organ",
            "apps.shop.forbiddenUri=https://shop.test/forbidden",
            "apps.shop.userWechatAuthenticateUriTemplate=callback:https://shop.test/wechat",
            "apps.shop.wechatUserAuthenticateUriTemplate=redirect:https://login.test/wechat");

    private GatewayTestSupport() {}

    /**
     * Expiry values are epoch seconds, as ExpiringToken.verify expects. It rejects a token once
     * the current second reaches expiresAt, so an hour ahead passes and a minute ago fails.
     */
    public static long inAnHour() {
        return Instant.now().getEpochSecond() + 3600;
    }

    public static long aMinuteAgo() {
        return Instant.now().getEpochSecond() - 60;
    }

    /**
     * Encodes JSON the way TokenCodec.decode reads it: unpadded base64url over the UTF-8 bytes.
     */
    public static String token(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The JSON keys must match the token classes' private field names, because TokenCodec's mapper
     * binds fields directly. Here uid and appId fill UserToken.
     */
    public static HttpCookie userToken(long uid, String appId, long expiresAt) {
        return new HttpCookie("u-token",
            token(String.format("{\"uid\":%d,\"appId\":\"%s\",\"expiresAt\":%d}", uid, appId, expiresAt)));
    }

    public static HttpCookie userToken(long uid) {
        return userToken(uid, "shop", inAnHour());
    }

    /**
     * snsUserToken and wechatUserToken use the same sns-u-token cookie but differ in key case.
     * appid fills SNSUserToken, while appId fills WechatOffiAccountSNSUserToken.
     */
    public static HttpCookie snsUserToken(String appid, long expiresAt) {
        return new HttpCookie("sns-u-token",
            token(String.format("{\"appid\":\"%s\",\"expiresAt\":%d}", appid, expiresAt)));
    }

    public static HttpCookie wechatUserToken(String appId, long expiresAt) {
        return new HttpCookie("sns-u-token",
            token(String.format("{\"appId\":\"%s\",\"expiresAt\":%d}", appId, expiresAt)));
    }

    /**
     * Every request names app shop through X-App. In these tests the Accept value decides whether
     * a filter answers with a redirect or with an error.
     */
    public static MockServerWebExchange request(String accept, HttpCookie... cookies) {
        return MockServerWebExchange.from(MockServerHttpRequest.get(REQUEST_URI)
            .header("X-App", "shop").header("Accept", accept).cookie(cookies));
    }

    /**
     * Runs the filter; true when it forwarded the request down the chain.
     */
    public static boolean passes(GatewayFilter filter, MockServerWebExchange exchange) {
        // The chain lambda only records that it was reached. block() waits for the filter's Mono,
        // so the flag is settled before it is read, and it rethrows any error the filter emits.
        AtomicBoolean forwarded = new AtomicBoolean();
        filter.filter(exchange, forwardedExchange -> Mono.fromRunnable(() -> forwarded.set(true))).block();
        return forwarded.get();
    }

    /**
     * Runs the filter and expects a 307 answer; returns where it points.
     */
    public static URI redirect(GatewayFilter filter, MockServerWebExchange exchange) {
        // A redirect must come without forwarding, and the 307 status is checked before the
        // Location header is handed back.
        assertThat(passes(filter, exchange)).isFalse();
        assertThat(exchange.getResponse().getStatusCode()).isEqualTo(HttpStatus.TEMPORARY_REDIRECT);
        return exchange.getResponse().getHeaders().getLocation();
    }

    /**
     * Runs the filter and expects it to fail with an HTTP status; returns that status.
     */
    public static int errorStatus(GatewayFilter filter, MockServerWebExchange exchange) {
        // passes blocks, so a ResponseStatusException such as ErrorException surfaces here.
        // catchThrowableOfType yields null when nothing or another type was thrown, and the
        // isNotNull check turns that into a failure.
        ResponseStatusException error = catchThrowableOfType(ResponseStatusException.class,
            () -> passes(filter, exchange));
        assertThat(error).isNotNull();
        return error.getStatusCode().value();
    }
}
