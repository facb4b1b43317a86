/*
 * Tracks the electronic payment attempts for one sale as an ordered list of items, each flagged
 * paid or not and optionally holding a PaymentPosResult, plus a BPE flag. Instances come only from
 * the static Instance factories, which seed the list with one item, and addPayment appends further
 * ones. updateNotPayedItem settles the first pending item or appends a paid one. removeAllNotPayed
 * prunes pending items. The totals count only paid items that carry a result.
 */
package it.brasabex.mobipos.models.epayment;

import java.util.ArrayList;
import java.util.List;

public class ElectronicPaymentStructure {

    private boolean isBPE;
    private ArrayList<ElectronicPaymentItem> electronicPaymentItems;

    /**
     * The private constructor keeps the list it is given, so each factory's fresh list with its
     * single seed item becomes the live list.
     */
    public static ElectronicPaymentStructure Instance(boolean isPayed, PaymentPosResult paymentPosResult, boolean isBPE) {
        ArrayList<ElectronicPaymentItem> electronicPaymentItems = new ArrayList<>();
        electronicPaymentItems.add(new ElectronicPaymentItem(isPayed, paymentPosResult));
        return new ElectronicPaymentStructure(electronicPaymentItems, isBPE);
    }

    public static ElectronicPaymentStructure Instance(boolean isPayed, boolean isBPE) {
        ArrayList<ElectronicPaymentItem> electronicPaymentItems = new ArrayList<>();
        electronicPaymentItems.add(new ElectronicPaymentItem(isPayed));
        return new ElectronicPaymentStructure(electronicPaymentItems, isBPE);
    }

    public void addPayment(boolean isPayed, PaymentPosResult paymentPosResult) {
        addPayment(new ElectronicPaymentItem(isPayed, paymentPosResult));
    }

    public void addPayment(boolean isPayed) {
        addPayment(new ElectronicPaymentItem(isPayed));
    }

    /**
     * Appends at the end; order matters because getNotPayedItem and removeAllNotPayed act on the
     * first unpaid item in list order.
     */
    public void addPayment(ElectronicPaymentItem electronicPayment) {
        this.electronicPaymentItems.add(electronicPayment);
    }

    private ElectronicPaymentStructure(ArrayList<ElectronicPaymentItem> electronicPaymentItems, boolean isBPE) {
        this.electronicPaymentItems = electronicPaymentItems;
        this.isBPE = isBPE;
    }

    public boolean isBPE() {
        return isBPE;
    }

    public void setBPE(boolean BPE) {
        isBPE = BPE;
    }

    public ArrayList<ElectronicPaymentItem> getElectronicPaymentItems() {
        return electronicPaymentItems;
    }

    /**
     * Returns the first unpaid item in insertion order, or null when the list is empty or every
     * item is paid.
     */
    public ElectronicPaymentItem getNotPayedItem() {
        for (ElectronicPaymentItem electronicPaymentItem : this.electronicPaymentItems) {
            if (!electronicPaymentItem.isPayed())
                return electronicPaymentItem;
        }
        return null;
    }

    /**
     * With items [paid, unpaid, unpaid], the second item gets the result and becomes paid. When no
     * unpaid item exists, a new paid item is appended, so the result is never dropped.
     */
    public void updateNotPayedItem(PaymentPosResult result) {
        ElectronicPaymentItem notPayedElectronicPaymentItem = getNotPayedItem();
        if (notPayedElectronicPaymentItem != null) {
            notPayedElectronicPaymentItem.setPaymentPosResult(result);
            notPayedElectronicPaymentItem.setPayed(true);
        } else
            addPayment(new ElectronicPaymentItem(true, result));
    }

    private ArrayList<ElectronicPaymentItem> getNotPayedItems() {
        ArrayList<ElectronicPaymentItem> notPayedItems = new ArrayList<>();
        for (ElectronicPaymentItem electronicPaymentItem : this.electronicPaymentItems) {
            if (!electronicPaymentItem.isPayed())
                notPayedItems.add(electronicPaymentItem);
        }
        return notPayedItems;
    }

    /**
     * An empty list also returns true; false comes only when the list is non-empty and every item
     * is paid.
     */
    public boolean checkNotPayedItem() {
        if (electronicPaymentItems.isEmpty())
            return true;
        for (ElectronicPaymentItem electronicPaymentItem : this.electronicPaymentItems) {
            if (!electronicPaymentItem.isPayed())
                return true;
        }
        return false;
    }

    public boolean checkAlmostOnePayedItem() {
        for (ElectronicPaymentItem electronicPaymentItem : this.electronicPaymentItems) {
            if (electronicPaymentItem.isPayed())
                return true;
        }
        return false;
    }

    public void removeAllNotPayed() {
        List<ElectronicPaymentItem> notPayedItems = getNotPayedItems();
        // When at least one item is paid and more than one is unpaid, the first unpaid item is
        // kept and only the later ones are removed; otherwise every unpaid item goes. Example:
        // [paid, u1, u2, u3] becomes [paid, u1], and [u1, u2] with nothing paid becomes empty.
        List<ElectronicPaymentItem> itemsToRemove = (checkAlmostOnePayedItem() && notPayedItems.size() > 1) ? notPayedItems.subList(1, notPayedItems.size()) : notPayedItems;
        this.electronicPaymentItems.removeAll(itemsToRemove);
    }

    /**
     * Each term is already rounded to two decimals by PaymentPosResult.getTotale, but the sum
     * itself is not rounded again. Paid items without a result add nothing.
     */
    public double getTotalePayed() {
        double totale = 0d;
        for (ElectronicPaymentItem electronicPaymentItem : electronicPaymentItems) {
            if (electronicPaymentItem.isPayed()) {
                if (electronicPaymentItem.getPaymentPosResult() != null)
                    totale += electronicPaymentItem.getPaymentPosResult().getTotale();
            }
        }
        return totale;
    }

    /**
     * Uses the same filter as getTotalePayed: only paid items with a non-null result add their
     * ticket count.
     */
    public int getTotaleTicket() {
        int totTicket = 0;
        for (ElectronicPaymentItem electronicPaymentItem : electronicPaymentItems) {
            if (electronicPaymentItem.isPayed()) {
                if (electronicPaymentItem.getPaymentPosResult() != null)
                    totTicket += electronicPaymentItem.getPaymentPosResult().getNumOfTicket();
            }
        }
        return totTicket;
    }

}
