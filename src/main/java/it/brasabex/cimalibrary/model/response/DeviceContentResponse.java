/*
 * Keeps the content object as received; toString nests it under the class name, e.g.
 * {"DeviceContentResponse":{...}}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONObject;

/**
 * Content the CIMA device holds.
 */
public class DeviceContentResponse extends DefaultResponse {
    private final JSONObject data;

    public DeviceContentResponse(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"DeviceContentResponse\":" + data + "}";
    }
}
