package it.brasabex.mobipos.models;


public class ContiPuntoVendita implements java.io.Serializable {

    private String descrizione;
    private boolean id;

    public String getDescrizione() {
        return descrizione;
    }

    public boolean getId() {
        return id;
    }
}
