/*
 * An id with its description for a waste reason, both set once in the constructor and only read
 * afterwards.
 */
package it.brasabex.mobipos.models.magazzino;


public class ScartoCausale implements java.io.Serializable {

    private int id;
    private String descrizione;

    public ScartoCausale(int id, String descrizione) {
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
