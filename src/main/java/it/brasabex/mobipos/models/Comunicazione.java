package it.brasabex.mobipos.models;


/**
 * A message for the cashiers, shown at login: its id, title and text.
 */
public class Comunicazione implements java.io.Serializable {

    private final long id;
    private final String titolo;
    private final String messaggio;

    public Comunicazione(long id, String titolo, String messaggio) {
        this.id = id;
        this.titolo = titolo;
        this.messaggio = messaggio;
    }

    public long getId() {
        return id;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getMessaggio() {
        return messaggio;
    }
}
