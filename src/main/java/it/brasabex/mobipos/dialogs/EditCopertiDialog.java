/*
 * Adjusts a count with minus and plus buttons, reusing the cover dialog's layout under a different
 * title. Confirm keeps the count, and the cancel button restores the starting value.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

/**
 * Chooses how many people share the bill (split in equal parts). getQta gives the number chosen,
 * or the starting one when the dialog is cancelled; it never goes below 1.
 */
public class EditCopertiDialog extends BasicDialog {

    private final int qtaIniziale;
    private int qta;
    private TextView txtNumeroCoperti;

    public EditCopertiDialog(Context context, int qta) {
        super(context);
        // A starting value of 0 or below becomes 1.
        this.qtaIniziale = Math.max(qta, 1);
        this.qta = this.qtaIniziale;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_coperti);
        ((TextView) findViewById(R.id.txtTitoloCoperti)).setText(R.string.contoRomanaPersone);
        showQta();
        findViewById(R.id.btnMenoCoperti).setOnClickListener(v -> {
            // Minus stops at 1; plus has no upper bound.
            if (qta > 1) {
                qta--;
                showQta();
            }
        });
        findViewById(R.id.btnPiuCoperti).setOnClickListener(v -> {
            qta++;
            showQta();
        });
        findViewById(R.id.btnAnnullaCoperti).setOnClickListener(v -> {
            // The value is restored before dismiss, so getQta reads the starting value.
            qta = qtaIniziale;
            dismiss();
        });
        findViewById(R.id.btnConfermaCoperti).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        txtNumeroCoperti = findViewById(R.id.txtNumeroCoperti);
    }

    private void showQta() {
        txtNumeroCoperti.setText(String.valueOf(qta));
    }

    public int getQta() {
        return qta;
    }
}
