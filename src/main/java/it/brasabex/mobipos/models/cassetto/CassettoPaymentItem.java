package it.brasabex.mobipos.models.cassetto;

/**
 * One amount of the bill to be paid through the cash drawer: the payment form (0 is cash, a
 * secondary form when secondaria), the amount, and whether the drawer has taken it.
 */
public class CassettoPaymentItem {

    private boolean payed;
    private final long idForma;
    private final boolean secondaria;
    private double totale;

    public CassettoPaymentItem(boolean payed, long idForma, boolean secondaria, double totale) {
        this.payed = payed;
        this.idForma = idForma;
        this.secondaria = secondaria;
        this.totale = totale;
    }

    public boolean isPayed() {
        return payed;
    }

    public void setPayed(boolean payed) {
        this.payed = payed;
    }

    public long getIdForma() {
        return idForma;
    }

    public boolean isSecondaria() {
        return secondaria;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }
}
