/*
 * Contract for turning a web exchange into a deferred authentication result of type T.
 */
package org.meltero.hand.http.passport.handler;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public interface AuthenticateHandler<T> {

    Mono<T> authenticate(ServerWebExchange exchange);

}
