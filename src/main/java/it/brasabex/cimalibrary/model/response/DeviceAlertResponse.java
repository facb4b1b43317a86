/*
 * Keeps the alert array as received; toString nests it under the class name, e.g.
 * {"DeviceAlertResponse":[...]}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONArray;

/**
 * Alerts the CIMA device reports.
 */
public class DeviceAlertResponse extends DefaultResponse {
    private final JSONArray data;

    public DeviceAlertResponse(JSONArray data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"DeviceAlertResponse\":" + data + "}";
    }
}
