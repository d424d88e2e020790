/*
 * Contract for giving the URI a request should go to for authentication.
 */
package org.meltero.hand.http.passport.filter;

import java.net.URI;

import org.springframework.web.reactive.function.server.ServerRequest;

public interface WebAuthentication {

    URI getAuthenticateUri(ServerRequest request);
}
