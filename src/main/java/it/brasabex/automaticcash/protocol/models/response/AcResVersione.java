package it.brasabex.automaticcash.protocol.models.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version of the drawer software, in the message of the reply.
 */
public class AcResVersione extends ACBasicResponse {

    public AcResVersione(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public AcResVersione(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
