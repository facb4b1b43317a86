/*
 * Holds one product line of a stock movement: id, code, description, unit, quantity, unit price
 * and total, plus a flag fixed at construction. Length-limited getters return shortened text, and
 * toJsonObj writes the four values used in a movement's JSON.
 */
package it.brasabex.mobipos.models.magazzino;

import it.brasabex.utilslibrary.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProdottoMovimentoMagazzino {
    private long id;
    private String codice, descrizione, uom;
    private int idUom;
    private double qta;
    private double prezzo;
    private double totale;
    /**
     * aPeso is the only final field; every other field has a setter.
     */
    private final boolean aPeso;

    public ProdottoMovimentoMagazzino(long id, String codice, String descrizione,
                                      String uom, int idUom, double qta, double prezzo, double totale, int aPeso) {
        this.id = id;
        this.codice = codice;
        this.descrizione = descrizione;
        this.uom = uom;
        this.idUom = idUom;
        this.qta = qta;
        this.prezzo = prezzo;
        this.totale = totale;
        // Any nonzero value counts as true, so 1 and 2 both give true and only 0 gives false.
        this.aPeso = aPeso != 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCodice() {
        return codice;
    }

    /**
     * Passes the code through Utils.fixStringSf20 and then Utils.substring with the given length.
     * getDescrizione(int) and getUom(int) apply the same two steps to their own fields.
     */
    public String getCodice(int length) {
        return Utils.substring(Utils.fixStringSf20(codice), length);
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizione(int length) {
        return Utils.substring(Utils.fixStringSf20(getDescrizione()), length);
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getUom() {
        return uom;
    }

    public String getUom(int length) {
        return Utils.substring(Utils.fixStringSf20(getUom()), length);
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public int getIdUom() {
        return idUom;
    }

    public void setIdUom(int idUom) {
        this.idUom = idUom;
    }

    public double getQta() {
        return qta;
    }

    public void setQta(double qta) {
        this.qta = qta;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    /**
     * Writes only id, quantity, price and total, under the keys idProdotto, qty, prezzo and
     * prezzoTotale. totale is written as stored and not recomputed from qta and prezzo, so it
     * keeps whatever value the constructor or setTotale gave.
     */
    public JSONObject toJsonObj() throws JSONException {
        JSONObject jso = new JSONObject();

        jso.put("idProdotto", id);
        jso.put("qty", qta);
        jso.put("prezzo", prezzo);
        jso.put("prezzoTotale", totale);

        return jso;
    }

    public boolean isaPeso() {
        return aPeso;
    }
}
