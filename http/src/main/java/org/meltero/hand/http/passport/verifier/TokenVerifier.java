/*
 * Contract that checks a raw token string and yields its parsed form through a Mono.
 */
package org.meltero.hand.http.passport.verifier;

import reactor.core.publisher.Mono;

public interface TokenVerifier<T> {

    Mono<T> verify(String token);

}
