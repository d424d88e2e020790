/*
 * Helpers for gateway exchanges that provide namespaced attribute keys, a check for URIs wrapping
 * another scheme, and expansion of SpEL templates into URIs. expand builds a uri variable from the
 * request, adjusted by forwarded headers, then adds caller variables. It then evaluates the
 * template, whose expressions sit between #!{ and }.
 */
package org.meltero.hand.http.support;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.expression.Expression;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriBuilder;

public class BeastWebExchangeUtils {

    private static final String SCHEME_REGEX = "[a-zA-Z]([a-zA-Z]|\\d|\\+|\\.|-)*:.*";
    private static final Pattern SCHEME_PATTERN = Pattern.compile(SCHEME_REGEX);

    public static final String GATEWAY_SHUNT_ATTRIBUTE = qualify("shunt");
    public static final String CODE_ATTRIBUTE = qualify("code");
    public static final String PRESERVE_PROTOCOL_ATTRIBUTE = qualify("preserveProtocol");

    /**
     * Prefixing with the class name keeps these exchange attribute keys from colliding with other
     * attributes.
     */
    private static String qualify(String attr) {
        return BeastWebExchangeUtils.class.getName() + "." + attr;
    }

    public static boolean hasAnotherScheme(URI uri) {
        return SCHEME_PATTERN.matcher(uri.getSchemeSpecificPart()).matches() && uri.getHost() == null
                && uri.getRawPath() == null;
    }

    public static URI expand(String template, ServerWebExchange exchange) {
        return expand(template, exchange, Collections.emptyMap());
    }

    public static URI expand(String template, ServerWebExchange exchange, Map<String, Object> extra) {
        SpelExpressionParser parser = new SpelExpressionParser();
        TemplateParserContext context = new TemplateParserContext("#!{", "}");
        StandardEvaluationContext standardEvaluationContext = new StandardEvaluationContext();
        // With a null exchange no uri variable is set, so the template can only use the extra
        // variables.
        if (exchange != null) {
            HttpHeaders headers = exchange.getRequest().getHeaders();
            // The request URI is rebuilt so that the template sees the externally visible scheme
            // and host.
            ServerRequest request = ServerRequest.create(exchange, Collections.emptyList());
            UriBuilder uriBuilder = request.uriBuilder();
            if (headers.containsKey("X-Forwarded-Proto")) {
                uriBuilder = uriBuilder.scheme(headers.getFirst("X-Forwarded-Proto"));
            }
            if (headers.containsKey("X-Forwarded-Host")) {
                // drop the original port before taking the forwarded host
                uriBuilder = uriBuilder.port(null).host(headers.getFirst("X-Forwarded-Host"));
            }

            standardEvaluationContext.setVariable("uri", uriBuilder.build());
        }

        // Extra variables are set after uri, so an entry keyed "uri" replaces the request-derived
        // one.
        standardEvaluationContext.setVariables(extra);

        // For example, "#!{#uri}" evaluates to the rebuilt request URI as text, while plain text
        // outside the delimiters is copied literally.
        Expression expression = parser.parseExpression(template, context);
        String value = expression.getValue(standardEvaluationContext, String.class);
        // A template that evaluates to null is rejected instead of being turned into a URI.
        if (value == null) {
            throw new IllegalStateException("authenticate invalided :" + template);
        }

        return URI.create(value);
    }


}
