package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

/**
 * Richiesta per la cancellazione dello stacker lato software
 */
public class AcReqCancellaStacker extends ACBasicRequest {

    /**
     * Svuota tutte le cassa
     */
    public static final int ENTRAMBI = 2;
    /**
     * Cassa monete
     */
    public static final int CASSA_MONETE = 0;
    /**
     * Cassa Banconote
     */
    public static final int CASSA_BANCONOTE = 1;

    private final int periferica;
    public AcReqCancellaStacker(String opName, int periferica) {
        super(EComandi.CANCELLA_CONTENUTO_STACKER, opName);
        this.periferica = periferica;
    }

    /**
     * Serialises the request as JSON. On an exception the trace is printed and the keys set so far
     * are still returned.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("opName", opName);
            // "peripheral" uses CASSA_MONETE, CASSA_BANCONOTE or ENTRAMBI.
            obj.put("peripheral", periferica);
        }catch (Exception e){
            e.printStackTrace();
        }

        return obj.toString();
    }
}
