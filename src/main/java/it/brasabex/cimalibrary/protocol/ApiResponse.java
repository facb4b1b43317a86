package it.brasabex.cimalibrary.protocol;

/**
 * Result of a call: http status code and the parsed reply.
 */
public class ApiResponse<T> {
    private final int statusCode;
    private final T data;

    public ApiResponse(int statusCode, T data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "{\"statusCode\":" + statusCode + ",\"data\":" + data + "}";
    }
}
