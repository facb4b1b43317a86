package it.brasabex.mobipos.models.vendite;

import java.io.Serializable;

/**
 * An extra line printed with a sale beside its rows: a tip or a deposit, with its VAT id.
 */
public class VenbanExtraPrint implements Serializable {
    public enum TypeExtra {
        MANCE, ACCONTO
    }

    private double totale;
    private int idIva;
    private TypeExtra type;
    private String descrizione;

    public VenbanExtraPrint(double totale, int idIva, TypeExtra type, String descrizione) {
        this.totale = totale;
        this.idIva = idIva;
        this.type = type;
        this.descrizione = descrizione;
    }

    public double getTotale() {
        return totale;
    }

    public int getIdIva() {
        return idIva;
    }

    public TypeExtra getType() {
        return type;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
