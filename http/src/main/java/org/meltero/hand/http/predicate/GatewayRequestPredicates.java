/*
 * Supplies a request predicate that tells whether the client's Accept header admits HTML.
 */
package org.meltero.hand.http.predicate;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.reactive.function.server.RequestPredicate;
import org.springframework.web.reactive.function.server.ServerRequest;

public class GatewayRequestPredicates {

    public static RequestPredicate acceptTextHtml() {
        return new AcceptTextHtmlRequestPredicate();
    }

    private static class AcceptTextHtmlRequestPredicate implements RequestPredicate {

        public AcceptTextHtmlRequestPredicate() {}

        @Override
        public boolean test(ServerRequest request) {
            try {
                // The headers are copied into a mutable list because wildcard entries are removed
                // below.
                List<MediaType> acceptedMediaTypes = Lists.newArrayList(request.headers().accept());

                if (acceptedMediaTypes.size() == 1 && acceptedMediaTypes.stream().allMatch(MediaType.ALL::equalsTypeAndSubtype)) {
                    return true;
                }

                acceptedMediaTypes.removeIf(MediaType.ALL::equalsTypeAndSubtype);
                MimeTypeUtils.sortBySpecificity(acceptedMediaTypes);

                return acceptedMediaTypes.stream().anyMatch(MediaType.TEXT_HTML::isCompatibleWith);
            } catch (InvalidMediaTypeException ex) {
                return false;
            }
        }
    }

}
