package it.brasabex.mobipos.models.cassetto;

import java.util.ArrayList;

/**
 * The drawer amounts of the bill being paid, one per payment form: a form added again replaces
 * its earlier amount.
 */
public class CassettoPaymentStructure {

    private final ArrayList<CassettoPaymentItem> payments = new ArrayList<>();

    /** Adds (or replaces) a main form's amount not yet taken by the drawer. */
    public void addPayment(long idForma, double totale) {
        addPayment(new CassettoPaymentItem(false, idForma, false, totale));
    }

    public void addPayment(boolean payed, long idForma, boolean secondaria, double totale) {
        addPayment(new CassettoPaymentItem(payed, idForma, secondaria, totale));
    }

    public void addPayment(CassettoPaymentItem item) {
        CassettoPaymentItem old = getPayment(item.getIdForma(), item.isSecondaria());
        if (old != null)
            payments.remove(old);
        payments.add(item);
    }

    /** The amount of that form, or null when the form has none. */
    public CassettoPaymentItem getPayment(long idForma, boolean secondaria) {
        for (CassettoPaymentItem item : payments) {
            if (item.getIdForma() == idForma && item.isSecondaria() == secondaria)
                return item;
        }
        return null;
    }

    public boolean isPayed(long idForma, boolean secondaria) {
        CassettoPaymentItem item = getPayment(idForma, secondaria);
        return item != null && item.isPayed();
    }

    /** The sum the drawer has already taken. */
    public double getTotalePayed() {
        double totale = 0;
        for (CassettoPaymentItem item : payments) {
            if (item.isPayed())
                totale += item.getTotale();
        }
        return totale;
    }

    public void reset() {
        payments.clear();
    }
}
