/*
 * Builds a WeChat user authentication filter from route config alone. The SNS app id and scope go
 * to the filter's constructor, and the URI template is read from the captured config on each call.
 * The SNS client is injected by setter after construction, so the filter returned is already
 * wired. The template callback receives only the request, not an app name.
 */
package org.meltero.hand.http.passport.filter.factory;

import org.meltero.hand.http.passport.filter.WechatUserAuthenticateFilter;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.lang.Nullable;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * 微信用户认证
 *
 */
public class WechatUserAuthenticateGatewayFilterFactory
		extends AbstractGatewayFilterFactory<WechatUserAuthenticateGatewayFilterFactory.Config> {

	private SNSWechatClient wechatClient;

	public WechatUserAuthenticateGatewayFilterFactory(SNSWechatClient wechatClient) {
		super(Config.class);
		this.wechatClient = wechatClient;
	}

	@Override
	public GatewayFilter apply(Config config) {
		// The app id and scope are fixed when the route's filter is built. Changing config
		// afterwards affects only the template.
		WechatUserAuthenticateFilter filter = new WechatUserAuthenticateFilter(
				config.snsAppId, config.scope) {
			@Override
			public String getAuthenticateUriTemplate(ServerRequest request) {
				return config.authenticateUriTemplate;
			}
		};
		filter.setWechatClient(wechatClient);
		return filter;
	}

	/**
	 * Only scope is declared nullable. The other fields have no defaults either, and they stay
	 * null when the route omits them.
	 */
	public static class Config {

		/**
		 * SNS 应用
		 */
		private String snsAppId;

		/**
		 * snsapi_base; snsapi_userinfo
		 */
		@Nullable
		private String scope;

		private String authenticateUriTemplate;

		public String getSnsAppId() {
			return snsAppId;
		}

		@Nullable
		public String getScope() {
			return scope;
		}

		public String getAuthenticateUriTemplate() {
			return authenticateUriTemplate;
		}

		public void setSnsAppId(String snsAppId) {
			this.snsAppId = snsAppId;
		}

		public void setScope(@Nullable String scope) {
			this.scope = scope;
		}

		public void setAuthenticateUriTemplate(String authenticateUriTemplate) {
			this.authenticateUriTemplate = authenticateUriTemplate;
		}
	}

}
