/*
 * Keeps the kit configuration object as received; toString nests it under the class name, e.g.
 * {"MiniumKitConfigurationResponse":{...}}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONObject;

/**
 * Minimum kit configuration of the CIMA device.
 */
public class MiniumKitConfigurationResponse extends DefaultResponse {
    private final JSONObject data;

    public MiniumKitConfigurationResponse(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"MiniumKitConfigurationResponse\":" + data + "}";
    }
}
