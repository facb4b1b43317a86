/*
 * Builds the poll request for a payment. toString puts the PAGAMENTO_PO command code, the id being
 * polled and the operation name into one JSON object and returns its text.
 */
package it.brasabex.automaticcash.protocol.models.request.polling;

import it.brasabex.automaticcash.protocol.EComandi;
import it.brasabex.automaticcash.protocol.models.request.ACBasicRequest;

import org.json.JSONObject;

public class AcReqPagamentoPoll extends ACBasicRequest {

    private final String id;

    public AcReqPagamentoPoll(String opName, String id) {
        super(EComandi.PAGAMENTO_PO, opName);
        this.id = id;
    }

    @Override
    public String toString() {
        final JSONObject pay_request = new JSONObject();

        // A failure here is printed, not thrown, and the returned text then holds only the keys
        // put before it.
        try {
            pay_request.put("tipo", tipo.getCommand());
            pay_request.put("id", id);
            pay_request.put("opName", opName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pay_request.toString();
    }
}
