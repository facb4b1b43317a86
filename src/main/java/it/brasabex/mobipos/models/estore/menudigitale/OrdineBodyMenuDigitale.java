/*
 * Holds one product row of a digital-menu order: ids, quantity, unit price and total, menu
 * section, cooking note, variants and nutritional values. The JSON constructor reads the numbers
 * from the cloud row, takes both descriptions from the till's Prodotto, and delegates to the full
 * constructor. Variants and nutritional values are attached afterwards through their setters.
 */
package it.brasabex.mobipos.models.estore.menudigitale;

import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.products.Prodotto;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineBodyMenuDigitale implements java.io.Serializable {

    private int idProdotto;
    private String descrizioneProdotto;
    private int idListino;
    private String descrizioneScontrinoProdotto;
    private int qty;
    private double prezzoSingolo;
    private double totale;
    private int idSezione;
    private ArrayList<OrdineRowVariantiMenuDigitale> varianti;
    private String cottura;
    private int idMenu;
    /**
     * Stays null until setValoriNutrizionali is called, because neither constructor sets it.
     */
    private ArrayList<OrdineValoreNutrizionale> valoriNutrizionali;
    private long id;

    public OrdineBodyMenuDigitale(long id, long idProdotto, int qty, String descrizioneProdotto, String descrizioneScontrinoProdotto, int idListino,
                                  double prezzoSingolo, double totale, int idSezione, ArrayList<OrdineRowVariantiMenuDigitale> varianti, String cottura, long idMenu) {
        this.id = id;
        // The id is narrowed from long to int, so an id above Integer.MAX_VALUE keeps only its low
        // 32 bits; idMenu below is narrowed the same way.
        this.idProdotto = (int) idProdotto;
        this.qty = qty;
        this.descrizioneProdotto = descrizioneProdotto;
        this.descrizioneScontrinoProdotto = descrizioneScontrinoProdotto;
        this.idListino = idListino;
        this.prezzoSingolo = prezzoSingolo;
        this.totale = totale;
        this.idSezione = idSezione;
        // The caller's list is stored by reference, so later changes to it show through
        // getVarianti.
        this.varianti = varianti;
        this.cottura = cottura;
        this.idMenu = (int) idMenu;
    }

    /** A row of a digital-menu order from the cloud's JSON, described as the till's product. */
    public OrdineBodyMenuDigitale(JSONObject o, Prodotto p) throws JSONException {
        // The row's id_prodotto_associato becomes idProdotto. A missing required key or a wrong
        // type throws JSONException, while a missing cottura gives an empty string through
        // optString. Variants start as a new empty list.
        this(o.getLong("id"), o.getLong("id_prodotto_associato"), o.getInt("qty"), p.getDescrizione(), p.getDescrizioneScontrino(), o.getInt("id_listino"),
                o.getDouble("prezzo_singolo"), o.getDouble("totale"), o.getInt("id_sezione_menu"), new ArrayList<>(), o.optString("cottura"), o.getLong("id_menu"));
    }

    public int getIdProdotto() {
        return idProdotto;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public int getIdListino() {
        return idListino;
    }

    public String getDescrizioneScontrinoProdotto() {
        return descrizioneScontrinoProdotto;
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

    public int getIdSezione() {
        return idSezione;
    }

    public ArrayList<OrdineRowVariantiMenuDigitale> getVarianti() {
        return varianti;
    }

    public void setVarianti(ArrayList<OrdineRowVariantiMenuDigitale> varianti) {
        this.varianti = varianti;
    }

    public String getCottura() {
        return cottura;
    }

    public int getIdMenu() {
        return idMenu;
    }

    public void setValoriNutrizionali(ArrayList<OrdineValoreNutrizionale> valoriNutrizionali) {
        this.valoriNutrizionali = valoriNutrizionali;
    }

    public ArrayList<OrdineValoreNutrizionale> getValoriNutrizionali() {
        return valoriNutrizionali;
    }
}
