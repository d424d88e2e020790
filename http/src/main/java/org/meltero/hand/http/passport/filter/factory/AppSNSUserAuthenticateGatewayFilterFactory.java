/*
 * Builds a gateway filter that authenticates users through an SNS identity. The route supplies the
 * authentication key, and the Spring Environment supplies a per-app URI template. apply turns the
 * configured key string into an AuthenticationKey and creates the filter with it. It then injects
 * both user clients through setters before returning, so the filter is fully wired before the
 * gateway uses it.
 */
package org.meltero.hand.http.passport.filter.factory;

import java.util.Objects;

import org.meltero.hand.http.passport.filter.AppSNSUserAuthenticateFilter;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.core.IdentityType;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.server.ServerRequest;

public class AppSNSUserAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<AppSNSUserAuthenticateGatewayFilterFactory.Config> {

	private Environment environment;

	private UserCenterClient userClient;

	private UserWebClient userWebClient;

	public AppSNSUserAuthenticateGatewayFilterFactory(
			Environment environment,
			UserCenterClient userClient,
			UserWebClient userWebClient) {
		super(Config.class);
		this.environment = environment;
		this.userClient = userClient;
		this.userWebClient = userWebClient;
	}

	@Override
	public GatewayFilter apply(Config config) {

		// This conversion runs once, when the route's filter is built, not on each request.
		// Without a route argument, the string is the default from Config.
		AuthenticationKey authenticationKey = AuthenticationKey.valueOf(config.authenticationKey);

		AppSNSUserAuthenticateFilter filter =
				new AppSNSUserAuthenticateFilter(authenticationKey) {
					@Override
					public String getAuthenticateUriTemplate(String app, ServerRequest request) {
						// For app "shop" the key is apps.shop.snsUserAuthenticateUriTemplate. If
						// it is absent, the request fails with an IllegalStateException that names
						// the key.
						String name = String.format("apps.%s.snsUserAuthenticateUriTemplate", app);
						String template = environment.getProperty(name);
						if (Objects.isNull(template)) {
							throw new IllegalStateException(String.format("key: [%s] is required", name));
						}
						return template;
					}
				};
		// The clients are set only after construction, so the filter must not need them until it
		// handles a request.
		filter.setUserClient(userClient);
		filter.setUserWebClient(userWebClient);
		return filter;
	}

	public static class Config {
		/**
		 * This holds the string form of IdentityType.WECHAT_OFFIACCOUNT, and apply turns it back
		 * through AuthenticationKey.valueOf. A route argument that overrides it must therefore be
		 * a name that valueOf accepts.
		 */
		private String authenticationKey = IdentityType.WECHAT_OFFIACCOUNT.toString();

		public String getAuthenticationKey() {
			return authenticationKey;
		}

		public void setAuthenticationKey(String authenticationKey) {
			this.authenticationKey = authenticationKey;
		}
	}
}
