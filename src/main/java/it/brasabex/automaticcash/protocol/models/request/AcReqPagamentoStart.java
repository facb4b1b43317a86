/*
 * Request for the PAGAMENTO command, with the amount converted to cents. Every instance sends
 * refundable as 1 and credit_card as 0.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;
import it.brasabex.automaticcash.protocol.Precision;

import java.math.BigDecimal;

import org.json.JSONObject;

public class AcReqPagamentoStart extends ACBasicRequest {
    private final long importo;
    private final boolean refundable;
    private final boolean credit_card;

    public AcReqPagamentoStart(String opName, double importo) {
        super(EComandi.PAGAMENTO, opName);
        // Multiplies by 100 and rounds half-up to zero decimals before the cast, so fractional
        // cents are not simply truncated. Example: 12.5 becomes 1250.
        this.importo = (long) Precision.round(importo*100, 0, BigDecimal.ROUND_HALF_UP);
        refundable = true;
        credit_card = false;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("importo", importo);
            obj.put("opName", opName);
            // Booleans are sent as the integers 1 and 0, not as JSON true and false.
            obj.put("refundable", refundable ? 1 : 0);
            obj.put("credit_card", credit_card ? 1 : 0);
        }catch (Exception e){
            e.printStackTrace();
        }

        return obj.toString();
    }
}
