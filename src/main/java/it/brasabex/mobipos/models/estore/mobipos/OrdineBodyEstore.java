/*
 * Holds one product row of an e-store order as read from the cloud's JSON, together with the id of
 * the order it belongs to. The constructor fills the scalar fields and leaves both lists empty.
 * OrdineEstore then builds the variants and nutritional values from the same JSON row and sets
 * them.
 */
package it.brasabex.mobipos.models.estore.mobipos;

import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineBodyEstore implements java.io.Serializable {

    private long idProdotto;
    private ArrayList<OrdineRowVarianteEstore> varianti;
    private ArrayList<OrdineValoreNutrizionale> valoriNutrizionali;
    private int idProdottoAssociato;
    private int idListino;
    private String descrizioneProdotto;
    private int qty;
    private double prezzoSingolo;
    private double totale;
    private int idSezioneMenu;
    private int idMenu;
    /**
     * Comes from the caller, not from the JSON row.
     */
    private long idOrdine;

    /** A product row of an e-store order from the cloud's JSON; variants and nutritional values are set after. */
    public OrdineBodyEstore(JSONObject o, long idOrdine) throws JSONException {
        this.idOrdine = idOrdine;
        // id_prodotto, qty, prezzo_singolo and totale are required: getLong, getInt and getDouble
        // throw JSONException when a key is absent. The opt reads fall back to 0 or an empty
        // string instead.
        this.idProdotto = o.getLong("id_prodotto");
        this.idProdottoAssociato = o.optInt("id_prodotto_associato");
        this.idListino = o.optInt("id_listino");
        this.descrizioneProdotto = o.optString("descrizione");
        this.qty = o.getInt("qty");
        this.prezzoSingolo = o.getDouble("prezzo_singolo");
        this.totale = o.getDouble("totale");
        this.idSezioneMenu = o.optInt("id_sezione_menu");
        this.idMenu = o.optInt("id_menu");
        // Both lists start empty rather than null, so their getters return null only if a setter
        // is handed null.
        this.varianti = new ArrayList<>();
        this.valoriNutrizionali = new ArrayList<>();
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public void setVarianti(ArrayList<OrdineRowVarianteEstore> varianti) {
        this.varianti = varianti;
    }

    public ArrayList<OrdineRowVarianteEstore> getVarianti() {
        return varianti;
    }

    public void setValoriNutrizionali(ArrayList<OrdineValoreNutrizionale> valoriNutrizionali) {
        this.valoriNutrizionali = valoriNutrizionali;
    }

    public ArrayList<OrdineValoreNutrizionale> getValoriNutrizionali() {
        return valoriNutrizionali;
    }

    public int getIdProdottoAssociato() {
        return idProdottoAssociato;
    }

    public int getIdListino() {
        return idListino;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public int getQty() {
        return qty;
    }

    public double getPrezzoSingolo() {
        return prezzoSingolo;
    }

    public double getTotale() {
        return totale;
    }

    public int getIdSezioneMenu() {
        return idSezioneMenu;
    }

    public int getIdMenu() {
        return idMenu;
    }
}
