package it.brasabex.automaticcash.protocol.models.response.polling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The poll reply of a payment, read from the reply text of the drawer.
 */
public class AcResPagamentoPoll extends it.brasabex.automaticcash.protocol.models.response.AcResPagamentoPoll {

    public AcResPagamentoPoll(String json) throws JSONException {
        super(new JSONObject(json));
    }
}
