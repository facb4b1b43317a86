/*
 * Pairs a numeric id with a description, both set once in the constructor and read through
 * getters.
 */
package it.brasabex.mobipos.models.filters;


public class FiltroCountry implements java.io.Serializable {
    private int id;
    private String descrizione;

    public FiltroCountry(int id, String descrizione) {
        this.id = id;
        this.descrizione = descrizione;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
