package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.MovimentoRisto;

/**
 * On the bill split screen, moves some pieces of a line of several (a long press on it) into the
 * bill being paid; the line keeps the rest. isComeFromCloseDialog tells that it was cancelled.
 */
public class SplitDishesDialog extends BasicDialog {

    private final MovimentoRisto movimento;
    private int qta = 1;
    private boolean comeFromCloseDialog;
    private TextView txtNumero;

    public SplitDishesDialog(Context context, MovimentoRisto movimento) {
        super(context);
        this.movimento = movimento;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_coperti);
        ((TextView) findViewById(R.id.txtTitoloCoperti)).setText(getString(R.string.dividiPiatto, movimento.getDescrizioneProdotto()));
        showQta();
        findViewById(R.id.btnMenoCoperti).setOnClickListener(v -> {
            if (qta > 1) {
                qta--;
                showQta();
            }
        });
        // At least one piece stays on the line.
        findViewById(R.id.btnPiuCoperti).setOnClickListener(v -> {
            if (qta < movimento.getQty() - 1) {
                qta++;
                showQta();
            }
        });
        findViewById(R.id.btnAnnullaCoperti).setOnClickListener(v -> {
            comeFromCloseDialog = true;
            dismiss();
        });
        findViewById(R.id.btnConfermaCoperti).setOnClickListener(v -> {
            DBHandler.getInstance(getMContext()).copyMovRistoAndRemoveqta(movimento.getId(), qta, 1);
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        txtNumero = findViewById(R.id.txtNumeroCoperti);
    }

    private void showQta() {
        txtNumero.setText(String.valueOf(qta));
    }

    public boolean isComeFromCloseDialog() {
        return comeFromCloseDialog;
    }
}
