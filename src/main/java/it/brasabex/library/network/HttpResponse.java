package it.brasabex.library.network;

import org.json.JSONObject;

/**
 * The answer of an HttpRequestMaker call: the HTTP code, the body as JSON (JSON calls) or as text
 * (XML calls, and the JSON text for JSON calls), and a message: the body's "message" for JSON,
 * the status text for XML, or the error of a failed call.
 */
public class HttpResponse {

    private int httpCode;
    private JSONObject jsonObject;
    private String response;
    private String message;

    public HttpResponse(int httpCode, JSONObject jsonObject) {
        this.httpCode = httpCode;
        this.jsonObject = jsonObject;
        this.response = jsonObject == null ? null : jsonObject.toString();
        this.message = jsonObject == null ? "" : jsonObject.optString("message", response);
    }

    public HttpResponse(int httpCode, String message) {
        this.httpCode = httpCode;
        this.message = message;
    }

    public HttpResponse(int httpCode, String response, String message) {
        this.httpCode = httpCode;
        this.response = response;
        this.message = message;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
