package it.brasabex.mobipos.models;


public class PagamentoFTPA implements java.io.Serializable {

    private int id;
    private boolean contanti;
    private boolean carte;
    private String descrizione;

    /** The same, cut to the given width for a printed line. */
    public String getDescrizione(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getDescrizione(), lunghezza);
    }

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
