/*
 * Request that carries a shutdown or restart choice and is sent under the RELOAD command.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqStopMachine extends ACBasicRequest {
    /**
     * Spegnimento macchina
     */
    public static final int SPEGNIMENTO = 0;
    /**
     * Riavvio macchina
     */
    public static final int RESTART = 1;

    /**
     * Either SPEGNIMENTO (0) or RESTART (1). It is written to the "restart" key, so 0 means shut
     * down and 1 means restart. Other ints pass through unchecked.
     */
    private final int operation;

    public AcReqStopMachine(String opName, int operation) {
        super(EComandi.RELOAD, opName);
        this.operation = operation;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("opName", opName);
            obj.put("restart", operation);
        }catch (Exception e){
            e.printStackTrace();
        }
        return obj.toString();
    }
}
