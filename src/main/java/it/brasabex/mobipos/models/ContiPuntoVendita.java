package it.brasabex.mobipos.models;


public class ContiPuntoVendita implements java.io.Serializable {

    private String descrizione;
    private int id;

    public String getDescrizione() {
        return descrizione;
    }

    public int getId() {
        return id;
    }
}
