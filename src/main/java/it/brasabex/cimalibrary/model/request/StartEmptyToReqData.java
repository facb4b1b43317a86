/*
 * Wraps the given JSON object and returns it unchanged from toString, which CimaClient uses as the
 * request body.
 */
package it.brasabex.cimalibrary.model.request;

import org.json.JSONObject;

/**
 * Body of an empty-to start.
 */
public class StartEmptyToReqData {
    private final JSONObject data;

    public StartEmptyToReqData(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
