/*
 * Stand-in for the maker's message library: an error answered by a service, named by its code.
 */
package org.meltero.data.message;

public class ErrorInfo {
    private final String code;

    public ErrorInfo(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean is(String code) {
        return this.code.equals(code);
    }

    public ErrorException toException() {
        return new ErrorException(this);
    }

    @Override
    public String toString() {
        return code;
    }
}
