/*
 * Unlike the room dialog, it changes the given table in place. A valid confirm sets the
 * description on that same object and hands it back through getSelectedTavolo. Closing leaves both
 * the table and selectedTavolo untouched, so the caller's instance changes only on confirm.
 */
package it.brasabex.mobipos.dialogs.anagrafica.risto;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.tavoli.Tavolo;

/**
 * Asks the description of a new table (id 0) or of the given one. getSelectedTavolo is the table
 * as confirmed, null when the dialog was closed.
 */
public class NewOrEditTavoloDialog extends BasicDialog {
    /**
     * The caller's table, whose description is overwritten on a valid confirm.
     */
    private final Tavolo tavolo;
    /**
     * After a confirm it is the very same reference as tavolo. Otherwise it is null.
     */
    private Tavolo selectedTavolo;
    private TextView txtTitle;
    private EditText edtDescrizione;
    private Button btConferma;
    private ImageButton btClose;

    public NewOrEditTavoloDialog(Context context, Tavolo tavolo) {
        super(context);
        this.tavolo = tavolo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_new_edit_tavolo);
        // An id above 0 means an existing table.
        txtTitle.setText(tavolo.getId() > 0 ? R.string.editTavolo : R.string.addTavolo);
        edtDescrizione.setText(tavolo.getDescrizione());

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btConferma:
                    String descrizione = edtDescrizione.getText().toString().trim();
                    // A description of only spaces is rejected. break keeps the dialog open
                    // without touching the table.
                    if (descrizione.isEmpty()) {
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.insertDescrizioneValid);
                        break;
                    }
                    // The caller's object is updated before dismiss, so it holds the new
                    // description even before getSelectedTavolo is read.
                    tavolo.setDescrizione(descrizione);
                    selectedTavolo = tavolo;
                    dismiss();
                    break;
                case R.id.btClose:
                    dismiss();
                    break;
            }
        };
        btConferma.setOnClickListener(listener);
        btClose.setOnClickListener(listener);
    }

    public Tavolo getSelectedTavolo() {
        return selectedTavolo;
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtTitle);
        edtDescrizione = findViewById(R.id.edtDescrizione);
        btConferma = findViewById(R.id.btConferma);
        btClose = findViewById(R.id.btClose);
    }
}
