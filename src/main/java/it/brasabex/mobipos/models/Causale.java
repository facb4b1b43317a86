/*
 * Holds a cash movement reason: a fixed id, type code, description and pagaPrelievo flag, plus an
 * amount, date and time that can be changed later. The constructors chain into the six-argument
 * one, and getTypeTraduce turns the type code into a localized label through Context string
 * resources.
 */
package it.brasabex.mobipos.models;

import android.content.Context;

import it.brasabex.mobipos.R;

public class Causale {
    private final long id;
    private final String type;
    private final String descrizione;
    private final boolean pagaPrelievo;
    /**
     * No constructor sets this, so it stays 0.0 until setImporto is called.
     */
    private double importo;
    private String dateMov;
    private String ora;

    /**
     * The date and time start as empty strings and can be filled in later with setDateMov and
     * setOra.
     */
    public Causale(long id, String type, String descrizione, int pagaPrelievo) {
        this(id, type, descrizione, "", "", pagaPrelievo);
    }

    /**
     * The id defaults to 0 and pagaPrelievo to false, because the int 0 fails the equals-1 test.
     */
    public Causale (String type, String descrizione) {
        this(0, type, descrizione, "", "", 0);
    }

    public Causale (String type, String descrizione, String dateMov, String ora) {
        this(0, type, descrizione, dateMov, ora, 0);
    }

    public Causale (long id, String type, String descrizione, String dateMov, String ora, int pagaPrelievo) {
        this.id = id;
        this.type = type;
        this.descrizione = descrizione;
        this.dateMov = dateMov;
        // Only the value 1 sets pagaPrelievo to true.
        this.pagaPrelievo = pagaPrelievo == 1;
        this.ora = ora;
    }

    public long getId() {
        return id;
    }

    public String getDateMov() {
        return dateMov;
    }

    public void setDateMov(String dateMov) {
        this.dateMov = dateMov;
    }

    public String getOra() {
        return ora;
    }

    public void setOra(String ora) {
        this.ora = ora;
    }

    public String getType() {
        return type;
    }

    /**
     * "FND", "PRL" and "VRS" each map to their own string resource. Any other code falls back to
     * the prelievo label, so an unknown type reads the same as "PRL". A null type makes the string
     * switch throw NullPointerException.
     */
    public String getTypeTraduce(Context context) {
        switch (type) {
            case "FND":
                return context.getString(R.string.fondoCassa);
            case "PRL":
                return context.getString(R.string.prelievo);
            case "VRS":
                return context.getString(R.string.versamento);
        }
        return context.getString(R.string.prelievo);
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public boolean isPagaPrelievo() {
        return pagaPrelievo;
    }
}
