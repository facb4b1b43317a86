/*
 * Used as is by the cash-register and Satispay choice dialogs, which only pass a title and their
 * list of ChoiceModel; the buttons themselves come from ChoiceModel.getButton.
 */
package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.ChoiceModel;

import java.util.ArrayList;

/**
 * Offre una scelta tra pulsanti (uno per ChoiceModel): il tocco tiene il valore del pulsante e
 * chiude il dialog; chi lo apre legge getSelected() alla chiusura (-1: nessuna scelta).
 */
public class ChoiceBasicDialog extends BasicDialog {
    private final int title;
    private final ArrayList<ChoiceModel> choices;
    /**
     * Stays -1 when the X or a back press closes the dialog.
     */
    private int selected = -1;
    private TextView txtTitolo;
    private LinearLayout llChoices;
    private ImageButton close;

    public ChoiceBasicDialog(Context context, int title, ArrayList<ChoiceModel> choices) {
        super(context);
        this.title = title;
        this.choices = choices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_choice_basic);
        // The views are bound by the base onCreate, so this must follow it.
        txtTitolo.setText(title);
        for (ChoiceModel choice : choices)
            llChoices.addView(choice.getButton(getMContext(), v -> {
                // The value is read from the tapped view's tag as an int, and the dialog closes at
                // once, so only one choice is ever recorded.
                selected = (int) v.getTag();
                dismiss();
            }));
        close.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        txtTitolo = findViewById(R.id.titolo);
        llChoices = findViewById(R.id.llChoices);
        close = findViewById(R.id.close);
    }

    public int getSelected() {
        return selected;
    }
}
