/*
 * Builds one block at runtime for each cash point passed in: a label with its description and a
 * row of three decimal fields for float, withdrawal and deposit. The fields go into three parallel
 * lists in the order of puntiCassa, so index i of each list belongs to the i-th cash point. The
 * confirm button only dismisses, leaving all reading and parsing to the caller.
 */
package it.brasabex.mobipos.dialogs.distinta;

import android.os.Bundle;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.PuntoCassa;

import java.util.ArrayList;

/**
 * The cash count asks here, for each other cash point, its float, withdrawals and deposits of
 * today; the caller reads the fields when the dialog is dismissed.
 */
public class MovimentiCassaAltriPVDialog extends BasicDialog {

    private final ArrayList<PuntoCassa> puntiCassa;
    /**
     * Once onCreate has run, this list has the same size and order as puntiCassa; before that it
     * is empty.
     */
    private final ArrayList<TextView> fondoCassa = new ArrayList<>();
    private final ArrayList<TextView> prelievi = new ArrayList<>();
    private final ArrayList<TextView> versamenti = new ArrayList<>();
    private LinearLayout llPuntiCassa;

    public MovimentiCassaAltriPVDialog(Context context, ArrayList<PuntoCassa> puntiCassa) {
        super(context);
        this.puntiCassa = puntiCassa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_movimenti_cassa_altri_pv);
        // llPuntiCassa is set only by bindView, so this loop depends on the layout being bound by
        // the super call above.
        for (PuntoCassa pc : puntiCassa) {
            TextView nome = new TextView(getMContext());
            nome.setText(pc.getDescrizione());
            llPuntiCassa.addView(nome);
            LinearLayout row = new LinearLayout(getMContext());
            fondoCassa.add(addField(row, R.string.fondoCassa));
            prelievi.add(addField(row, R.string.prelievo));
            versamenti.add(addField(row, R.string.versamento));
            llPuntiCassa.addView(row);
        }
        findViewById(R.id.btConfermaAltriPV).setOnClickListener(v -> dismiss());
    }

    private EditText addField(LinearLayout row, int hint) {
        EditText field = new EditText(getMContext());
        field.setHint(hint);
        // Number class with the decimal flag allows digits and a decimal point; without the signed
        // flag no minus can be typed.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Width 0 with weight 1 gives the three fields equal shares of the row's width.
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return field;
    }

    @Override
    protected void bindView() {
        llPuntiCassa = findViewById(R.id.llPuntiCassa);
    }

    /**
     * These getters return the live lists, not copies, and the lists stay empty until onCreate has
     * run.
     */
    public ArrayList<TextView> getFondoCassa() {
        return fondoCassa;
    }

    public ArrayList<TextView> getPrelievi() {
        return prelievi;
    }

    public ArrayList<TextView> getVersamenti() {
        return versamenti;
    }
}
