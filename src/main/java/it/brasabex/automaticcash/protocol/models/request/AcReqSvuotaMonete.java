/*
 * Request for the SVUOTAMENTO_HOPPER command, the coin counterpart of the note-emptying request.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqSvuotaMonete extends ACBasicRequest {
    /**
     * Svuota tutto il contenuto dell'hopper
     */
    public static final int TOTALE = 0;
    /**
     * Partial emptying of the hopper, sent as full=1; TOTALE (0) empties all of it. Other ints are
     * sent unchecked.
     */
    public static final int PARZIALE = 1;

    private final int full;

    public AcReqSvuotaMonete(String opName, int full) {
        super(EComandi.SVUOTAMENTO_HOPPER, opName);
        this.full = full;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("opName", opName);
            obj.put("full", full);
        }catch (Exception e){
            e.printStackTrace();
        }

        return obj.toString();
    }
}
