package it.brasabex.mobipos.models.cards.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.workers.cards.payed.CheckLockCardWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;

import java.util.ArrayList;

/**
 * The gift and prepaid cards used to pay the bill in the payments dialog, each with the amount
 * taken from it (its saldoInConto). The cards stay locked on the cloud while in the bill.
 */
public class ItemPagamentoCards extends ArrayList<PayedCardBasic> {

    public ArrayList<PayedCardBasic> getUsedPayCards() {
        return new ArrayList<>(this);
    }

    public ArrayList<PayedCardBasic> getUsedPayCards(PFidelityType type) {
        ArrayList<PayedCardBasic> cards = new ArrayList<>();
        for (PayedCardBasic card : this) {
            if (card.getType().equals(type))
                cards.add(card);
        }
        return cards;
    }

    public void removeBy(PFidelityType type) {
        removeIf(card -> card.getType().equals(type));
    }

    /**
     * The amount taken from all the cards.
     */
    public double getTotale() {
        double totale = 0;
        for (PayedCardBasic card : this)
            totale += card.getSaldoInConto();
        return Precision.round(totale, 2, 4);
    }

    public double getTotale(PFidelityType type) {
        double totale = 0;
        for (PayedCardBasic card : getUsedPayCards(type))
            totale += card.getSaldoInConto();
        return Precision.round(totale, 2, 4);
    }

    /**
     * One line of the sale per card used (GF gift card, PP prepaid: the payment lines that the
     * receipts print apart from the items), for the amount taken from it (negative: it pays).
     */
    public ArrayList<VenbanRow> getRowCards(Context context, Venban venban, Cassiere cassiere) {
        ArrayList<VenbanRow> rows = new ArrayList<>();
        String now = DateController.internToday();
        for (PayedCardBasic card : this) {
            double importo = -card.getSaldoInConto();
            rows.add(new VenbanRow(0, venban.getId(), card.getType().equals(PFidelityType.GIFT_CARD) ? "GF" : "PP", 0, 0, 0, 0, 0, cassiere.getId(), "", "", now, now,
                    0, 1, importo, importo, importo, card.getDescRigo(context), card.getDescScontrino(), 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        }
        return rows;
    }

    /**
     * Unlocks the cards on the cloud, one after the other, and empties the list. True when there
     * was none to unlock (the caller goes on at once); otherwise the listener is called once the
     * last one is unlocked.
     */
    public boolean removeLockCards(Context context, View.OnClickListener onClickListener) {
        if (isEmpty())
            return true;
        ArrayList<PayedCardBasic> cards = getUsedPayCards();
        clear();
        unlock(context, null, cards, 0, onClickListener);
        return false;
    }

    private static void unlock(Context context, CustomProgressDialog progress, ArrayList<PayedCardBasic> cards, int index, View.OnClickListener onClickListener) {
        new CheckLockCardWorker(context, progress, cards.get(index), (pd, code, message) -> {
            if (index + 1 < cards.size()) {
                unlock(context, pd, cards, index + 1, onClickListener);
            } else {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                onClickListener.onClick(null);
            }
        }, CheckLockCardWorker.StatoType.SBLOCCA).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
