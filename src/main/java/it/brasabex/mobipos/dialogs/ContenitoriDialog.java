/*
 * Loads the containers in state PRONTO as checkboxes. A barcode entered in the field ticks each
 * matching box; it never unticks a box or confirms. Confirm copies the ticked containers into
 * inVendita and dismisses, while cancel dismisses with the list empty.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.StatoPreparazioneType;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;

/**
 * Picks the ready containers of the preparation points to move into the sale: by ticking them or
 * by reading their barcode. getInVendita is empty when the dialog was closed.
 */
public class ContenitoriDialog extends BasicDialog {

    private final DBHandler dbHandler;
    /**
     * Filled only by confirm, in display order.
     */
    private final ArrayList<Contenitore> inVendita = new ArrayList<>();
    private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private LinearLayout llContenitori;
    private EditText txtBarcode;

    public ContenitoriDialog(Context mContext) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_contenitori);
        ArrayList<Contenitore> contenitori = dbHandler.getContenitoriByStato(StatoPreparazioneType.PRONTO);
        // A null list leaves nothing to pick, so confirm returns an empty list.
        if (contenitori != null) {
            for (Contenitore contenitore : contenitori) {
                CheckBox checkBox = new CheckBox(getMContext());
                checkBox.setText(contenitore.getDescrizione() + " - " + contenitore.getBarcode());
                checkBox.setTextSize(18);
                checkBox.setTag(contenitore);
                checkBoxes.add(checkBox);
                llContenitori.addView(checkBox);
            }
        }
        // A read barcode ticks its container.
        txtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            // The input is trimmed and compared ignoring case. A code that matches nothing changes
            // nothing, and containers sharing a code are all ticked.
            String barcode = txtBarcode.getText().toString().trim();
            for (CheckBox checkBox : checkBoxes)
                if (((Contenitore) checkBox.getTag()).getBarcode().equalsIgnoreCase(barcode))
                    checkBox.setChecked(true);
            // The field is cleared so it is ready for the next read.
            txtBarcode.setText("");
            // Returning true marks the editor action as handled.
            return true;
        });
        findViewById(R.id.btnAnnullaContenitori).setOnClickListener(v -> dismiss());
        findViewById(R.id.btnConfermaContenitori).setOnClickListener(v -> {
            for (CheckBox checkBox : checkBoxes)
                if (checkBox.isChecked())
                    inVendita.add((Contenitore) checkBox.getTag());
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        llContenitori = findViewById(R.id.llContenitori);
        txtBarcode = findViewById(R.id.txtBarcodeContenitore);
    }

    public ArrayList<Contenitore> getInVendita() {
        return inVendita;
    }
}
