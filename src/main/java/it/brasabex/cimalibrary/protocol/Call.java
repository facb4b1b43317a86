package it.brasabex.cimalibrary.protocol;

/**
 * A request ready to be sent: url with its query, method and JSON body (null for none).
 */
public class Call {
    private final String url;
    private final String method;
    private final String body;

    public Call(String url, String method, String body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }
}
