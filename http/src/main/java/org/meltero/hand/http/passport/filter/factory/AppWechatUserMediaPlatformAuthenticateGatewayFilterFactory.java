/*
 * Gateway filter factory that builds an AppWechatUserMediaPlatformAuthenticateFilter for each
 * route's Config. Unlike the sibling factory, it passes only the authentication key to the
 * constructor and injects the user center and user web clients through setters. It also reads a
 * differently named template property, "apps.<app>.wechatUserAuthenticateUriTemplate".
 */
package org.meltero.hand.http.passport.filter.factory;

import org.meltero.hand.http.passport.filter.AppWechatUserMediaPlatformAuthenticateFilter;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.core.IdentityType;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.server.ServerRequest;

public class AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory extends AbstractGatewayFilterFactory<AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory.Config> {

    private Environment environment;

    private UserCenterClient userClient;

    private UserWebClient userWebClient;

    public AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory(
            final Environment environment,
            final UserCenterClient userClient,
            final UserWebClient userWebClient) {
        super(Config.class);
        this.environment = environment;
        this.userClient = userClient;
        this.userWebClient = userWebClient;
    }

    @Override
    public GatewayFilter apply(Config config) {
        // Conversion happens when apply runs, so an unusable key fails at filter creation rather
        // than per request.
        AuthenticationKey authenticationKey = AuthenticationKey.valueOf(config.authenticationKey);
        AppWechatUserMediaPlatformAuthenticateFilter filter = new AppWechatUserMediaPlatformAuthenticateFilter(authenticationKey) {

            @Override
            public String getAuthenticateUriTemplate(final String app, final ServerRequest request) {
                // For app "shop" this resolves "apps.shop.wechatUserAuthenticateUriTemplate"; a
                // missing property yields null.
                return environment.getProperty(String.format("apps.%s.wechatUserAuthenticateUriTemplate", app));
            }
        };
        // Both clients are set before the filter is returned, so they are in place when the
        // gateway first uses it.
        filter.setUserClient(userClient);
        filter.setUserWebClient(userWebClient);
        return filter;
    }

    public static class Config {
        /**
         * This is the same default as in the other factory's Config, and a route's
         * authenticationKey argument replaces it through the setter.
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
