/*
 * Shows the pending Satispay payments under the amount to pay and accepts the one tapped. carica
 * runs ListPaymentSatispayWorker and, in its callback, refills items and the list adapter together
 * so that positions match. accetta runs UpdatePaymentSatispayWorker with ACCEPT, and only on code
 * 200 stores the item and closes. The refresh button reruns carica.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.satispay.IListSatisPay;
import it.brasabex.mobipos.workers.epayments.satispay.ListPaymentSatispayWorker;
import it.brasabex.mobipos.workers.epayments.satispay.UpdatePaymentSatispayWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * The Satispay payments that the customers in the shop have sent and are still pending: a tap on
 * one accepts it and closes the dialog. After dismissal getSatisPayItem() is the accepted payment,
 * null when none was.
 */
public class SatispayListDialog extends BasicDialog {

    /**
     * Amount due, used only for display; the list is not filtered by it.
     */
    private final double totale;
    /**
     * Backs the list rows by position, and the item click listener indexes into it.
     */
    private final ArrayList<SatispayItem> items = new ArrayList<>();
    private SatispayItem satisPayItem;
    private ListView listPayments;

    public SatispayListDialog(Context context, double totale) {
        super(context);
        this.totale = totale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_satispay_list);
        ((TextView) findViewById(R.id.txtDaPagare)).setText(getString(R.string.cardDaPagare, Utils.decimalFormat(totale)));
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        findViewById(R.id.btRefresh).setOnClickListener(v -> carica());
        listPayments.setOnItemClickListener((parent, view, position, id) -> accetta(items.get(position)));
        carica();
    }

    private void carica() {
        new ListPaymentSatispayWorker(getMContext(), new IListSatisPay() {
            @Override
            public void completeOperation(ArrayList<SatispayItem> list, boolean hasMore) {
                // items and the adapter rows are rebuilt from the same list in the same order, so
                // a tap at position n maps to the nth payment.
                items.clear();
                items.addAll(list);
                ArrayList<String> righe = new ArrayList<>();
                for (SatispayItem item : items)
                    righe.add(Utils.decimalFormat(item.getTotale()) + (item.getCodeIdentifier().isEmpty() ? "" : "  " + item.getCodeIdentifier()));
                listPayments.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_list_item_1, righe));
            }

            @Override
            public void errorResponse(int code, String message) {
                // On error the list is emptied so no earlier payment can still be tapped, and then
                // the message is shown.
                items.clear();
                listPayments.setAdapter(null);
                MessageController.generateMessage(getMContext(), DialogType.INFO, message);
            }
        }).execute();
    }

    private void accetta(SatispayItem item) {
        new UpdatePaymentSatispayWorker(getMContext(), item.getId(), SatisPayController.PaymentAction.ACCEPT, (code, message) -> {
            // Any code other than 200 keeps the dialog open with the error message, and
            // satisPayItem stays unset.
            if (code == 200) {
                satisPayItem = item;
                dismiss();
            } else {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, message);
            }
        }).execute();
    }

    public SatispayItem getSatisPayItem() {
        return satisPayItem;
    }

    @Override
    protected void bindView() {
        listPayments = findViewById(R.id.listPayments);
    }
}
