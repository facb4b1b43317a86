/*
 * Builds one button per tip in the list given by the caller, with a label that depends on the
 * tip's type, and records the tapped tip in select before closing. Fixed and percentage tips are
 * chosen at once. A custom tip opens CalculatorDialog and is chosen only when a positive amount
 * comes back. The two totals given to the constructor are only shown as text and used to compute
 * the percentage amounts.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

/**
 * Choice of a tip: one key per tip with the amount it adds to the bill (a percentage on the total
 * without tips). A custom tip asks its amount on the calculator. getSelect is the chosen tip, null
 * when the dialog was closed.
 */
public class ManceDialog extends BasicDialog {

    private final ArrayList<Mancia> mance;
    private final double totaleSenzaMance;
    private final double manceInserite;
    /**
     * Stays null unless choose() accepts a tip, so the close button and a closed calculator both
     * leave it null.
     */
    private Mancia select;

    public ManceDialog(Context context, ArrayList<Mancia> mance, double totaleSenzaMance, double manceInserite) {
        super(context);
        this.mance = mance;
        this.totaleSenzaMance = totaleSenzaMance;
        this.manceInserite = manceInserite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_mance);
    }

    @Override
    protected void bindView() {
        ((TextView) findViewById(R.id.txtManceTotale)).setText(getString(R.string.manceTotale, Utils.decimalFormat(totaleSenzaMance)));
        ((TextView) findViewById(R.id.txtManceInserite)).setText(getString(R.string.manceInserite, Utils.decimalFormat(manceInserite)));
        LinearLayout llMance = findViewById(R.id.llMance);
        for (Mancia mancia : mance) {
            Button button = new Button(getMContext());
            button.setAllCaps(false);
            switch (mancia.getType()) {
                case PERCENTUALE:
                    // The amount shown is the total without tips times the percentage over 100,
                    // rounded to 2 decimals half up: 33.33 at 15% gives 4.9995, shown as 5.00.
                    button.setText(getString(R.string.manciaPercentuale, mancia.getDescrizione(), Utils.decimalFormat(mancia.getValore()),
                            Utils.decimalFormat(Precision.round(totaleSenzaMance * mancia.getValore() / 100, 2, BigDecimal.ROUND_HALF_UP))));
                    break;
                case VALORE:
                    button.setText(getString(R.string.manciaValore, mancia.getDescrizione(), Utils.decimalFormat(mancia.getValore())));
                    break;
                // Any other type, custom included, shows only its description, since its amount is
                // not known yet.
                default:
                    button.setText(mancia.getDescrizione());
                    break;
            }
            button.setOnClickListener(v -> choose(mancia));
            llMance.addView(button);
        }
        findViewById(R.id.btManceClose).setOnClickListener(v -> dismiss());
    }

    /**
     * Fixed and percentage tips return at once; only the custom type reaches the calculator.
     */
    private void choose(Mancia mancia) {
        if (mancia.getType() != Mancia.TypeInserimento.PERSONALIZZATO) {
            select = mancia;
            dismiss();
            return;
        }
        // The calculator opens at 0 in MANCIA mode; this dialog stays open behind it.
        CalculatorDialog calculatorDialog = new CalculatorDialog(getMContext(), 0, CalculatorDialog.TypeCalculator.MANCIA);
        calculatorDialog.setOnDismissListener(d -> {
            // Only a positive value is accepted: zero or a closed calculator leaves this dialog
            // open with nothing chosen.
            if (calculatorDialog.getPreviousValue() > 0) {
                // The value is written into the same Mancia object held in the caller's list, so
                // it remains on that element afterwards.
                mancia.setValore(calculatorDialog.getPreviousValue());
                select = mancia;
                dismiss();
            }
        });
        calculatorDialog.show();
    }

    public Mancia getSelect() {
        return select;
    }
}
