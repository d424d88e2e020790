/*
 * Builds an organ user authentication filter whose settings all come from route config: app name,
 * authentication URI template and forbidden URI. The resolver override returns config.app for
 * every exchange, so a route always serves one fixed app whatever the request. Both URI callbacks
 * ignore their app and request arguments.
 */
package org.meltero.hand.http.passport.filter.factory;

import java.net.URI;

import org.meltero.hand.http.passport.OrganService;
import org.meltero.hand.http.passport.filter.OrganUserWebAuthenticateFilter;
import org.meltero.hand.http.resolver.AppResolver;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

public class OrganUserWebAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<OrganUserWebAuthenticateGatewayFilterFactory.Config> {

	private final OrganService organService;

	public OrganUserWebAuthenticateGatewayFilterFactory(OrganService organService) {
		super(Config.class);
		this.organService = organService;
	}

	@Override
	public OrganUserWebAuthenticateFilter apply(Config config) {
		// The anonymous classes capture config and read its fields on each call. The returned
		// filter therefore sees whatever the object holds at that time.
		return new OrganUserWebAuthenticateFilter(
				new AppResolver() {
					@Override
					public String resolve(ServerWebExchange exchange) {
						return config.app;
					}
				},
				organService) {
			@Override
			public String getAuthenticateUriTemplate(String app, ServerRequest request) {
				// This is null when the route does not set the template.
				return config.authenticateUriTemplate;
			}

			@Override
			public URI getForbiddenUri(String app, ServerRequest request) {
				// The URI is returned exactly as configured, with no expansion against the
				// exchange. It is null if the route omits it.
				return config.getForbiddenUri();
			}
		};
	}

	public static class Config {
		/**
		 * 应用名
		 */
		private String app;

		/**
		 * 认证
		 */
		private String authenticateUriTemplate;

		/**
		 * 被拒绝后的重定向
		 */
		private URI forbiddenUri;

		public String getApp() {
			return app;
		}

		public String getAuthenticateUriTemplate() {
			return authenticateUriTemplate;
		}

		public URI getForbiddenUri() {
			return forbiddenUri;
		}

		public void setApp(String app) {
			this.app = app;
		}

		public void setAuthenticateUriTemplate(String authenticateUriTemplate) {
			this.authenticateUriTemplate = authenticateUriTemplate;
		}

		public void setForbiddenUri(URI forbiddenUri) {
			this.forbiddenUri = forbiddenUri;
		}
	}

}
