/*
 * Runs both organisation filters in the GATEWAY context. A member's token passes. An outsider is
 * sent to the forbidden page when asking for HTML and is refused with 403 otherwise. A caller
 * without a token goes to the login template. The App variant takes the same values from app
 * shop's properties instead of its own config.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.meltero.hand.http.passport.filter.factory.AppOrganUserWebAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.OrganUserWebAuthenticateGatewayFilterFactory;
import org.springframework.cloud.gateway.filter.GatewayFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.meltero.hand.http.passport.GatewayTestSupport.*;

class OrganUserWebAuthenticateFilterTest {

    private static final String FORBIDDEN_REDIRECT =
        "https://shop.test/forbidden?lang=zh-CN&from=http%3A%2F%2Fgw.test%2Forders%2F1";

    @Test
    void organUserWebAuthenticatePassesMembersOnly() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(OrganUserWebAuthenticateGatewayFilterFactory.class).apply(config -> {
                config.setApp("shop");
                config.setAuthenticateUriTemplate("https://login.test/organ");
                config.setForbiddenUri(URI.create("https://shop.test/forbidden"));
            });

            assertThat(passes(filter, request(JSON, userToken(MEMBER_UID)))).isTrue();
            assertThat(redirect(filter, request(HTML, userToken(OUTSIDER_UID)))).hasToString(FORBIDDEN_REDIRECT);
            assertThat(errorStatus(filter, request(JSON, userToken(OUTSIDER_UID)))).isEqualTo(403);
            // This login template has no #!{#uri} placeholder, so the redirect is the template
            // unchanged.
            assertThat(redirect(filter, request(HTML))).hasToString("https://login.test/organ");
        });
    }

    @Test
    void appOrganUserWebAuthenticatePassesMembersOnlyWithTheAppsSettings() {
        GATEWAY.run(context -> {
            GatewayFilter filter = context.getBean(AppOrganUserWebAuthenticateGatewayFilterFactory.class)
                .apply(config -> {});

            assertThat(passes(filter, request(JSON, userToken(MEMBER_UID)))).isTrue();
            assertThat(redirect(filter, request(HTML, userToken(OUTSIDER_UID)))).hasToString(FORBIDDEN_REDIRECT);
            assertThat(redirect(filter, request(HTML))).hasToString("https://login.test/organ");
        });
    }
}
