/*
 * Mutable holder for one variant of a digital-menu order: id, description, type code, quantity,
 * unit price and total. It is built either from explicit values or from a JSON object, whose
 * constructor maps keys onto the same fields. The getters and setters only read and write those
 * fields.
 */
package it.brasabex.mobipos.models.estore.menudigitale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineVariantiMenuDigitale {
    private long idVariante;
    private String descrizioneVariante;
    private int tipo;
    private int qty;
    private double prezzoSingolo;
    /**
     * Stored as given; no code here checks it against qty times prezzoSingolo.
     */
    private double totale;

    public OrdineVariantiMenuDigitale(long idVariante, String descrizioneVariante, int tipo, int qty, double prezzoSingolo, double totale) {
        this.idVariante = idVariante;
        this.descrizioneVariante = descrizioneVariante;
        this.tipo = tipo;
        this.qty = qty;
        this.prezzoSingolo = prezzoSingolo;
        this.totale = totale;
    }

    /**
     * Reads id_variante, descrizione, tipo, qty, prezzo_singolo and totale. A missing key or a
     * value of the wrong type throws JSONException. id_variante is read as an int and widened to
     * long.
     */
    public OrdineVariantiMenuDigitale(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getInt("id_variante"),
                jsonObject.getString("descrizione"),
                jsonObject.getInt("tipo"),
                jsonObject.getInt("qty"),
                jsonObject.getDouble("prezzo_singolo"),
                jsonObject.getDouble("totale")
        );
    }

    public long getIdVariante() {
        return idVariante;
    }

    public void setIdVariante(long idVariante) {
        this.idVariante = idVariante;
    }

    public String getDescrizioneVariante() {
        return descrizioneVariante;
    }

    public void setDescrizioneVariante(String descrizioneVariante) {
        this.descrizioneVariante = descrizioneVariante;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getPrezzoSingolo() {
        return prezzoSingolo;
    }

    public void setPrezzoSingolo(double prezzoSingolo) {
        this.prezzoSingolo = prezzoSingolo;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }
}
