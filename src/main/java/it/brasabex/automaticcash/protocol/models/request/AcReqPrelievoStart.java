/*
 * Request for the PRELIEVO command, which sends an amount in cents and the taglio string
 * unchanged.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;
import it.brasabex.automaticcash.protocol.Precision;

import java.math.BigDecimal;

import org.json.JSONObject;

public class AcReqPrelievoStart extends ACBasicRequest {
    private final long importo;
    private final String taglio;

    public AcReqPrelievoStart(String opName, double importo, String taglio) {
        super(EComandi.PRELIEVO, opName);
        // Uses the same cents conversion as the payment request: multiply by 100, then round
        // half-up to a whole number, so 7.5 becomes 750.
        this.importo = (long) Precision.round(importo*100, 0, BigDecimal.ROUND_HALF_UP);
        this.taglio = taglio;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("importo", importo);
            obj.put("opName", opName);
            // With org.json, a null taglio removes the key rather than writing null.
            obj.put("taglio", taglio);
        }catch (Exception e){
            e.printStackTrace();
        }

        return obj.toString();
    }
}
