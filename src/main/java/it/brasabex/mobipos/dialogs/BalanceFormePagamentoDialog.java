/*
 * Lists the given meal vouchers in a dialog, one inflated row for each entry: bindView finds the
 * container and close button, and onCreate fills the container from the constructor's list.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Mostra i buoni pasto disponibili letti da Argentea: una riga per taglio, con descrizione,
 * numero di buoni e valore del buono.
 */
public class BalanceFormePagamentoDialog extends BasicDialog {
    /**
     * Kept by reference and read once in onCreate; an empty list shows no rows, a null one makes
     * the loop throw.
     */
    private final ArrayList<FormaPagamentoOne> buoni;
    private LinearLayout llBuoni;
    private ImageButton close;

    public BalanceFormePagamentoDialog(Context context, ArrayList<FormaPagamentoOne> buoni) {
        super(context);
        this.buoni = buoni;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_balance_forme_pagamento);
        for (FormaPagamentoOne buono : buoni) {
            // llBuoni as parent with attachToRoot false applies its layout params; the row joins
            // the container only through addView below.
            View row = LayoutInflater.from(getMContext()).inflate(R.layout.row_argentea_payment, llBuoni, false);
            ((TextView) row.findViewById(R.id.txtDescrizione)).setText(buono.getDescrizione());
            ((TextView) row.findViewById(R.id.txtNumBuoni)).setText(String.valueOf(buono.getQty()));
            ((TextView) row.findViewById(R.id.txtImporto)).setText(Utils.decimalFormat(buono.getTaglioMinimo()));
            llBuoni.addView(row);
        }
        close.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        llBuoni = findViewById(R.id.llBuoni);
        close = findViewById(R.id.close);
    }
}
