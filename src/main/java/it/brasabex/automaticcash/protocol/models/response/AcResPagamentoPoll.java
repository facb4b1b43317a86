/*
 * Reads a payment poll reply. The shared keys go through ACBasicResponse, and then this class
 * reads the payment id, the state and the optional details from the same object.
 */
package it.brasabex.automaticcash.protocol.models.response;

import it.brasabex.automaticcash.protocol.models.DettaglioPagamento;

import org.json.JSONException;
import org.json.JSONObject;

public class AcResPagamentoPoll extends ACBasicResponse {

    private final String id;
    private final boolean inCorso;
    private final DettaglioPagamento dettaglioPagamento;

    public AcResPagamentoPoll(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Here "id" is required, and a missing key throws JSONException. The value goes into this
        // class's own field, which getId returns.
        this.id = jsonObject.getString("id");
        // Only a payment_status of exactly 2 gives true, and a missing key throws. Without
        // "payment_details" the details stay null.
        this.inCorso = jsonObject.getInt("payment_status") == 2;
        this.dettaglioPagamento = jsonObject.has("payment_details") ? new DettaglioPagamento(jsonObject.getJSONObject("payment_details")) : null;
    }

    @Override
    public String getId() {
        return id;
    }

    public boolean isInCorso() {
        return inCorso;
    }

    public DettaglioPagamento getDettaglioPagamento() {
        return dettaglioPagamento;
    }
}
