package it.brasabex.mobipos.models;


public class PagamentoFTPA implements java.io.Serializable {

    private int id;
    private boolean contanti;
    private boolean carte;
    private String descrizione;

    /**
     * codice is the e-invoice payment method: MP01 is cash, MP08 a payment card.
     */
    public PagamentoFTPA(int id, String descrizione, String codice) {
        this.id = id;
        this.descrizione = descrizione;
        this.contanti = "MP01".equals(codice);
        this.carte = "MP08".equals(codice);
    }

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
