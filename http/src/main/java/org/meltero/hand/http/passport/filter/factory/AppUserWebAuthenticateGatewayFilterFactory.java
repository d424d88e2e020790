/*
 * Builds a web user authentication filter that takes the app from AppResolver's default behaviour
 * and the URI template from the Environment. The factory takes no route configuration, and the
 * argument to apply is never read.
 */
package org.meltero.hand.http.passport.filter.factory;

import java.util.Objects;

import org.meltero.hand.http.passport.filter.UserWebAuthenticateFilter;
import org.meltero.hand.http.resolver.AppResolver;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.server.ServerRequest;

public class AppUserWebAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<Object> {

	private Environment environment;

	public AppUserWebAuthenticateGatewayFilterFactory(Environment environment) {
		this.environment = environment;
	}

	@Override
	public GatewayFilter apply(Object s) {
		return new UserWebAuthenticateFilter(new AppResolver() {}) {
			@Override
			public String getAuthenticateUriTemplate(String app, ServerRequest request) {
				String name = String.format("apps.%s.userWebAuthenticateUriTemplate", app);
				String template = environment.getProperty(name);
				// For app "shop" the key is apps.shop.userWebAuthenticateUriTemplate. If it is
				// absent, an IllegalStateException names the missing key instead of passing null
				// to the filter.
				if (Objects.isNull(template)) {
					throw new IllegalStateException(String.format("key: [%s] is required", name));
				}
				return template;
			}
		};
	}

}
