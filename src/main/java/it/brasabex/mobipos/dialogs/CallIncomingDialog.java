/*
 * Shows one button per number in the JSON array. Tapping a button stores that number in
 * numberSelect and dismisses the dialog; the close button dismisses without storing anything. The
 * caller reads getNumberSelect once the dialog is gone.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

/**
 * Choice among the waiting incoming calls (their numbers); getNumberSelect is the one tapped,
 * null when the dialog was closed.
 */
public class CallIncomingDialog extends BasicDialog {

    private final JSONArray numbers;
    /**
     * Set only by a number button's click, so it stays null when the close button ends the dialog.
     */
    private String numberSelect;

    public CallIncomingDialog(Context context, JSONArray numbers) {
        super(context);
        this.numbers = numbers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_call_incoming);
    }

    @Override
    protected void bindView() {
        LinearLayout llCalls = findViewById(R.id.llCallsIncoming);
        // optString turns each entry into text, so numbers stored as non-strings still appear; an
        // empty array leaves only the close button.
        for (int i = 0; i < numbers.length(); i++) {
            String number = numbers.optString(i);
            Button button = new Button(getMContext());
            button.setText(number);
            button.setOnClickListener(v -> {
                // The lambda captures this iteration's number, so each button hands back its own
                // entry.
                numberSelect = number;
                dismiss();
            });
            llCalls.addView(button);
        }
        findViewById(R.id.btCallsIncomingClose).setOnClickListener(v -> dismiss());
    }

    public String getNumberSelect() {
        return numberSelect;
    }
}
