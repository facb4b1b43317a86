/*
 * One nutritional value of an order row. The constructor stores id and valore, but no getter here
 * returns them, and nothing here rounds totale, leaving decimali for the caller to apply.
 */
package it.brasabex.mobipos.models.estore;


public class OrdineValoreNutrizionale implements java.io.Serializable {

    private String descrizione;
    private String uom;
    private double totale;
    private int decimali;
    private int id;
    private double valore;

    /** One nutritional value of an order row: per unit (valore) and for the row's quantity (totale). */
    public OrdineValoreNutrizionale(int id, String descrizione, String uom, double valore, double totale, int decimali) {
        this.id = id;
        this.descrizione = descrizione;
        this.uom = uom;
        this.valore = valore;
        this.totale = totale;
        this.decimali = decimali;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getUom() {
        return uom;
    }

    public double getTotale() {
        return totale;
    }

    public int getDecimali() {
        return decimali;
    }
}
