package it.brasabex.automaticcash.protocol.models.response.polling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The poll reply of a withdrawal, read from the reply text of the drawer.
 */
public class AcResPrelievoPoll extends it.brasabex.automaticcash.protocol.models.response.AcResPrelievoPoll {

    public AcResPrelievoPoll(String json) throws JSONException {
        super(new JSONObject(json));
    }
}
