/*
 * Turns an unauthenticated request into either a redirect to a sign-in URI or an unauthenticated
 * error, for filters that sign users in through a social network. Subclasses supply the URI
 * template and build the network's authorize URI. getAuthenticateUri expands the template with the
 * exchange and the authentication key, then follows a callback or redirect prefix to the final
 * URI. handleUnauthenticated chooses between redirect and error by whether the request accepts
 * HTML.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;
import java.util.Map;
import java.util.regex.Pattern;

import org.meltero.data.message.StandardErrors;
import org.meltero.hand.http.predicate.GatewayRequestPredicates;
import org.meltero.hand.http.resolver.AppResolver;
import org.meltero.hand.http.support.BeastWebExchangeUtils;
import org.meltero.user.core.AuthenticationKey;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class AbstractAppSNSUserAuthenticateFilter<T> extends AbstractAppAuthenticateFilter<T> {

	/**
	 * Matches text that begins with a URI scheme (a letter, then letters, digits, plus, dot or
	 * hyphen) followed by a colon.
	 */
	private final static String SCHEME_REGEX = "[a-zA-Z]([a-zA-Z]|\\d|\\+|\\.|-)*:.*";
	final static Pattern schemePattern = Pattern.compile(SCHEME_REGEX);
	
	/**
	 * True when the URI is opaque and its scheme-specific part starts with a second scheme; for
	 * example, a URI with scheme callback whose remainder starts with https: passes, since an
	 * opaque URI has no host and no path.
	 */
	static boolean hasAnotherScheme(URI uri) {
		return schemePattern.matcher(uri.getSchemeSpecificPart()).matches()
			&& uri.getHost() == null && uri.getRawPath() == null;
	}
	
	public abstract String getAuthenticateUriTemplate(String app, ServerRequest request);
	
	public abstract URI createSNSAuthenticateUri(String app, String callback);
	
	protected AuthenticationKey authenticationKey;
	
	protected AbstractAppSNSUserAuthenticateFilter(AppResolver appResolver, AuthenticationKey authenticationKey) {
		super(appResolver);
		this.authenticationKey = authenticationKey;
	}

	public URI getAuthenticateUri(String app, ServerRequest request) {
		ServerWebExchange exchange = request.exchange();
		
		URI authenticateUri = BeastWebExchangeUtils.expand(getAuthenticateUriTemplate(app, request),
				exchange, Map.of("key", authenticationKey.toString()));
		
		// With callback, the remainder becomes the redirect target passed to the subclass's
		// authorize URI; with redirect, the remainder is used as it stands; any other outer scheme
		// leaves the URI unchanged.
		if (BeastWebExchangeUtils.hasAnotherScheme(authenticateUri)) {
			String scheme = authenticateUri.getScheme();
			if ("callback".equals(scheme)) {
				String redirect = authenticateUri.getSchemeSpecificPart();
				authenticateUri = createSNSAuthenticateUri(app, redirect);
			} else if ("redirect".equals(scheme)) {
				authenticateUri = URI.create(authenticateUri.getSchemeSpecificPart());
			}
		}
		
		// Only a URI with a host is accepted, so a template that expands to a relative or
		// still-opaque URI fails here.
		if (authenticateUri.getHost() == null) {
			throw new IllegalStateException("Invalid Uri: " + authenticateUri.toString());
		}
		
		return authenticateUri;
	}

	@Override
	public Mono<Void> handleUnauthenticated(String app, ServerWebExchange exchange,
			InsufficientAuthenticationException exception) {
		// Routes are tried in order: HTML requests get a 307 redirect to the sign-in URI, and
		// every other request gets the unauthenticated error.
		return handle(exchange, RouterFunctions.route(GatewayRequestPredicates.acceptTextHtml(),
				request -> ServerResponse.temporaryRedirect(getAuthenticateUri(app, request)).build())
				.andRoute(RequestPredicates.all(),
						request -> Mono.error(StandardErrors.UNAUTHENTICATED.toException())));
	}

}
