/*
 * bindView sets the tip title and wires both buttons: OK parses the text of txtCalcValue into
 * previousValue before dismissing, Cancel only dismisses.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

/**
 * Keypad asking for an amount (a custom tip). On confirm getPreviousValue is the amount typed;
 * closed otherwise it stays the starting value.
 */
public class CalculatorDialog extends BasicDialog {

    public enum TypeCalculator {
        MANCIA
    }

    private double previousValue;
    private TextView txtValue;

    public CalculatorDialog(Context context, double previousValue, TypeCalculator typeCalculator) {
        super(context);
        this.previousValue = previousValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_calculator);
    }

    @Override
    protected void bindView() {
        TextView txtTitle = findViewById(R.id.txtCalcTitle);
        txtTitle.setText(R.string.mancia);
        txtValue = findViewById(R.id.txtCalcValue);
        findViewById(R.id.btCalcCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btCalcOk).setOnClickListener(v -> {
            // Confirming unreadable text sets 0 rather than keeping the starting amount.
            previousValue = parse(txtValue.getText().toString());
            dismiss();
        });
    }

    private static double parse(String text) {
        // A comma becomes a dot before parsing: " 2,50 " gives 2.5, while "1.234,5" turns into
        // "1.234.5" and, like empty text, returns 0.
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double getPreviousValue() {
        return previousValue;
    }
}
