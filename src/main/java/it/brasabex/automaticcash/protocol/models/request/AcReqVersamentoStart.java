/*
 * Request for the VERSAMENTO command, whose acceptAll flag controls which notes are accepted.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqVersamentoStart extends ACBasicRequest {
    public static final int TUTTE_LE_BANCONOTE = 1;
    public static final int SOLO_BANCONOTE_UTILIZZABILI = 0;
    private final int acceptAll;

    /**
     * Sets acceptAll to 1, the same value as TUTTE_LE_BANCONOTE.
     */
    public AcReqVersamentoStart(String opName) {
        super(EComandi.VERSAMENTO, opName);
        this.acceptAll = 1;
    }

    /**
     * Pass TUTTE_LE_BANCONOTE (1) or SOLO_BANCONOTE_UTILIZZABILI (0). Any other int is sent
     * unchanged.
     */
    public AcReqVersamentoStart(String opName, int acceptAll) {
        super(EComandi.VERSAMENTO, opName);
        this.acceptAll = acceptAll;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("acceptAll", acceptAll);
            obj.put("opName", opName);
        }catch (Exception e){
            e.printStackTrace();
        }

        return obj.toString();
    }
}
