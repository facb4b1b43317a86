/*
 * Offers one button per bill of a table and returns the number tapped. onCreate asks the database
 * whether each bill number from 1 to getnConto is busy for the table and room, then adds a
 * ButtonConti per bill to llConti, marking the busy ones in the label. Each button stores its own
 * number before dismissing. Busy bills can still be chosen, because the mark appears only in the
 * text.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.gui.ButtonConti;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * Which bill of a table split into several: one button a bill, the busy ones marked. The chosen
 * bill (1..nConto) is read after dismiss, 0 when closed without a choice.
 */
public class SelectContiDialog extends BasicDialog {
    private final Tavolo tavolo;
    /**
     * Stays at its default 0 unless a bill button is pressed.
     */
    private int selectedConto;
    private TextView txtTitle;
    private LinearLayout llConti;
    private ImageButton btClose;

    public SelectContiDialog(Context context, Tavolo tavolo) {
        super(context);
        this.tavolo = tavolo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_select_conti);
        txtTitle.setText(getString(R.string.selectConto) + " - " + tavolo.getDescrizione());
        DBHandler dbHandler = DBHandler.getInstance(getMContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One database query per bill; when getnConto is 0 or less, no button is added.
        for (int n = 1; n <= tavolo.getnConto(); n++) {
            // Copy of n for the lambda, because the loop variable is not effectively final; for
            // example, the third button stores 3.
            final int conto = n;
            boolean occupato = dbHandler.getOccupatoByTavoloSalaAndConto(tavolo.getId(), tavolo.getIdSala(), n);
            ButtonConti bt = new ButtonConti(getMContext(), getString(R.string.contoN, n) + (occupato ? " - " + getString(R.string.contoOccupato) : ""), params);
            bt.setOnClickListener(v -> {
                selectedConto = conto;
                dismiss();
            });
            llConti.addView(bt);
        }
        btClose.setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtTitle);
        llConti = findViewById(R.id.llConti);
        btClose = findViewById(R.id.btClose);
    }

    public int getSelectedConto() {
        return selectedConto;
    }
}
