/*
 * Works in two modes chosen by whether daModificare is null. In edit mode the confirmed entry
 * replaces the old one in the caller's list at the same position. In new mode the entry is only
 * kept in a field, and the caller adds it after dismissal. Confirming checks the fields, checks
 * for clashes against the list, and clears any other default flag before saving. onCreate reads
 * the widget fields that bindView sets, so they must be bound before its code after super.onCreate
 * runs.
 */
package it.brasabex.mobipos.dialogs.anagrafica.customer;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;

import java.util.ArrayList;

/**
 * Dialog per l'inserimento o la modifica di un riferimento amministrativo del cliente. Lavora
 * sull'elenco del cliente: la modifica sostituisce la voce nell'elenco, un nuovo riferimento si
 * legge da getRiferimentoAmministrativo (null se annullato). Descrizione e riferimento sono
 * obbligatori e unici nell'elenco; un solo riferimento è predefinito.
 */
public class NewOrEditRiferimentoAmministrativoDialog extends BasicDialog {

    /**
     * Null for a new entry. The clash and default checks compare against it by reference so that
     * the entry being edited is skipped.
     */
    private final RiferimentoAmministrativo daModificare;
    /**
     * This is the caller's list and it is changed in place. Default flags are cleared in it, and
     * in edit mode the entry is replaced, before the dialog closes.
     */
    private final ArrayList<RiferimentoAmministrativo> riferimenti;
    /**
     * Set only when a new entry is confirmed. It stays null in edit mode and on close.
     */
    private RiferimentoAmministrativo riferimentoAmministrativo;
    private EditText descrizione;
    private EditText riferimento;
    private CheckBox predefinito;
    private ImageButton applyButton;
    private ImageButton closeButton;

    public NewOrEditRiferimentoAmministrativoDialog(Context context, ArrayList<RiferimentoAmministrativo> riferimenti) {
        this(context, null, riferimenti);
    }

    public NewOrEditRiferimentoAmministrativoDialog(Context context, RiferimentoAmministrativo daModificare, ArrayList<RiferimentoAmministrativo> riferimenti) {
        super(context);
        this.daModificare = daModificare;
        this.riferimenti = riferimenti;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_riferimento_amministrativo);
        if (daModificare != null) {
            descrizione.setText(daModificare.getDescrizione());
            riferimento.setText(daModificare.getRiferimento());
            predefinito.setChecked(daModificare.isPredefinito());
        }
        closeButton.setOnClickListener(v -> dismiss());
        applyButton.setOnClickListener(v -> {
            String desc = descrizione.getText().toString().trim();
            String rif = riferimento.getText().toString().trim();
            // Both values are trimmed first, so a field with only spaces counts as empty.
            if (desc.isEmpty() || rif.isEmpty()) {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorRifAmministrativo);
                return;
            }
            // A clash on either field is enough, ignoring case. For example, "Sede" clashes with
            // an existing "SEDE". The entry being edited may keep its own values.
            for (RiferimentoAmministrativo r : riferimenti) {
                if (r != daModificare && (r.getDescrizione().equalsIgnoreCase(desc) || r.getRiferimento().equalsIgnoreCase(rif))) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.rifAmministrativoEsistente);
                    return;
                }
            }
            RiferimentoAmministrativo nuovo = new RiferimentoAmministrativo(desc, rif, predefinito.isChecked());
            if (nuovo.isPredefinito()) {
                // Other defaults are swapped for new objects with the flag off, not changed in
                // place. If the new entry is not default, the list is left alone, so unticking the
                // current default leaves the list with none.
                for (int i = 0; i < riferimenti.size(); i++) {
                    RiferimentoAmministrativo r = riferimenti.get(i);
                    if (r != daModificare && r.isPredefinito())
                        riferimenti.set(i, new RiferimentoAmministrativo(r.getDescrizione(), r.getRiferimento(), false));
                }
            }
            // The edited entry keeps its position in the list.
            if (daModificare != null)
                riferimenti.set(riferimenti.indexOf(daModificare), nuovo);
            else
                riferimentoAmministrativo = nuovo;
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        descrizione = findViewById(R.id.descrizione);
        riferimento = findViewById(R.id.riferimento);
        predefinito = findViewById(R.id.predefinito);
        applyButton = findViewById(R.id.apply_dialog);
        closeButton = findViewById(R.id.close_dialog);
    }

    /**
     * Il nuovo riferimento salvato, null se la modale è stata annullata o era una modifica.
     */
    public RiferimentoAmministrativo getRiferimentoAmministrativo() {
        return riferimentoAmministrativo;
    }
}
