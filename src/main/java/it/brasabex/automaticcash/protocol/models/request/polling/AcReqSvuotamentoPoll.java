/*
 * Builds the poll request for the SVUOTAMENTO_PO command. It has no id and passes an empty
 * operation name, so the JSON text holds only the "tipo" key.
 */
package it.brasabex.automaticcash.protocol.models.request.polling;

import it.brasabex.automaticcash.protocol.EComandi;
import it.brasabex.automaticcash.protocol.models.request.ACBasicRequest;

import org.json.JSONObject;

public class AcReqSvuotamentoPoll extends ACBasicRequest {

    public AcReqSvuotamentoPoll() {
        super(EComandi.SVUOTAMENTO_PO, "");
    }

    @Override
    public String toString() {
        final JSONObject pay_request = new JSONObject();

        try {
            pay_request.put("tipo", tipo.getCommand());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pay_request.toString();
    }
}
