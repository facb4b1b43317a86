/*
 * Collects the e-invoice administrative reference and reference document for a new invoice. The
 * references come from the customer's JSON list behind a blank first entry, and updateCustomer
 * reloads them when the customer changes. getFtPaData reads the chosen reference and the document
 * fields. It first checks that a chosen document type has an id, then builds FtPaData.
 */
package it.brasabex.mobipos.fragments.ftpa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tab Altro of a new invoice, the e-invoice data: one of the customer's administrative references
 * (its default one first chosen) and the reference document (type, id, date, job or agreement
 * code, CIG, CUP).
 */
public class FTTabAltro extends Fragment {
    /**
     * Not final because updateCustomer replaces it.
     */
    private Cliente cliente;
    /**
     * Index 0 is always the blank entry, so spinner positions line up with this list.
     */
    private final ArrayList<RiferimentoAmministrativo> riferimenti = new ArrayList<>();
    private SpinnerView spinnerRiferimento;
    private SpinnerView spinnerTipoContratto;
    private EditText identificativo;
    private DataTimePicker dataContratto;
    private EditText commessa;
    private EditText cig;
    private EditText cup;

    public FTTabAltro(Cliente cliente) {
        this.cliente = cliente;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ft_tab_altro, container, false);
        spinnerRiferimento = view.findViewById(R.id.spinnerRiferimento);
        spinnerTipoContratto = view.findViewById(R.id.spinnerTipoContratto);
        identificativo = view.findViewById(R.id.identificativoContratto);
        dataContratto = view.findViewById(R.id.dataContratto);
        commessa = view.findViewById(R.id.commessaContratto);
        cig = view.findViewById(R.id.cigContratto);
        cup = view.findViewById(R.id.cupContratto);
        spinnerTipoContratto.setEntries(getResources().getStringArray(R.array.tipoContratto));
        loadRiferimenti();
        return view;
    }

    public void updateCustomer(Cliente cliente) {
        this.cliente = cliente;
        // Before onCreateView the spinner is null; the new customer is then used when the view is
        // built.
        if (spinnerRiferimento != null)
            loadRiferimenti();
    }

    private void loadRiferimenti() {
        riferimenti.clear();
        // The blank entry gives the spinner a valid default and allows no administrative
        // reference.
        riferimenti.add(new RiferimentoAmministrativo("", "", false));
        if (cliente != null && cliente.getJsonRiferimenti() != null && !cliente.getJsonRiferimenti().trim().isEmpty()) {
            // Malformed JSON is only logged and leaves just the blank entry.
            try {
                riferimenti.addAll(Arrays.asList(new Gson().fromJson(cliente.getJsonRiferimenti(), RiferimentoAmministrativo[].class)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Entries show the description and the reference joined by " - ", or the reference alone
        // when the description is empty.
        spinnerRiferimento.setEntries(riferimenti, r -> r.getDescrizione().isEmpty() ? r.getRiferimento() : r.getDescrizione() + " - " + r.getRiferimento());
        // With several default references the last one ends up selected; with none, the blank
        // entry stays.
        for (int i = 0; i < riferimenti.size(); i++) {
            if (riferimenti.get(i).isPredefinito())
                spinnerRiferimento.setSelection(i);
        }
    }

    /**
     * The e-invoice data; null, after a warning, when a document type is chosen without its id.
     */
    public FtPaData getFtPaData() {
        // Nothing selected (-1) is treated as position 0, and the spinner position indexes
        // Fattura.TYPE_CONTRATTO directly. An empty type skips the id check and the date.
        String tipo = Fattura.TYPE_CONTRATTO[Math.max(0, spinnerTipoContratto.getSelectedItemPosition())];
        if (!tipo.isEmpty() && identificativo.getText().toString().trim().isEmpty()) {
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.insertIdContratto);
            return null;
        }
        // The reference uses the same clamp to position 0, which is the blank entry.
        RiferimentoAmministrativo riferimento = riferimenti.get(Math.max(0, spinnerRiferimento.getSelectedItemPosition()));
        // The date is sent in the international form only when there is a type and a picked date,
        // otherwise as empty text; the other fields are sent trimmed whatever the type.
        return new FtPaData(riferimento, new RiferimentoContratto(tipo, identificativo.getText().toString().trim(),
                tipo.isEmpty() || dataContratto.getData() == null ? "" : dataContratto.getDataInternational(),
                commessa.getText().toString().trim(), cig.getText().toString().trim(), cup.getText().toString().trim()));
    }
}
