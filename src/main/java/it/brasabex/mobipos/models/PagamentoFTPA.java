package it.brasabex.mobipos.models;


public class PagamentoFTPA implements java.io.Serializable {

    private int id;
    private boolean contanti;
    private boolean carte;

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
