/*
 * Builds a three-column grid of buttons for bills 1 to MAX_CONTI and highlights the one passed in
 * as nConto. Tapping a button stores its number in selectedConto and dismisses; the close button
 * dismisses and leaves the starting value. The views are found in bindView and used here only
 * after super.onCreate has set the layout. The sale button of the layout is hidden because it has
 * no role here.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

/**
 * Chooses which of a table's bills (conti) to work on. Closing it without a choice keeps the bill
 * that was open.
 */
public class CambioContiBancoDialog extends BasicDialog {

    /**
     * Bills a table can hold at once.
     */
    private static final int MAX_CONTI = 9;

    /**
     * Starts as the bill passed in, so getSelectedConto returns it unchanged when no button is
     * tapped.
     */
    private int selectedConto;
    private TextView title;
    private ImageButton close;
    private GridLayout gridConti;
    private Button saleButton;

    public CambioContiBancoDialog(Context mContext, int nConto) {
        super(mContext);
        this.selectedConto = nConto;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_cambio_conti_banco);
        title.setText(R.string.selectConto);
        saleButton.setVisibility(View.GONE);
        close.setOnClickListener(v -> dismiss());
        gridConti.setColumnCount(3);
        for (int conto = 1; conto <= MAX_CONTI; conto++) {
            Button button = new Button(getMContext());
            button.setText(getString(R.string.contoN, conto));
            button.setTextSize(18);
            // Only the button matching the starting bill gets the red drawable. For example,
            // nConto 4 reddens the fourth button (second row, first column), while an nConto
            // outside 1..9 leaves every button plain.
            button.setBackground(getMContext().getResources().getDrawable(conto == selectedConto ? R.drawable.red_button_selector : R.drawable.cal_button_selector, getMContext().getTheme()));
            button.setTag(conto);
            button.setOnClickListener(v -> {
                // The loop variable changes each round and cannot be captured by the lambda, so
                // the bill number travels in the button's tag.
                selectedConto = (int) v.getTag();
                dismiss();
            });
            gridConti.addView(button);
        }
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        close = findViewById(R.id.annulla);
        gridConti = findViewById(R.id.gridrichiamaconti);
        saleButton = findViewById(R.id.sale);
    }

    public int getSelectedConto() {
        return selectedConto;
    }
}
