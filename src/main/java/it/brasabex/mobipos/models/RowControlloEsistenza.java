/*
 * Holds one row of a stock check: store, product code and description, stock on hand, and the
 * minimum and maximum stock levels. All six values are kept as the strings received and are never
 * parsed here, so any numeric comparison is left to the code that reads them.
 */
package it.brasabex.mobipos.models;

/**
 * One store's stock of a product, as the stock check web service sends it.
 */
public class RowControlloEsistenza {

    private final String negozio;
    private final String codice;
    private final String descrizione;
    private final String esistenza;
    private final String scortaMin;
    private final String scortaMax;

    public RowControlloEsistenza(String negozio, String codice, String descrizione, String esistenza, String scortaMin, String scortaMax) {
        this.negozio = negozio;
        this.codice = codice;
        this.descrizione = descrizione;
        this.esistenza = esistenza;
        this.scortaMin = scortaMin;
        this.scortaMax = scortaMax;
    }

    public String getNegozio() {
        return negozio;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getEsistenza() {
        return esistenza;
    }

    public String getScortaMin() {
        return scortaMin;
    }

    public String getScortaMax() {
        return scortaMax;
    }
}
