/*
 * Lets filters answer a request outside normal dispatch. handle wraps the exchange as a
 * ServerRequest, picks a handler with a RouterFunction and writes the resulting ServerResponse
 * straight to the exchange. The reader and writer lists stay empty until the setters are called.
 */
package org.meltero.hand.http.passport.filter;

import java.util.Collections;
import java.util.List;

import org.springframework.http.codec.HttpMessageReader;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public abstract class ReturnHandler {
    protected List<HttpMessageReader<?>> messageReaders = Collections.emptyList();

    protected List<HttpMessageWriter<?>> messageWriters = Collections.emptyList();

    public void setMessageReaders(List<HttpMessageReader<?>> messageReaders) {
        this.messageReaders = messageReaders;
    }

    public void setMessageWriters(List<HttpMessageWriter<?>> messageWriters) {
        this.messageWriters = messageWriters;
    }

    /**
     * Gives writeTo the configured writers and an empty list of view resolvers.
     */
    protected class ResponseContext implements ServerResponse.Context {

        public List<HttpMessageWriter<?>> messageWriters() {
            return ReturnHandler.this.messageWriters;
        }

        public List<ViewResolver> viewResolvers() {
            return Collections.emptyList();
        }

    }

    protected Mono<? extends Void> write(ServerWebExchange exchange, ServerResponse response) {
        return response.writeTo(exchange, new ResponseContext());
    }

    protected Mono<Void> handle(ServerWebExchange exchange, RouterFunction<ServerResponse> function) {
        ServerRequest request = ServerRequest.create(exchange, this.messageReaders);
        // If no route matches, route yields an empty Mono and nothing is written; the returned
        // Mono then simply completes.
        return function.route(request)
                .flatMap(handler -> handler.handle(request))
                .flatMap(response -> write(exchange, response));
    }
}
