package it.brasabex.cimalibrary.model;

import org.json.JSONObject;

/**
 * Minimum kit that a transfer-all-but-kit leaves in the device, sent as it is read.
 */
public class MinimumKitConfiguration {
    private final JSONObject data;

    public MinimumKitConfiguration(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
