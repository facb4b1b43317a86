/*
 * Works in two modes chosen by edit, hiding the views the other mode uses. Edit mode lists the VAT
 * rates and fills the name and quantity from the given voice, if any. Confirm saves the voice
 * through newOrUpdateVoceGenerica. Choose mode lists the saved voices and copies a voice's
 * quantity into the field when it is selected; confirm builds a new voice object from the choice
 * and the typed quantity. Both modes read the quantity the same way and close only when they have
 * a result or, in edit mode, after saving.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The generic voice under which a sale is grouped on the receipt. Without edit it offers the saved
 * voices (and the number of receipt lines) for the sale being paid; with edit it writes a new voice
 * (null) or the given one. After dismissal getVenditaVoceGenerica() is the chosen or saved voice,
 * null when none; isDismiss() tells that the dialog was closed without confirming.
 */
public class RaggruppaVenditaVoceGenericaDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final VenditaVoceGenerica voce;
    private final boolean edit;
    private VenditaVoceGenerica venditaVoceGenerica;
    /**
     * Only the close button sets this; a confirm, a back press or an outside tap leaves it false.
     */
    private boolean dismiss;

    private Spinner spnVoceGenerica, spnAliquota;
    private EditText edtVoceGenerica, edtQta;

    /**
     * Filled only in choose mode, as aliquote is only in edit mode; confirm reads the list that
     * matches the mode.
     */
    private ArrayList<VenditaVoceGenerica> voci;
    private ArrayList<AliquotaIva> aliquote;

    public RaggruppaVenditaVoceGenericaDialog(Context context) {
        this(context, null, false);
    }

    public RaggruppaVenditaVoceGenericaDialog(Context context, VenditaVoceGenerica voce, boolean edit) {
        super(context);
        this.dbHandler = DBHandler.getInstance(context);
        this.voce = voce;
        this.edit = edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_raggruppa_voce_generica);
        if (edit) {
            spnVoceGenerica.setVisibility(View.GONE);
            aliquote = dbHandler.getAliquoteIva();
            ArrayList<String> descrizioni = new ArrayList<>();
            // Index of the given voice's VAT rate in the list; it stays 0, the first rate, when
            // there is no voice, no rate or no match.
            int selected = 0;
            for (AliquotaIva aliquota : aliquote) {
                if (voce != null && voce.getAliquotaIva() != null && voce.getAliquotaIva().getId() == aliquota.getId())
                    selected = descrizioni.size();
                descrizioni.add(aliquota.getDescrizione());
            }
            spnAliquota.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_spinner_dropdown_item, descrizioni));
            spnAliquota.setSelection(selected);
            if (voce != null) {
                edtVoceGenerica.setText(voce.getVoceGenerica());
                // The stored quantity is truncated to a whole number for the field, so 2.7 shows
                // as 2.
                edtQta.setText(String.valueOf((int) voce.getQta()));
            } else {
                edtQta.setText("1");
            }
        } else {
            edtVoceGenerica.setVisibility(View.GONE);
            spnAliquota.setVisibility(View.GONE);
            voci = dbHandler.getVoceGeneriche();
            ArrayList<String> descrizioni = new ArrayList<>();
            for (VenditaVoceGenerica v : voci)
                descrizioni.add(v.getVoceGenerica() + (v.getAliquotaIva() != null ? " - " + v.getAliquotaIva().getDescrizione() : ""));
            spnVoceGenerica.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_spinner_dropdown_item, descrizioni));
            spnVoceGenerica.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Selecting a voice replaces the typed quantity with that voice's saved
                    // quantity.
                    edtQta.setText(String.valueOf((int) voci.get(i).getQta()));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Starts at 1 until a voice selection writes that voice's quantity into the field.
            edtQta.setText("1");
        }

        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss = true;
            dismiss();
        });
        findViewById(R.id.btConferma).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        int qta;
        try {
            // Anything below 1 or not a whole number becomes 1: "0" and "-3" give 1 through max,
            // while "" and "abc" give 1 through the catch.
            qta = Math.max(1, Integer.parseInt(edtQta.getText().toString().trim()));
        } catch (NumberFormatException e) {
            qta = 1;
        }
        if (edit) {
            // The name is saved in upper case using the device locale.
            String descrizione = edtVoceGenerica.getText().toString().trim().toUpperCase(Locale.getDefault());
            // An empty VAT list is refused too, because the selected rate could not be read from
            // it.
            if (descrizione.isEmpty() || aliquote.isEmpty()) {
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.warning, R.string.errorDescVoceGenerica);
                return;
            }
            // Id 0 asks for a new voice; an existing voice keeps its id so it is updated.
            VenditaVoceGenerica nuova = new VenditaVoceGenerica(voce != null ? voce.getId() : 0, qta, aliquote.get(spnAliquota.getSelectedItemPosition()), descrizione);
            long id = dbHandler.newOrUpdateVoceGenerica(nuova);
            // A non-positive id from the save gives a null result, yet the dialog still closes
            // below; the returned long id is cast to int.
            venditaVoceGenerica = id > 0 ? new VenditaVoceGenerica((int) id, qta, nuova.getAliquotaIva(), descrizione) : null;
        } else {
            if (voci.isEmpty()) {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.noVoceGenerica);
                return;
            }
            // The selected spinner position indexes voci directly, as both were built in the same
            // order.
            VenditaVoceGenerica scelta = voci.get(spnVoceGenerica.getSelectedItemPosition());
            // A new object carries the typed quantity, so the voice in the saved list keeps its
            // own quantity.
            venditaVoceGenerica = new VenditaVoceGenerica(scelta.getId(), qta, scelta.getAliquotaIva(), scelta.getVoceGenerica());
        }
        dismiss();
    }

    public VenditaVoceGenerica getVenditaVoceGenerica() {
        return venditaVoceGenerica;
    }

    public boolean isDismiss() {
        return dismiss;
    }

    @Override
    protected void bindView() {
        spnVoceGenerica = findViewById(R.id.spnVoceGenerica);
        spnAliquota = findViewById(R.id.spnAliquota);
        edtVoceGenerica = findViewById(R.id.edtVoceGenerica);
        edtQta = findViewById(R.id.edtQta);
    }
}
