/*
 * Resolves the calling app from the first X-App request header and returns null when that header
 * is absent.
 */
package org.meltero.hand.http.resolver;

import org.springframework.web.server.ServerWebExchange;

public interface AppResolver {

    default String resolve(ServerWebExchange exchange){
        return exchange.getRequest().getHeaders().getFirst("X-App");
    }

}
