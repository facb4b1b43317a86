/*
 * onCreate fills the form from the given room, and one listener serves both buttons by switching
 * on the clicked view's id. Confirming parses the cover charge, checks both fields, and builds a
 * fresh Sala that copies every other field from the given one. selectedSala is set only on a valid
 * confirm, so closing leaves it null and the given room is never changed.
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
import it.brasabex.mobipos.models.Sala;

/**
 * Asks the description and cover charge of a new room (id 0) or of the given one. getSelectedSala
 * is the room as confirmed, null when the dialog was closed.
 */
public class NewOrEditSalaDialog extends BasicDialog {
    /**
     * Used only as a template: its id, price list, service fields and shop are copied into the
     * result.
     */
    private final Sala sala;
    private Sala selectedSala;
    private TextView txtTitle;
    private EditText edtDescrizione, edtCoperto;
    private Button btConferma;
    private ImageButton btClose;

    public NewOrEditSalaDialog(Context context, Sala sala) {
        super(context);
        this.sala = sala;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_new_edit_sala);
        // An id above 0 means an existing room.
        txtTitle.setText(sala.getId() > 0 ? R.string.editSala : R.string.addSala);
        edtDescrizione.setText(sala.getDescrizione());
        edtCoperto.setText(String.valueOf(sala.getCoperto()));

        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btConferma:
                    String descrizione = edtDescrizione.getText().toString().trim();
                    double coperto;
                    try {
                        // A comma is accepted as the decimal sign, so "2,50" gives 2.5. Text that
                        // does not parse becomes -1 so the check below rejects it. A charge of 0
                        // is allowed.
                        coperto = Double.parseDouble(edtCoperto.getText().toString().trim().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        coperto = -1;
                    }
                    if (descrizione.isEmpty() || coperto < 0) {
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.insertDescrizioneValid);
                        // break keeps the dialog open and selectedSala unchanged.
                        break;
                    }
                    // The boolean copertoObbligatorio is passed to the constructor as 1 or 0.
                    selectedSala = new Sala(sala.getId(), descrizione, coperto, sala.getIdListino(), sala.getCopertoObbligatorio() ? 1 : 0,
                            sala.getServizioPerc(), sala.isServizioAutomatico(), sala.getIdPuntoVendita());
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

    public Sala getSelectedSala() {
        return selectedSala;
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtTitle);
        edtDescrizione = findViewById(R.id.edtDescrizione);
        edtCoperto = findViewById(R.id.edtCoperto);
        btConferma = findViewById(R.id.btConferma);
        btClose = findViewById(R.id.btClose);
    }
}
