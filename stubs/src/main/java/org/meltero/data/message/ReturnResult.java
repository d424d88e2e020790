/*
 * Stand-in for the maker's message library: a service's answer, holding either data or an error.
 */
package org.meltero.data.message;

public class ReturnResult<T> {
    private final T data;
    private final ErrorInfo error;

    private ReturnResult(T data, ErrorInfo error) {
        this.data = data;
        this.error = error;
    }

    public static <T> ReturnResult<T> success(T data) {
        return new ReturnResult<>(data, null);
    }

    public static <T> ReturnResult<T> error(ErrorInfo error) {
        return new ReturnResult<>(null, error);
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isError(String code) {
        return hasError() && error.is(code);
    }

    public ErrorInfo getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    /**
     * The data, or the error raised as an ErrorException.
     */
    public T orElseThrow() {
        if (hasError()) throw error.toException();
        return data;
    }
}
