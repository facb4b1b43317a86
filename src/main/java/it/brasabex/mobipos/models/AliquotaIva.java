/*
 * Serializable holder of one VAT rate: its id, description, rate, department, nature code and
 * classification. The constructor sets all of them once, and there are no setters, so the values
 * stay as constructed.
 */
package it.brasabex.mobipos.models;


public class AliquotaIva implements java.io.Serializable {

    private double aliquota;
    private String descrizione;
    private int classificazione;
    private String reparto;
    private int id;
    private String codiceAlpha;

    /**
     * codiceAlpha is the nature code of an exempt rate (N1...N6), empty for a taxed one.
     */
    public AliquotaIva(int id, String descrizione, double aliquota, String reparto, String codiceAlpha, int classificazione) {
        this.id = id;
        this.descrizione = descrizione;
        this.aliquota = aliquota;
        this.reparto = reparto;
        this.codiceAlpha = codiceAlpha;
        this.classificazione = classificazione;
    }

    /**
     * Returned exactly as it was passed in; nothing here rounds or scales the rate.
     */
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
