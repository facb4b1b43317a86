/*
 * A report row that pairs a description with a float total; both are set once by the constructor
 * and returned unchanged by the two getters.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFVendutoGiorni implements java.io.Serializable {

    private String descrizione;
    private float totale;

    public ItemRFVendutoGiorni(String descrizione, float totale) {
        this.descrizione = descrizione;
        this.totale = totale;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public float getTotale() {
        return totale;
    }
}
