package it.brasabex.mobipos.models;

/**
 * Discount button: tipo 0 discounts the selected row, tipo 1 the total; sconto is a percentage.
 */
public class PulsantiSconti {

    private final int id;
    private final String descrizione;
    private final int tipo;
    private final double sconto;

    public PulsantiSconti(int id, String descrizione, int tipo, double sconto) {
        this.id = id;
        this.descrizione = descrizione;
        this.tipo = tipo;
        this.sconto = sconto;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getTipo() {
        return tipo;
    }

    public double getSconto() {
        return sconto;
    }
}
