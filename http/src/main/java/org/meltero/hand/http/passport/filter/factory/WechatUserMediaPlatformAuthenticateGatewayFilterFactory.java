/*
 * Builds one gateway filter per route configuration. Each apply call creates an anonymous
 * WechatUserMediaPlatformAuthenticateFilter for the configured snsAppId, whose URI template comes
 * from the config. Each filter is handed the single SNSWechatClient the factory was built with.
 * Config holds those two route settings.
 */
package org.meltero.hand.http.passport.filter.factory;

import org.meltero.hand.http.passport.filter.WechatUserMediaPlatformAuthenticateFilter;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.web.reactive.function.server.ServerRequest;

public class WechatUserMediaPlatformAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<WechatUserMediaPlatformAuthenticateGatewayFilterFactory.Config> {

	private SNSWechatClient wechatClient;

	public WechatUserMediaPlatformAuthenticateGatewayFilterFactory(SNSWechatClient wechatClient) {
		super(Config.class);
		this.wechatClient = wechatClient;
	}

	@Override
	public GatewayFilter apply(Config config) {
		WechatUserMediaPlatformAuthenticateFilter filter = new WechatUserMediaPlatformAuthenticateFilter(
				config.snsAppId) {
			@Override
			public String getAuthenticateUriTemplate(ServerRequest request) {
				// The config is read on every call, so the template is whatever the Config holds
				// when the request arrives.
				return config.authenticateUriTemplate;
			}
		};
		filter.setWechatClient(wechatClient);
		return filter;
	}

	/**
	 * Route settings filled in through the setters; nothing here checks that either one is set
	 * before apply uses them.
	 */
	public static class Config {

		private String snsAppId;
		private String authenticateUriTemplate;

		public String getSnsAppId() {
			return snsAppId;
		}

		public String getAuthenticateUriTemplate() {
			return authenticateUriTemplate;
		}

		public void setSnsAppId(final String snsAppId) {
			this.snsAppId = snsAppId;
		}

		public void setAuthenticateUriTemplate(final String authenticateUriTemplate) {
			this.authenticateUriTemplate = authenticateUriTemplate;
		}

	}
}
