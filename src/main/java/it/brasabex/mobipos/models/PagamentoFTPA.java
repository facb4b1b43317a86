package it.brasabex.mobipos.models;


public class PagamentoFTPA implements java.io.Serializable {

    private int id;
    private boolean contanti;
    private boolean carte;
    private String descrizione;

    public String getDescrizione() {
        return descrizione;
    }

    public int getId() {
        return id;
    }

    public boolean isContanti() {
        return contanti;
    }

    public boolean isCarte() {
        return carte;
    }
}
