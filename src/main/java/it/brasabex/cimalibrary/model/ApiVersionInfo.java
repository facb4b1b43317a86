package it.brasabex.cimalibrary.model;

import org.json.JSONObject;

/**
 * Version of the CIMA device api, the "api" object of the device info.
 */
public class ApiVersionInfo {
    private final String version;

    public ApiVersionInfo(JSONObject obj) {
        this.version = obj.optString("version");
    }

    @Override
    public String toString() {
        return version;
    }
}
