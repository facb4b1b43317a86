/*
 * A unit of measure as an id and a code. The constructor takes the id first, the reverse of the
 * field order.
 */
package it.brasabex.mobipos.models.products;


public class Uom implements java.io.Serializable {

    private String codice;
    private int id;

    public Uom(int id, String codice) {
        this.id = id;
        this.codice = codice;
    }

    public String getCodice() {
        return codice;
    }

    public int getId() {
        return id;
    }
}
