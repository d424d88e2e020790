/*
 * Authenticates requests by a social user token kept in the sns-u-token cookie, and builds the
 * authorize URI that the base class redirects to when authentication fails. authenticate decodes
 * the cookie locally, then has the user center verify the raw token with this filter's
 * authentication key. createSNSAuthenticateUri asks the user web client for an official-account
 * authorize URI. Both clients arrive through setters and must be set before either method runs.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Objects;

import org.meltero.data.message.ErrorException;
import org.meltero.data.message.ErrorInfo;
import org.meltero.data.message.ReturnResult;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.WechatUserTokenHelper;
import org.meltero.security.core.SNSType;
import org.meltero.security.core.WechatOffiAccountSNSUserToken;
import org.meltero.security.core.auth.AuthorizationException;
import org.meltero.security.core.auth.UnauthenticatedException;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.meltero.user.client.dto.SNSAuthorizeUriCreateInput;
import org.meltero.user.core.AuthenticationKey;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyInput;
import org.meltero.user.data.dto.AppWechatUserTokenVerifyOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AppWechatUserMediaPlatformAuthenticateFilter
		extends AbstractAppSNSUserAuthenticateFilter<WechatOffiAccountSNSUserToken> {

	private final static Logger log = LoggerFactory.getLogger(AppWechatUserMediaPlatformAuthenticateFilter.class);

	private UserCenterClient userClient;
	private UserWebClient userWebClient;

	public AppWechatUserMediaPlatformAuthenticateFilter(AuthenticationKey authenticationKey) {
		// An anonymous AppResolver with nothing overridden.
		super(new AppResolver() {
		}, authenticationKey);
	}

	@Override
	public Mono<WechatOffiAccountSNSUserToken> authenticate(String app, ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		MultiValueMap<String, HttpCookie> cookieMap = request.getCookies();

		HttpCookie wxUserHttpCookie = cookieMap.getFirst("sns-u-token");

		if (Objects.isNull(wxUserHttpCookie)) {
			return Mono.error(new UnauthenticatedException("WeChatUserToken is missing"));
		}

		String tokenString = wxUserHttpCookie.getValue();

		WechatOffiAccountSNSUserToken userToken;

		// Any decode failure is reported as an invalid token rather than passed on, so a malformed
		// cookie yields an unauthenticated result.
		try {
			userToken = WechatUserTokenHelper.decode(tokenString);
		} catch (Exception e) {
			return Mono.error(new UnauthenticatedException("WeChatUserToken is invalid"));
		}

		AppWechatUserTokenVerifyInput input = new AppWechatUserTokenVerifyInput();
		input.setKey(authenticationKey);
		input.setToken(tokenString);

		// The verify call runs when authenticate is invoked, before the Mono is returned; its
		// output is never read, only whether it carries an error.
		ReturnResult<AppWechatUserTokenVerifyOutput> result = userClient.verifyWechatUserToken(app, input);
		if (result.hasError()) {
			ErrorInfo errorInfo = result.getError();
			// Only this error code means the token itself was rejected; any other error becomes an
			// authorization failure instead.
			if (errorInfo.is("USR_ERR_WECHAT_USER_TOKEN_INVALID")) {
				return Mono.error(new UnauthenticatedException("WechatUserToken verify error"));
			}
			return Mono.error(new AuthorizationException("WechatUserToken verify exception"));
		}

		// The token returned is the locally decoded one, not data from the verify result.
		return Mono.just(userToken);
	}

	@Override
	public URI createSNSAuthenticateUri(String app, String callback) {

		SNSAuthorizeUriCreateInput createInput = new SNSAuthorizeUriCreateInput();
		createInput.setKey(authenticationKey);
		createInput.setType(SNSType.WECHAT_OFFIACCOUNT);
		createInput.setRedirectUri(callback);

		// The callback becomes the redirect URI the social network returns to after authorizing.
		ReturnResult<String> createAuthorizeUrl = userWebClient.authorizeUri(app, createInput);

		if (createAuthorizeUrl.hasError()) {
			// Only the error code is carried over into the thrown exception; the rest of the error
			// info is dropped.
			throw new ErrorException(new ErrorInfo(createAuthorizeUrl.getError().getCode()));
		}
		
		return URI.create(createAuthorizeUrl.getData());
	}

	public void setUserClient(UserCenterClient userClient) {
		this.userClient = userClient;
	}

	public void setUserWebClient(UserWebClient userWebClient) {
		this.userWebClient = userWebClient;
	}

}
