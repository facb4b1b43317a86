package it.brasabex.mobipos.fragments.anagrafica.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterRiferimentiAmministrativi;
import it.brasabex.mobipos.dialogs.anagrafica.customer.NewOrEditRiferimentoAmministrativoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;

import java.util.ArrayList;

public class CLTabRiferimentiAmministrativi extends Fragment {

    /**
     * Componete che si occuperà di visualizzare la lista di riferimenti amministrativi
     */
    private RecyclerView listView;
    /**
     * Adapter per la visualizzazione dei riferimenti amministrativi
     */
    private AdapterRiferimentiAmministrativi adapterRiferimentiAmministrativi;
    /**
     * Elenco dei riferimenti amministrativi
     */
    private ArrayList<RiferimentoAmministrativo> riferimenti;
    /**
     * Gestore del tocco di un riferimento amministrativo con relativa apertina ActionItem
     */
    private QuickAction quickAction;
    /**
     * Listener per poter gestire il tasto cliccato sull'ActionItem
     */
    private final QuickAction.OnActionItemClickListener quickActionListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            // The cases must match the ids given to the ActionItems in onCreateView (0 edit, 1
            // delete). Any other id does nothing.
            switch (actionId) {
                //codice 0 per EDIT
                case 0:
                    //Si invoca la modale per la gestione del riferimento amministrativo
                    //Ora si deve trasferire tale dialog già popolata con la riga selezionata
                    NewOrEditRiferimentoAmministrativoDialog d = new NewOrEditRiferimentoAmministrativoDialog(getContext(), adapterRiferimentiAmministrativi.getItemSelectd(), riferimenti);
                    //Alla chiusura della modale si aggiorna la lista
                    d.setOnDismissListener(r -> adapterRiferimentiAmministrativi.notifyDataSetChanged());
                    d.show();
                    break;
                //codice 1 per DELETE
                case 1:
                    ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), R.string.warning, R.string.deleteRifAmministrativo);
                    // Removal happens only on the positive button and acts on whichever row the
                    // adapter holds as selected.
                    confirmDialog.setPositiveButton(R.string.yesnext, view -> adapterRiferimentiAmministrativi.removeSelect());
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                    break;
            }
        }
    };
    /**
     * Listener al tocco su un riferimento amministrativo
     */
    private final View.OnClickListener handler = v -> quickAction.show(v);

    /**
     * Listener al tocco su un pulsante FAB ossia l'aggiunta di un riferimento
     */
    private final View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            //Se si clicca sul pulsante FAB plus allora si invoca la modale per la gestione del riferimento amministrativo
            case R.id.fab_plus:
                /*
                 * Il getRiferimentoAmministrativo avrà come valore un riferimento amministrativo in caso essa sia stata salvata
                 * dall'utente oppure null nel caso in cui sia stato premuto su annulla.
                 */
                NewOrEditRiferimentoAmministrativoDialog d = new NewOrEditRiferimentoAmministrativoDialog(getContext(), riferimenti);
                // The new item goes to the adapter directly and skips the
                // hasRiferimento/hasDescrizione check that addItem applies. Duplicates are then
                // left to the dialog, which receives the same list.
                d.setOnDismissListener(di -> {
                    if (d.getRiferimentoAmministrativo() != null)
                        adapterRiferimentiAmministrativi.addItem(d.getRiferimentoAmministrativo());
                });
                d.show();
                break;
        }
    };

    /**
     * Metodo per la restituzione di tutti i riferimenti amministrativi inseriti
     */
    public ArrayList<RiferimentoAmministrativo> getRiferimenti() {
        // This returns the list passed to the constructor, not a copy.
        return this.riferimenti;
    }

    /**
     * Costruttore
     *
     * @param riferimenti elenco dei riferimenti amministrativi
     */
    public CLTabRiferimentiAmministrativi(ArrayList<RiferimentoAmministrativo> riferimenti) {
        // The list is kept by reference and must not be null. The stream checks, the dialogs and
        // the adapter all use it.
        this.riferimenti = riferimenti;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Si genera la view in questione
        final View v = inflater.inflate(R.layout.cl_tab_riferimenti_amministrativi, container, false);
        //Si trasfe le vriabili ai componenti del layout
        final FloatingActionButton f = v.findViewById(R.id.fab_plus);
        listView = v.findViewById(R.id.listview);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        //Si aggiunge ai punsanti FAB il listener per il tocco
        f.setOnClickListener(clickListener);
        //Si popolano i riferimenti amministrativi
        populatesRiferimentiAmministrativi();
        //Si genera il QuickAction per la gestione della selezione di un riferimento amministrativo
        quickAction = new QuickAction(getContext(), 0);
        // The ids 0 and 1 are the actionId values the quickActionListener switch expects.
        quickAction.addActionItem(new ActionItem(0, getString(R.string.edit), getContext().getDrawable(R.drawable.ic_edit)));
        quickAction.addActionItem(new ActionItem(1, getString(R.string.delete), getContext().getDrawable(R.drawable.ic_delete)));
        quickAction.setOnActionItemClickListener(quickActionListener);
        return v;
    }

    /**
     * Metodo per la poopolazione dell'adapter dei riferimenti amministrativi
     */
    private void populatesRiferimentiAmministrativi() {
        // The adapter exists only after onCreateView. Calling addItem or the menu actions before
        // then would dereference a null adapter.
        adapterRiferimentiAmministrativi = new AdapterRiferimentiAmministrativi(getContext(), riferimenti, handler);
        listView.setAdapter(adapterRiferimentiAmministrativi);
    }

    /**
     * Metodo per la verifica se esiste già un riferimento amministrativo con la stessa descrizione
     */
    private boolean hasDescrizione(String value) {
        // This is true as soon as one entry matches ignoring case, and false on an empty list.
        return riferimenti.stream().anyMatch(f -> f.getDescrizione().equalsIgnoreCase(value));
    }

    /**
     * Metodo per la verifica se il riferimento amministrativo è già stato inserito
     */
    private boolean hasRiferimento(String value) {
        return riferimenti.stream().anyMatch(f -> f.getRiferimento().equalsIgnoreCase(value));
    }

    public void addItem(RiferimentoAmministrativo r) {
        // The item is added only when neither its riferimento nor its descrizione already appears
        // in the list, ignoring case. So if "ABC" is present, "abc" is silently dropped, with no
        // message.
        if (!hasRiferimento(r.getRiferimento()) && !hasDescrizione(r.getDescrizione()))
            adapterRiferimentiAmministrativi.addItem(r);
    }
}
