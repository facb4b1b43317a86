/*
 * Pairs an id with its descrizione as a serializable value. Both are set only by the constructor,
 * because the class has no setters.
 */
package it.brasabex.mobipos.models;


public class Turno implements java.io.Serializable {

    private int id;
    private String descrizione;

    public Turno(int id, String descrizione) {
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
