package it.brasabex.mobipos.epayments.satispay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Corpi delle richieste Satispay al web service del punto cassa (create, get, update, all):
 * ognuno porta il codice di autorizzazione (il db del cliente) e il punto vendita.
 */
public class SatisPayController {

    public enum PaymentAction {
        ACCEPT, CANCEL, CANCEL_OR_REFUND
    }

    private static JSONObject body(String dbName, int idPuntoVendita) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("authCode", dbName);
        body.put("idPuntoVendita", idPuntoVendita);
        return body;
    }

    /**
     * Nuovo pagamento in euro, inviato in centesimi: 12.5 diventa 1250.
     */
    public static JSONObject bodyCreatePayment(String dbName, int idPuntoVendita, double totaleEuro) throws JSONException {
        return body(dbName, idPuntoVendita).put("amount_unit", Math.round(totaleEuro * 100)).put("currency", "EUR");
    }

    public static JSONObject bodyRequestPayment(String dbName, int idPuntoVendita, String id) throws JSONException {
        return body(dbName, idPuntoVendita).put("id", id);
    }

    public static JSONObject bodyRequestUpdatePayment(String dbName, int idPuntoVendita, String id, PaymentAction action) throws JSONException {
        return bodyRequestPayment(dbName, idPuntoVendita, id).put("action", action.name());
    }

    /**
     * Una pagina di pagamenti nello stato dato, dopo l'ultimo id già caricato (vuoto: dall'inizio).
     */
    public static JSONObject bodyRequestList(String dbName, int idPuntoVendita, int limit, String lastLoaded, SatispayItem.PaymentStatus status) throws JSONException {
        return body(dbName, idPuntoVendita).put("limit", limit).put("starting_after", lastLoaded).put("status", status.name());
    }
}
