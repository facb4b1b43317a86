package it.brasabex.mobipos.models;


public class AliquotaIva implements java.io.Serializable {

    private double aliquota;
    private String descrizione;
    private int classificazione;
    private String reparto;
    private int id;
    private String codiceAlpha;

    public double getAliquota() {
        return aliquota;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getClassificazione() {
        return classificazione;
    }

    public String getReparto() {
        return reparto;
    }

    public int getId() {
        return id;
    }

    public String getCodiceAlpha() {
        return codiceAlpha;
    }
}
