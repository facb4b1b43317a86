/*
 * Holds one slot's id, its times and its quantity, all fixed at construction.
 */
package it.brasabex.mobipos.models;

/**
 * Take-away time slot: from oraInizio to oraFine (HH:mm) at most qty production products.
 */
public class FasceAsporto {

    private final int id;
    /**
     * Kept as the strings given; nothing here parses them or checks that oraInizio comes before
     * oraFine.
     */
    private final String oraInizio;
    private final String oraFine;
    private final int qty;

    public FasceAsporto(int id, String oraInizio, String oraFine, int qty) {
        this.id = id;
        this.oraInizio = oraInizio;
        this.oraFine = oraFine;
        this.qty = qty;
    }

    public int getId() {
        return id;
    }

    public String getOraInizio() {
        return oraInizio;
    }

    public String getOraFine() {
        return oraFine;
    }

    public int getQty() {
        return qty;
    }
}
