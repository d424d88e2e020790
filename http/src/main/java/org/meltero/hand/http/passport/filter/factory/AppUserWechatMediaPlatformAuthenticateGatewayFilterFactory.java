/*
 * Gateway filter factory that turns each route's Config into an
 * AppUserWechatMediaPlatformAuthenticateFilter. Every filter it creates shares the injected user
 * center, user web and WeChat clients. Only the authentication key and the URI template vary per
 * route, and the template is read from the Environment under a key built from the app name.
 */
package org.meltero.hand.http.passport.filter.factory;

import org.meltero.hand.http.passport.filter.AppUserWechatMediaPlatformAuthenticateFilter;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.core.IdentityType;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.server.ServerRequest;

public class AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory extends AbstractGatewayFilterFactory<AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory.Config> {

    private UserCenterClient userClient;
    private UserWebClient userWebClient;
    private SNSWechatClient wechatClient;
    private Environment environment;

    public AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory(
            final UserCenterClient userClient,
            final UserWebClient userWebClient,
            final SNSWechatClient wechatClient,
            final Environment environment) {
        super(Config.class);
        this.userClient = userClient;
        this.userWebClient = userWebClient;
        this.wechatClient = wechatClient;
        this.environment = environment;

    }

    @Override
    public GatewayFilter apply(final Config config) {

        // The configured string is converted once per apply call, so a value that valueOf rejects
        // fails when the filter is created, not on each request.
        final AuthenticationKey authenticationKey = AuthenticationKey.valueOf(config.authenticationKey);

        return new AppUserWechatMediaPlatformAuthenticateFilter(authenticationKey, userClient, userWebClient, wechatClient) {

            @Override
            public String getAuthenticateUriTemplate(final String app, final ServerRequest request) {
                // For app "shop" the property key is
                // "apps.shop.userWechatAuthenticateUriTemplate", and getProperty returns null when
                // it is absent. This key differs from the "wechatUserAuthenticateUriTemplate" key
                // read by the other factory.
                return environment.getProperty(String.format("apps.%s.userWechatAuthenticateUriTemplate", app));
            }

        };
    }

    public static class Config {
        /**
         * Defaults to the text of IdentityType.WECHAT_OFFIACCOUNT, so a route that sets no key
         * uses that identity type's name.
         */
        private String authenticationKey = IdentityType.WECHAT_OFFIACCOUNT.toString();

        public String getAuthenticationKey() {
            return authenticationKey;
        }

        public void setAuthenticationKey(final String authenticationKey) {
            this.authenticationKey = authenticationKey;
        }
    }
}
