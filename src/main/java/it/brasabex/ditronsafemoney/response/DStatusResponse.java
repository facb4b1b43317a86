package it.brasabex.ditronsafemoney.response;

import org.json.JSONObject;

/**
 * State of the SafeMoney device.
 */
public class DStatusResponse extends DitronResponse {
    public DStatusResponse(JSONObject obj) {
        super(obj);
    }
}
