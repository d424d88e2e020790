/*
 * Builds a web user authentication filter where the URI template comes from route config and the
 * app comes from AppResolver's default behaviour. The same template is returned for every app, and
 * it is null when the route leaves it unset.
 */
package org.meltero.hand.http.passport.filter.factory;

import org.meltero.hand.http.passport.filter.UserWebAuthenticateFilter;
import org.meltero.hand.http.resolver.AppResolver;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.web.reactive.function.server.ServerRequest;

public class UserWebAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<UserWebAuthenticateGatewayFilterFactory.Config> {
	public UserWebAuthenticateGatewayFilterFactory() {
		super(Config.class);
	}

	@Override
	public GatewayFilter apply(Config config) {
		return new UserWebAuthenticateFilter(new AppResolver() {}) {
			@Override
			public String getAuthenticateUriTemplate(String app, ServerRequest request) {
				// The app argument is ignored, so all apps reaching this route share one template.
				return config.authenticateUriTemplate;
			}
		};
	}

	public static class Config {
		private String authenticateUriTemplate;

		public String getAuthenticateUriTemplate() {
			return authenticateUriTemplate;
		}

		public void setAuthenticateUriTemplate(String authenticateUriTemplate) {
			this.authenticateUriTemplate = authenticateUriTemplate;
		}
	}
}
