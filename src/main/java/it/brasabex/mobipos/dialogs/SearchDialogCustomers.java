/*
 * Fragment dialog that searches customers in the local database and returns the one tapped.
 * instance packs every option into the arguments bundle, and instaceDialog reads them back.
 * onCreateView builds the search box, the result list and the cerca listener, which queries by
 * text or by phone and refills clienti and the adapter in the same order. A tap checks tax data
 * when that is required, stores cliente and dismisses; when a phone number was passed, the search
 * runs at once with it.
 */
package it.brasabex.mobipos.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Search of a customer by name, company name, tax code or VAT number (or by the phone number of an
 * incoming call). A tap on a row chooses it and closes the dialog; after dismissal getCliente() is
 * the chosen customer, null when the dialog was closed. With conDatiFiscali only customers with a
 * tax code or VAT number can be chosen; with conLimite the first 50 matches are listed.
 */
public class SearchDialogCustomers extends FragmentCustomDialog {
    private static final String TAG = "dialog_search_customers";

    private Cliente cliente;
    private Cassiere cassiere;
    private int titolo;
    private boolean conDatiFiscali, conLimite;
    private String numero;
    private final ArrayList<Cliente> clienti = new ArrayList<>();

    /**
     * Overload without a phone number: it passes an empty string, which turns off the phone lookup
     * path.
     */
    public static SearchDialogCustomers instance(Cliente cliente, Cassiere cassiere, int titolo, boolean conDatiFiscali, boolean conLimite) {
        return instance(cliente, cassiere, titolo, conDatiFiscali, "", conLimite);
    }

    public static SearchDialogCustomers instance(Cliente cliente, Cassiere cassiere, int titolo, boolean conDatiFiscali, String numero, boolean conLimite) {
        Bundle args = new Bundle();
        // All options travel in the arguments bundle so that the framework can recreate the
        // fragment with them; Cliente and Cassiere are therefore stored as Serializable.
        args.putSerializable("cliente", cliente);
        args.putSerializable("cassiere", cassiere);
        args.putInt("titolo", titolo);
        args.putBoolean("conDatiFiscali", conDatiFiscali);
        args.putString("numero", numero);
        args.putBoolean("conLimite", conLimite);
        SearchDialogCustomers fragment = new SearchDialogCustomers();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void instaceDialog() {
        super.instaceDialog();
        cassiere = (Cassiere) getArguments().getSerializable("cassiere");
        titolo = getArguments().getInt("titolo");
        conDatiFiscali = getArguments().getBoolean("conDatiFiscali");
        // Defaults to an empty string when missing, which keeps numero non-null for the isEmpty
        // checks below.
        numero = getArguments().getString("numero", "");
        conLimite = getArguments().getBoolean("conLimite");
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.dialog_search_customers);
        DBHandler dbHandler = DBHandler.getInstance(getContext());
        ((TextView) view.findViewById(R.id.titolo)).setText(titolo);
        EditText edtSearch = view.findViewById(R.id.edtSearch);
        ListView list = view.findViewById(R.id.listClienti);
        // The current customer only pre-fills the box with its description; no search runs until
        // the button is pressed, unless a phone number was passed.
        Cliente attuale = (Cliente) getArguments().getSerializable("cliente");
        if (attuale != null)
            edtSearch.setText(attuale.getDescrizione());

        View.OnClickListener cerca = v -> {
            clienti.clear();
            String testo = edtSearch.getText().toString().trim();
            try {
                // The phone query is used only when a number was passed and the box still holds
                // exactly that number. For example, with numero "333" and box "333" the code calls
                // getClientiByPhone, but with box "Rossi" it calls getClientiByText. Any exception
                // leaves the list empty.
                clienti.addAll(numero.isEmpty() || !testo.equals(numero) ? dbHandler.getClientiByText(testo, conLimite, true) : dbHandler.getClientiByPhone(numero));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<String> righe = new ArrayList<>();
            for (Cliente c : clienti)
                righe.add(c.getDescrizione() + (c.getPiva().isEmpty() ? (c.getCf().isEmpty() ? "" : " - " + c.getCf()) : " - " + c.getPiva()));
            list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, righe));
        };
        list.setOnItemClickListener((parent, v, position, id) -> {
            // clienti and the adapter rows were built in the same loop, so the position indexes
            // the same customer.
            Cliente scelto = clienti.get(position);
            // With conDatiFiscali, a customer with neither tax code nor VAT number is refused with
            // a warning, and the dialog stays open.
            if (conDatiFiscali && scelto.getCf().isEmpty() && scelto.getPiva().isEmpty()) {
                MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.warning, R.string.CFPIVAInvalid);
                return;
            }
            cliente = scelto;
            dismiss();
        });
        view.findViewById(R.id.btSearch).setOnClickListener(cerca);
        view.findViewById(R.id.btClose).setOnClickListener(v -> dismiss());
        // Runs after the listeners are wired so that the incoming-call search fills the list
        // immediately; the number replaces any customer description set above.
        if (!numero.isEmpty()) {
            edtSearch.setText(numero);
            cerca.onClick(edtSearch);
        }
        return view;
    }

    public Cliente getCliente() {
        return cliente;
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Always shown under the fixed TAG.
        super.show(fragmentManager, TAG);
    }
}
