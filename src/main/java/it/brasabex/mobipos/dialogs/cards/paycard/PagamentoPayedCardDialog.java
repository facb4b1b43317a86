/*
 * Lets the cashier cover part or all of the amount due with cards of the one type given. A typed
 * number is searched through ListGiftPrepagateWorker; the exact match is checked, then locked
 * through CheckLockCardWorker, and only after the lock succeeds is its share taken off the shared
 * total held by IUpdateTotal. Removing a card sends an unlock request and puts its share back.
 * refresh rebuilds the card list and the amount-due label after every change.
 */
package it.brasabex.mobipos.dialogs.cards.paycard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.IUpdateTotal;
import it.brasabex.mobipos.interfaces.cards.IListCards;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.filters.FilterPayCard;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.cards.payed.CheckLockCardWorker;
import it.brasabex.mobipos.workers.cards.payed.ListGiftPrepagateWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Payment of the bill with gift cards or prepaid cards of one type: a card looked up on the cloud
 * by its number is locked for this sale and pays what it can of the total still due (its
 * saldoInConto); a tap on a listed card unlocks it and gives its amount back. After dismissal
 * getPayedCardBasics() holds the cards in use.
 */
public class PagamentoPayedCardDialog extends BasicDialog {

    /**
     * Passed to the search worker and to cantUseCardWithCassiere, which decides whether this
     * cashier may use a found card.
     */
    private final Cassiere cassiere;
    private final ArrayList<PayedCardBasic> payedCardBasics;
    /**
     * Shared running total still due: every card added lowers it and every card removed raises it
     * again.
     */
    private final IUpdateTotal iUpdateTotal;
    private final PFidelityType type;

    private EditText edtNumeroCard;
    private ListView listCards;
    private TextView txtDaPagare;

    public PagamentoPayedCardDialog(Context context, Cassiere cassiere, ArrayList<PayedCardBasic> payedCardBasics, IUpdateTotal iUpdateTotal, PFidelityType type) {
        super(context);
        this.cassiere = cassiere;
        // Copied, so adding or removing cards here leaves the caller's list untouched; the caller
        // sees the outcome only through getPayedCardBasics.
        this.payedCardBasics = new ArrayList<>(payedCardBasics);
        this.iUpdateTotal = iUpdateTotal;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls bindView, so listCards is already bound when the click listener
        // below is attached.
        super.onCreate(savedInstanceState, R.layout.dialog_pagamento_payed_card);
        ((TextView) findViewById(R.id.titolo)).setText(type.equals(PFidelityType.GIFT_CARD) ? R.string.giftCard : R.string.prepagata);
        findViewById(R.id.btSearch).setOnClickListener(v -> cerca());
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        // The position maps straight into payedCardBasics because refresh builds the rows in the
        // same order from the same list.
        listCards.setOnItemClickListener((parent, view, position, id) -> rimuovi(payedCardBasics.get(position)));
        refresh();
    }

    private void cerca() {
        String numero = edtNumeroCard.getText().toString().trim();
        // An empty field does nothing and shows no message.
        if (numero.isEmpty())
            return;
        // A card already in this sale is refused before any network call; the comparison ignores
        // case.
        for (PayedCardBasic card : payedCardBasics) {
            if (card.getNumCard().equalsIgnoreCase(numero)) {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, type.equals(PFidelityType.GIFT_CARD) ? R.string.alredyGiftInVendita : R.string.alredyPrepagateInVendita);
                return;
            }
        }
        new ListGiftPrepagateWorker(getMContext(), new FilterPayCard(type, numero), cassiere, new IListCards() {
            @Override
            public void completeOperation(ArrayList<PayedCardBasic> cards, int totalRow) {
                // The search can return several cards, so only one whose number equals the typed
                // one, ignoring case, is used; the first such match wins.
                for (PayedCardBasic card : cards) {
                    if (card.getNumCard().equalsIgnoreCase(numero)) {
                        usa(card);
                        return;
                    }
                }
                // A card that is not found goes through the same path as a worker failure, so both
                // show an ERROR message; the code is not read there.
                errorResponse(-4, getString(type.equals(PFidelityType.GIFT_CARD) ? R.string.notFoundGiftCard : R.string.notFoundPrepagate));
            }

            @Override
            public void errorResponse(int code, String message) {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, message);
            }
        }).execute();
    }

    private void usa(PayedCardBasic card) {
        double daPagare = iUpdateTotal.getCurrentTotale();
        // A disabled card, one this cashier may not use, an empty balance, or nothing left to pay
        // stops here with a warning, and no lock is requested.
        if (!card.isAbilitata() || card.cantUseCardWithCassiere(cassiere) || card.getSaldo() <= 0 || daPagare <= 0) {
            MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.warning, R.string.cardNonUtilizzabile);
            return;
        }
        // On any nonzero code the card is not added and the total is left as it was.
        new CheckLockCardWorker(getMContext(), card, (pd, code, message) -> {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (code != 0) {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, message);
                return;
            }
            // The total is read again because it may have changed while the lock was pending. With
            // a balance of 50 and 30 due, the card covers 30 and the total drops to 0; with a
            // balance of 20 and 30 due, it covers 20 and 10 remains.
            double importo = Math.min(card.getSaldo(), iUpdateTotal.getCurrentTotale());
            card.setSaldoInConto(importo);
            payedCardBasics.add(card);
            iUpdateTotal.update(Precision.round(iUpdateTotal.getCurrentTotale() - importo, 2, 4));
            edtNumeroCard.setText("");
            refresh();
        }, CheckLockCardWorker.StatoType.BLOCCA).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void rimuovi(PayedCardBasic card) {
        // The unlock request is started without waiting for its result, and the card leaves the
        // sale at once.
        new CheckLockCardWorker(getMContext(), card, CheckLockCardWorker.StatoType.SBLOCCA).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        payedCardBasics.remove(card);
        // Its share goes back before saldoInConto is zeroed; in the other order nothing would be
        // added. A card that covered 30 with 0 due brings the total back to 30.
        iUpdateTotal.update(Precision.round(iUpdateTotal.getCurrentTotale() + card.getSaldoInConto(), 2, 4));
        card.setSaldoInConto(0);
        refresh();
    }

    private void refresh() {
        ArrayList<String> righe = new ArrayList<>();
        for (PayedCardBasic card : payedCardBasics)
            righe.add(card.getDescRigo(getMContext()) + "  " + Utils.decimalFormat(card.getSaldoInConto()));
        listCards.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_list_item_1, righe));
        txtDaPagare.setText(getString(R.string.cardDaPagare, Utils.decimalFormat(iUpdateTotal.getCurrentTotale())));
    }

    public ArrayList<PayedCardBasic> getPayedCardBasics() {
        return payedCardBasics;
    }

    @Override
    protected void bindView() {
        edtNumeroCard = findViewById(R.id.edtNumeroCard);
        listCards = findViewById(R.id.listCards);
        txtDaPagare = findViewById(R.id.txtDaPagare);
    }
}
