/*
 * Read-only reward tier of a loyalty profile, set once in the constructor.
 * FidelitySaleObject.createMessageWinnerDialog reads puntiAssegnati together with sconto for
 * percentage and value profiles. For prize profiles it reads puntiAssegnati with the premio
 * product's description instead.
 */
package it.brasabex.mobipos.models.cards.fidelity;

import it.brasabex.mobipos.models.products.Prodotto;

public class ProfiloFidelityItem {
    private final int id;
    private final int puntiAssegnati;
    private final double sconto;
    private final Prodotto premio;
    private final int idProfiloFidelity;

    public ProfiloFidelityItem(int id, int puntiAssegnati, double sconto, Prodotto premio, int idProfiloFidelity) {
        this.id = id;
        this.puntiAssegnati = puntiAssegnati;
        this.sconto = sconto;
        this.premio = premio;
        this.idProfiloFidelity = idProfiloFidelity;
    }

    public int getId() {
        return id;
    }

    public int getPuntiAssegnati() {
        return puntiAssegnati;
    }

    public double getSconto() {
        return sconto;
    }

    public Prodotto getPremio() {
        return premio;
    }

    public int getIdProfiloFidelity() {
        return idProfiloFidelity;
    }
}
