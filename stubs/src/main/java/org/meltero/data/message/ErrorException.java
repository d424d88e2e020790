/*
 * Stand-in for the maker's message library: an ErrorInfo raised as an exception. The HTTP status
 * follows the code, so a gateway answers 401 for UNAUTHENTICATED, 403 for FORBIDDEN and 500 for
 * any other code.
 */
package org.meltero.data.message;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class ErrorException extends ResponseStatusException {

    public ErrorException(ErrorInfo error) {
        super(statusOf(error), error.getCode());
    }

    private static HttpStatus statusOf(ErrorInfo error) {
        if (error.is(StandardErrors.UNAUTHENTICATED.getCode())) return HttpStatus.UNAUTHORIZED;
        if (error.is(StandardErrors.FORBIDDEN.getCode())) return HttpStatus.FORBIDDEN;
        return HttpStatus.INTERNAL_SERVER_ERROR;
    }
}
