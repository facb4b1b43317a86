package it.brasabex.serializable;

import java.io.Serializable;

/**
 * Fidelity points gathered on a bill and not yet sent, handed to the till that takes the bill
 * over together with its rows.
 */
public class ItemScoresFidelity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int idConto;
    private final String fidelity;
    private final double punti;

    public ItemScoresFidelity(int idConto, String fidelity, double punti) {
        this.idConto = idConto;
        this.fidelity = fidelity;
        this.punti = punti;
    }

    public int getIdConto() {
        return idConto;
    }

    public String getFidelity() {
        return fidelity;
    }

    public double getPunti() {
        return punti;
    }
}
