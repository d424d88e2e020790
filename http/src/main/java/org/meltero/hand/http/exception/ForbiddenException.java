/*
 * Unchecked exception the authenticate filters catch and pass to handleForbidden.
 */
package org.meltero.hand.http.exception;

public class ForbiddenException extends RuntimeException {
}
