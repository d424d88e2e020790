/*
 * Builds a gateway filter that authenticates an app user together with an SNS identity. The route
 * supplies the authentication key, and the Environment supplies a per-app URI template. apply
 * converts the key, creates the filter, and injects both user clients and the route's scope
 * through setters before returning it. The filter therefore holds everything it needs by the time
 * the gateway runs it.
 */
package org.meltero.hand.http.passport.filter.factory;

import java.util.Objects;

import org.meltero.hand.http.passport.filter.AppUserWithSNSUserAuthenticateFilter;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.core.IdentityType;
import org.meltero.user.data.SNSScope;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.server.ServerRequest;

public class AppUserWithSNSUserAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<AppUserWithSNSUserAuthenticateGatewayFilterFactory.Config> {

	private UserCenterClient userClient;

	private UserWebClient userWebClient;

	private Environment environment;

	public AppUserWithSNSUserAuthenticateGatewayFilterFactory(
			UserCenterClient userClient,
			UserWebClient userWebClient,
			Environment environment) {
		super(Config.class);
		this.userClient = userClient;
		this.userWebClient = userWebClient;
		this.environment = environment;
	}

	@Override
	public GatewayFilter apply(Config config) {
		// The key string is converted once per route when the filter is built. Its default is the
		// WECHAT_OFFIACCOUNT form from Config.
		AuthenticationKey authenticationKey = AuthenticationKey.valueOf(config.authenticationKey);
		AppUserWithSNSUserAuthenticateFilter filter = new AppUserWithSNSUserAuthenticateFilter(
				authenticationKey
		) {
			@Override
			public String getAuthenticateUriTemplate(String app, ServerRequest request) {
				// For app "shop" the key is apps.shop.userWithSNSUserAuthenticateUriTemplate. It
				// is looked up on every call, and a missing key throws IllegalStateException
				// naming it.
				String name = String.format("apps.%s.userWithSNSUserAuthenticateUriTemplate", app);
				String template = environment.getProperty(name);
				if (Objects.isNull(template)) {
					throw new IllegalStateException(String.format("key: [%s] is required", name));
				}
				return template;
			}
		};
		// The setters run after the anonymous subclass is constructed, so the clients and the
		// scope are available only once apply has finished.
		filter.setUserClient(userClient);
		filter.setUserWebClient(userWebClient);
		filter.setScope(config.scope);
		return filter;
	}

	public static class Config {
		/**
		 * This default is the string form of IdentityType.WECHAT_OFFIACCOUNT. A route value that
		 * replaces it must be a name that AuthenticationKey.valueOf accepts.
		 */
		private String authenticationKey = IdentityType.WECHAT_OFFIACCOUNT.toString();

		/**
		 * 应用场景
		 */
		private SNSScope scope = SNSScope.BASE;

		public String getAuthenticationKey() {
			return authenticationKey;
		}

		public SNSScope getScope() {
			return scope;
		}

		public void setAuthenticationKey(String authenticationKey) {
			this.authenticationKey = authenticationKey;
		}

		public void setScope(SNSScope scope) {
			this.scope = scope;
		}

	}

}
