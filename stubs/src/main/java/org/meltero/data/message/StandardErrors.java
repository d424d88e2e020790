/*
 * Stand-in for the maker's message library: the errors every service shares.
 */
package org.meltero.data.message;

public final class StandardErrors {
    public static final ErrorInfo UNAUTHENTICATED = new ErrorInfo("UNAUTHENTICATED");
    public static final ErrorInfo FORBIDDEN = new ErrorInfo("FORBIDDEN");

    private StandardErrors() {}
}
