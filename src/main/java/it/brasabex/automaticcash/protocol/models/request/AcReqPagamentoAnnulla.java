/*
 * Request for the PAGAMENTO_ANNULLA command: id names the payment and tipo_annullo picks how it is
 * cancelled.
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONObject;

public class AcReqPagamentoAnnulla extends ACBasicRequest {
    /**
     * mantieni il pagamenot dopo l'annullo
     */
    public static final int ANNULLO_E_MANTIENI = 1;
    /**
     * Annulla tutto e ridai indietro i soldi
     */
    public static final int ANNULLO_E_RESTIUISCI = 2;

    /**
     * Expected to be ANNULLO_E_MANTIENI (1) or ANNULLO_E_RESTIUISCI (2). The constructor does not
     * check it, so any int is sent as "tipo_annullamento".
     */
    private final int tipo_annullo;
    private final String id;

    public AcReqPagamentoAnnulla(String opName, String id, int tipo_annullo) {
        super(EComandi.PAGAMENTO_ANNULLA, opName);
        this.tipo_annullo = tipo_annullo;
        this.id = id;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("tipo", tipo.getCommand());
            obj.put("tipo_annullamento", tipo_annullo);
            obj.put("opName", opName);
            obj.put("id", id);
        }catch (Exception e){
            e.printStackTrace();
        }

        return obj.toString();
    }
}
