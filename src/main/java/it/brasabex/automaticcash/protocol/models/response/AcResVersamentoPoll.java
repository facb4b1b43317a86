/*
 * Reads a refill poll reply: the shared keys through ACBasicResponse, plus a running flag and the
 * amount refilled, which getAmountVersato scales down by 100.
 */
package it.brasabex.automaticcash.protocol.models.response;

import it.brasabex.automaticcash.protocol.Precision;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AcResVersamentoPoll extends ACBasicResponse {

    private final boolean inCorso;
    private final long amountVersato;

    public AcResVersamentoPoll(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Both refillOn and amountRefill are required, and either one missing throws
        // JSONException. Only a refillOn of 1 counts as running.
        this.inCorso = jsonObject.getInt("refillOn") == 1;
        this.amountVersato = jsonObject.getLong("amountRefill");
    }

    public boolean isInCorso() {
        return inCorso;
    }

    public double getAmountVersato() {
        return Precision.round(amountVersato / 100.0, 2, BigDecimal.ROUND_HALF_UP);
    }
}
