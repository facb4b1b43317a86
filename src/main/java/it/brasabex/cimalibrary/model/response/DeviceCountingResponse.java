/*
 * Keeps the counting object as received; toString nests it under the class name, e.g.
 * {"DeviceCountingResponse":{...}}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONObject;

/**
 * Dispensable content of the CIMA device.
 */
public class DeviceCountingResponse extends DefaultResponse {
    private final JSONObject data;

    public DeviceCountingResponse(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"DeviceCountingResponse\":" + data + "}";
    }
}
