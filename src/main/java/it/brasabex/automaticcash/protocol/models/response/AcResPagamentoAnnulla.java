/*
 * Parses the reply to a payment cancellation; it adds no fields, so all it carries comes from the
 * base response.
 */
package it.brasabex.automaticcash.protocol.models.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to the cancellation of a payment.
 */
public class AcResPagamentoAnnulla extends ACBasicResponse {

    public AcResPagamentoAnnulla(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public AcResPagamentoAnnulla(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
