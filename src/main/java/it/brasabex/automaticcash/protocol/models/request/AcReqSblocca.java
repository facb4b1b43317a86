/*
 * Request for the APERTURA command, in which porta names the door to open.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqSblocca extends ACBasicRequest {

    /**
     * Porta principale
     */
    public static final int PORTA_PRINCIPALE = 1;
    /**
     * Porta di modulo aggiuntivo
     */
    public static final int PORTA_MODULO_AGGIUNTIVO = 2;

    /**
     * Expected to be PORTA_PRINCIPALE (1) or PORTA_MODULO_AGGIUNTIVO (2). It is not checked and is
     * sent as "port".
     */
    private final int porta;

    public AcReqSblocca(String opName, int porta) {
        super(EComandi.APERTURA, opName);
        this.porta = porta;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("opName", opName);
            obj.put("port", porta);
            // Every request sends wait_timeout as 0, and no constructor argument changes it.
            obj.put("wait_timeout", 0);
        }catch (Exception e){
            e.printStackTrace();;
        }
        return obj.toString();
    }
}
