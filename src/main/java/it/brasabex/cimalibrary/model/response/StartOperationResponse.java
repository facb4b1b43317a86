/*
 * Keeps the start reply object as received; toString nests it under the class name, e.g.
 * {"StartOperationResponse":{...}}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONObject;

/**
 * Reply to the start of an operation.
 */
public class StartOperationResponse extends DefaultResponse {
    private final JSONObject data;

    public StartOperationResponse(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"StartOperationResponse\":" + data + "}";
    }
}
