/*
 * Request for the LOGOUT command, whose JSON carries only "tipo" and "opName".
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqLogOut extends ACBasicRequest {
    public AcReqLogOut(String opName) {
        super(EComandi.LOGOUT, opName);
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("opName", opName);
        }catch (Exception e){
            e.printStackTrace();
        }
        return obj.toString();
    }
}
