/*
 * Reads the reply that starts a withdrawal, adding an amount to the shared reply keys. The amount
 * is stored as a whole number and returned divided by 100.
 */
package it.brasabex.automaticcash.protocol.models.response;

import it.brasabex.automaticcash.protocol.Precision;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class AcResPrelievoStart extends ACBasicResponse {

    private final long importo;

    /**
     * Reads the reply text of the device.
     */
    public AcResPrelievoStart(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public AcResPrelievoStart(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        this.importo = jsonObject.has("importo") ? jsonObject.getLong("importo") : 0L;
    }

    public double getImporto() {
        // For example, a stored importo of 1250 gives 12.5, which goes to Precision.round with
        // scale 2 and ROUND_HALF_UP. A missing key gives 0.
        return Precision.round(importo / 100.0, 2, BigDecimal.ROUND_HALF_UP);
    }
}
