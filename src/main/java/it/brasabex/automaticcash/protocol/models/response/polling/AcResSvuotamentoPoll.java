/*
 * Parses an emptying poll reply into a flag fixed at construction.
 */
package it.brasabex.automaticcash.protocol.models.response.polling;

import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Poll of an emptying: in progress while emptyOn is 1.
 */
public class AcResSvuotamentoPoll extends ACBasicResponse {
    private final boolean inCorso;

    public AcResSvuotamentoPoll(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public AcResSvuotamentoPoll(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // optInt yields 0 for a missing or non-numeric emptyOn, so such a reply, like any value
        // other than 1, reads as not in progress.
        this.inCorso = jsonObject.optInt("emptyOn") == 1;
    }

    public boolean isInCorso() {
        return inCorso;
    }
}
