/*
 * Pairs the parsed api version with the device modules.
 */
package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.model.ApiVersionInfo;
import it.brasabex.cimalibrary.model.DeviceInfo;

/**
 * Device information: api version and device modules.
 */
public class DeviceInfoResponse extends DefaultResponse {
    private final ApiVersionInfo api;
    private final DeviceInfo device;

    public DeviceInfoResponse(ApiVersionInfo api, DeviceInfo device) {
        this.api = api;
        this.device = device;
    }

    /**
     * Gives callers access to the bag types of the banknote and coin modules.
     */
    public DeviceInfo getDevice() {
        return device;
    }

    @Override
    public String toString() {
        // The text shows only the api, written as a quoted string.
        return "{\"DeviceInfoResponse\":{\"api\":\"" + api + "\"}}";
    }
}
