/*
 * Counts the pieces of one note or coin denomination; the denomination is fixed at construction,
 * while the count can change.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.evalue.Denominazione;

/**
 * The pieces counted of one note or coin, and their value.
 */
public class TagliContanti implements java.io.Serializable {

    private final Denominazione denominazione;
    private int pezzi;

    public TagliContanti(Denominazione denominazione, int pezzi) {
        this.denominazione = denominazione;
        this.pezzi = pezzi;
    }

    public Denominazione getDenominazione() {
        return denominazione;
    }

    public int getPezzi() {
        return pezzi;
    }

    public void setPezzi(int pezzi) {
        this.pezzi = pezzi;
    }

    public double getTotale() {
        // Computed on each call from the current count; for example, after setPezzi(3) on a
        // denomination valued 0.50, it returns 1.5.
        return pezzi * denominazione.getValore();
    }
}
