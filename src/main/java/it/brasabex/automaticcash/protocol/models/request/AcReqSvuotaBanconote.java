/*
 * Request for the SVUOTAMENTO_RICICLATORE command, which chooses between emptying the whole
 * recycler and emptying part of it.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqSvuotaBanconote extends ACBasicRequest {
    /**
     * Svuota tutto il contenuto del ricilatore
     */
    public static final int TOTALE = 0;
    /**
     * Svuota una parte del rilcilatore
     */
    public static final int PARZIALE = 1;

    /**
     * Either TOTALE (0) or PARZIALE (1), sent as "full". A complete empty therefore goes out as
     * full=0 and a partial one as full=1.
     */
    private final int full;


    public AcReqSvuotaBanconote(String opName, int full) {
        super(EComandi.SVUOTAMENTO_RICICLATORE, opName);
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
