/*
 * Reads a refill poll reply from raw text or from a parsed object. The shared keys go through
 * ACBasicResponse, then the running flag and the refilled amount are read, each with a default
 * when its key is absent.
 */
package it.brasabex.automaticcash.protocol.models.response.polling;

import it.brasabex.automaticcash.protocol.Precision;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AcResVersamentoPoll extends ACBasicResponse {

    private final boolean inCorso;
    private final long amountVersato;

    /**
     * Reads the reply text of the device.
     */
    public AcResVersamentoPoll(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public AcResVersamentoPoll(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // A missing refillOn gives false; only the value 1 gives true.
        this.inCorso = jsonObject.has("refillOn") ? jsonObject.getInt("refillOn") == 1 : false;

        // A missing amountRefill gives 0. getAmountVersato divides the stored value by 100, so
        // 2500 gives 25.0.
        this.amountVersato = jsonObject.has("amountRefill") ? jsonObject.getLong("amountRefill") : 0L;
    }

    public boolean isInCorso() {
        return inCorso;
    }

    public double getAmountVersato() {
        return Precision.round(amountVersato / 100.0, 2, BigDecimal.ROUND_HALF_UP);
    }
}
