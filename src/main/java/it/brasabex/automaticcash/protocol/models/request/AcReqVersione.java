/*
 * Builds the JSON request for the VERSIONE_MACCHINA command, which carries only the command code
 * and the operation name given by the caller.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqVersione extends ACBasicRequest {

    public AcReqVersione(String opName) {
        super(EComandi.VERSIONE_MACCHINA, opName);
    }

    @Override
    public String toString() {
        final JSONObject pay_request = new JSONObject();

        // Errors are only printed, so toString still returns the keys put before the failure.
        try {
            pay_request.put("tipo", tipo.getCommand());
            pay_request.put("opName", opName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pay_request.toString();
    }
}
