/*
 * Looks a card up by number, as a gift card or a prepaid card depending on which search button is
 * pressed, and shows its balance. Only an exact match reveals the amount field and the add button.
 * The add button stores the amount on the card as a top-up, sets the added flag and closes the
 * dialog. The caller reads isAdded and getPayedCardBasic after dismissal.
 */
package it.brasabex.mobipos.dialogs.cards.paycard;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.cards.IListCards;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.filters.FilterPayCard;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.cards.payed.ListGiftPrepagateWorker;
import it.brasabex.utilslibrary.Utils;

/**
 * Sells a gift card or loads a prepaid card: the card is looked up on the cloud by its number,
 * its balance shown, and the amount to load is put in the sale (isAdded).
 */
public class ShowOperationCardDialog extends BasicDialog {

    private final Cassiere cassiere;
    /**
     * Null until a search finds an exact match; each new search clears it first.
     */
    private PayedCardBasic payedCardBasic;
    /**
     * Set only by the add button, so any other way of closing leaves it false.
     */
    private boolean added = false;
    private EditText txtNumeroCard, txtImportoCard;
    private TextView txtSaldoCard;

    public ShowOperationCardDialog(Context mContext, Cassiere cassiere) {
        super(mContext);
        this.cassiere = cassiere;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_show_operation_card);
        findViewById(R.id.btnCercaGift).setOnClickListener(v -> cerca(PFidelityType.GIFT_CARD));
        findViewById(R.id.btnCercaPrepagata).setOnClickListener(v -> cerca(PFidelityType.PREPAGATA));
        findViewById(R.id.btnAnnullaCard).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnAggiungiCard).setOnClickListener(v -> {
            // The amount is read from the field at tap time and is not compared with the card's
            // balance.
            double importo = Utils.zeroIfNullOrEmpty(txtImportoCard.getText().toString().trim());
            // With no card found, or an amount of zero or less, the dialog stays open and shows a
            // warning.
            if (payedCardBasic == null || importo <= 0) {
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.importoCardErrato);
                return;
            }
            payedCardBasic.setSaldoInConto(importo);
            // The card was found on the cloud, so the sale tops it up (the receipt prints its slip).
            payedCardBasic.setTypeOperazione(CardOperazioneType.RICARICA);
            added = true;
            dismiss();
        });
    }

    /**
     * The type chosen by the button goes into the search filter and also selects the not-found
     * message.
     */
    private void cerca(PFidelityType type) {
        String numero = txtNumeroCard.getText().toString().trim();
        if (numero.isEmpty())
            return;
        new ListGiftPrepagateWorker(getMContext(), new FilterPayCard(type, numero), cassiere, new IListCards() {
            @Override
            public void completeOperation(ArrayList<PayedCardBasic> cards, int totalRow) {
                // The search may match by part of the number, so only the card with this very
                // number is taken.
                payedCardBasic = null;
                for (PayedCardBasic card : cards)
                    if (card.getNumCard().equalsIgnoreCase(numero))
                        payedCardBasic = card;
                if (payedCardBasic == null) {
                    // On a miss, the balance text is cleared and the amount field and add button
                    // are hidden, so a card from an earlier search cannot be added.
                    txtSaldoCard.setText("");
                    txtImportoCard.setVisibility(View.GONE);
                    findViewById(R.id.btnAggiungiCard).setVisibility(View.GONE);
                    errorResponse(-4, getString(type.equals(PFidelityType.GIFT_CARD) ? R.string.notFoundGiftCard : R.string.notFoundPrepagate));
                    return;
                }
                // The balance line combines the card's row description with its current saldo.
                txtSaldoCard.setText(getString(R.string.saldoCard, payedCardBasic.getDescRigo(getMContext()), Utils.decimalFormat(payedCardBasic.getSaldo())));
                txtImportoCard.setVisibility(View.VISIBLE);
                findViewById(R.id.btnAggiungiCard).setVisibility(View.VISIBLE);
            }

            @Override
            public void errorResponse(int code, String message) {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, message);
            }
        }).execute();
    }

    @Override
    protected void bindView() {
        txtNumeroCard = findViewById(R.id.txtNumeroCard);
        txtImportoCard = findViewById(R.id.txtImportoCard);
        txtSaldoCard = findViewById(R.id.txtSaldoCard);
    }

    public PayedCardBasic getPayedCardBasic() {
        return payedCardBasic;
    }

    public boolean isAdded() {
        return added;
    }
}
