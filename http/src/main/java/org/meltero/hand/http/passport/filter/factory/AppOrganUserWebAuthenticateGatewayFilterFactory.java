/*
 * Builds a gateway filter that authenticates organ users per application, with every per-app
 * setting read from the Spring Environment when the filter asks for it. The app name comes from
 * AppResolver's default behaviour because nothing is overridden. The filter calls back into the
 * two overrides to find where to send requests that are unauthenticated or forbidden.
 */
package org.meltero.hand.http.passport.filter.factory;

import java.net.URI;

import org.meltero.hand.http.passport.OrganService;
import org.meltero.hand.http.passport.filter.OrganUserWebAuthenticateFilter;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.core.env.Environment;
import org.springframework.web.reactive.function.server.ServerRequest;

public class AppOrganUserWebAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<Object> {

	private Environment environment;

	private OrganService organService;

	public AppOrganUserWebAuthenticateGatewayFilterFactory(
			Environment environment,
			OrganService organService) {
		this.environment = environment;
		this.organService = organService;
	}

	@Override
	public GatewayFilter apply(Object config) {
		return new OrganUserWebAuthenticateFilter(
				new AppResolver() {},
				organService) {
			@Override
			public URI getForbiddenUri(String app, ServerRequest request) {
				// For app "shop" this reads apps.shop.forbiddenUri. A missing key throws
				// IllegalStateException, and the value is expanded against the current exchange
				// before it is returned.
				String uri = environment.getProperty(String.format("apps.%s.forbiddenUri", app));
				if (uri == null) {
					throw new IllegalStateException();
				}
				return BeastWebExchangeUtils.expand(uri, request.exchange());
			}

			@Override
			public String getAuthenticateUriTemplate(String app, ServerRequest request) {
				// A missing key here returns null instead of throwing.
				return environment.getProperty(String.format("apps.%s.organUserWebAuthenticateUriTemplate", app));
			}
		};
	}
}
