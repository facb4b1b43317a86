package it.brasabex.mobipos.models;

/**
 * A numbered bill of the shop's counter (conti.json), held by one operator (idCassiere, 0 for
 * all) or free; stampato tells that its pre-bill has been printed.
 */
public class ContiPuntoVendita implements java.io.Serializable {
    private final int id;
    private final int idCassiere;
    private final String descrizione;
    private final boolean stampato;

    public ContiPuntoVendita(int id, int idCassiere, String descrizione, boolean stampato) {
        this.id = id;
        this.idCassiere = idCassiere;
        this.descrizione = descrizione;
        this.stampato = stampato;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getId() {
        return id;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public boolean isStampato() {
        return stampato;
    }
}
