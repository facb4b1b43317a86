/*
 * Shows a grid of cashier operators read from the database, one OperatoriLinear tile per operator,
 * and forwards every tile tap to the single listener the caller passes in. The optional close
 * button goes to that same listener. Tiles are added in onCreate after a short delay, so their
 * width can be computed from the grid's width. withClose decides both whether the close button is
 * visible and whether a tile tap also dismisses the dialog.
 */
package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.gui.OperatoriLinear;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

public class OperatoriChoiceDialog extends BasicDialog {
    private final DBHandler dbHandler;
    /**
     * Caps the grid at four columns per row; with fewer operators the column count shrinks to
     * match.
     */
    private static int NUMCOL = 4;
    private ImageButton close;
    private GridLayout scrollOperatori;
    private ArrayList<Cassiere> tastiOperatori;
    //Variabile relativa al click operatore da passare a entrambi i tasti
    private View.OnClickListener clickOperatore;
    /**
     * When false, the close button is hidden and tapping an operator leaves the dialog open, so
     * the caller's listener must dismiss it itself.
     */
    private boolean withClose;

    public OperatoriChoiceDialog(Context context, View.OnClickListener clickOperatore) {
        this(context, clickOperatore, false);
    }

    public OperatoriChoiceDialog(Context context, View.OnClickListener clickOperatore, boolean withClose) {
        super(context);
        dbHandler = DBHandler.getInstance(context);
        this.clickOperatore = clickOperatore;
        this.withClose = withClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_choice_operatori);
        tastiOperatori = dbHandler.getOperatori();
        // With 6 operators this gives 4 columns (two rows), and with 2 operators it gives 2
        // columns, so the tiles span the row width.
        scrollOperatori.setColumnCount(Math.min(NUMCOL, tastiOperatori.size()));
        scrollOperatori.removeAllViews();
        if (!withClose)
            close.setVisibility(View.GONE);

        // Dismisses first and then calls the operator listener with the close view, so that
        // listener has to tell the close button apart from a tile by the view it receives.
        close.setOnClickListener(view -> {
            dismiss();
            clickOperatore.onClick(view);
        });

        // The grid width is read only after a 150 ms delay, once the dialog has had time to lay
        // out. Each tile gets the width divided by the column count, e.g. 800 px over 4 columns
        // gives 200 px tiles.
        scrollOperatori.postDelayed(() -> {
            for (Cassiere tto : tastiOperatori) {
                OperatoriLinear op = new OperatoriLinear(getMContext(), tto,
                        scrollOperatori.getWidth() / scrollOperatori.getColumnCount());
                op.setOnClickListener(view -> {
                    if (withClose)
                        dismiss();
                    clickOperatore.onClick(view);
                });
                scrollOperatori.addView(op);
            }
        }, 150);
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close);
        scrollOperatori = findViewById(R.id.scrollOperatori);
    }
}
