package it.brasabex.mobipos.fragments.estore;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.estore.deliverect.OrdiniDeliverectAdapter;
import it.brasabex.mobipos.dialogs.estore.deliverect.DettaglioOrdineDeliverectDialog;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.dialogs.estore.OrdiniDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ordini.IListOrdini;
import it.brasabex.mobipos.interfaces.ordini.IOrdiniFilterUpdate;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniAbstract;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniDeliverect;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.estore.ChangeStatusWorker;
import it.brasabex.mobipos.workers.estore.GetOrdineWorker;
import it.brasabex.mobipos.workers.estore.ListOrdiniWorker;
import it.brasabex.mobipos.workers.estore.PrintOrderWorker;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The orders of the other delivery platforms (Deliverect) in the orders dialog: the list by filter,
 * the detail of the selected order, its print, its state, and its move into the sale (unless the
 * bill already holds an order).
 */
public class ORTabDeliverect extends Fragment implements IOrdiniFilterUpdate, IListOrdini<OrdineDeliverect> {

    /** The states that the till sets, as LiteralStatusDeliverect names them. */
    private static final int[] STATI = {40, 70, 80, 90, 100};

    private final Cassiere cassiere;
    private final PuntoCassa pc;
    private final boolean hasOrder;
    private FilterItemOrdiniAbstract filter = new FilterItemOrdiniDeliverect();
    private OrdiniDeliverectAdapter adapter;
    private boolean loaded;

    public ORTabDeliverect(Cassiere cassiere, PuntoCassa pc, boolean hasOrder) {
        this.cassiere = cassiere;
        this.pc = pc;
        this.hasOrder = hasOrder;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ordini_tab, container, false);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OrdiniDeliverectAdapter(getContext(), null, null);
        list.setAdapter(adapter);
        view.findViewById(R.id.dettaglioList).setVisibility(View.GONE);
        view.findViewById(R.id.dettaglio).setOnClickListener(v -> withRows(o -> new DettaglioOrdineDeliverectDialog(getContext(), o).show()));
        view.findViewById(R.id.stampa).setOnClickListener(v -> withRows(o -> new PrintOrderWorker(getContext(), Math.max(1, pc.getCopieEstore()), cassiere, pc, o, null).execute()));
        view.findViewById(R.id.cambiaStato).setOnClickListener(v -> withSelected(this::changeStatus));
        View scontrina = view.findViewById(R.id.scontrina);
        scontrina.setVisibility(hasOrder ? View.GONE : View.VISIBLE);
        scontrina.setOnClickListener(v -> withRows(o -> {
            if (getParentFragment() instanceof OrdiniDialog)
                ((OrdiniDialog) getParentFragment()).emettiScontrinoDeliverectAndDismiss(o);
            else if (getParentFragment() instanceof OrdiniCalendarDialog)
                ((OrdiniCalendarDialog) getParentFragment()).emettiScontrinoAndDismiss(o);
        }));
        loaded = false;
        setSelectedTab();
        return view;
    }

    private void changeStatus(OrdineDeliverect o) {
        String[] nomi = new String[STATI.length];
        for (int i = 0; i < STATI.length; i++)
            nomi[i] = OrdineDeliverect.getLiteralOrderStatus(getContext(), STATI[i]);
        new AlertDialog.Builder(getContext()).setTitle(R.string.changeStato)
                .setItems(nomi, (d, i) -> new ChangeStatusWorker(getContext(), o, STATI[i], cassiere, l -> updateFilter(filter)).execute())
                .show();
    }

    private void withSelected(Consumer<OrdineDeliverect> action) {
        if (adapter.getItemSelected() == null)
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.selectOrdine);
        else
            action.accept(adapter.getItemSelected());
    }

    /** The list holds the orders without their rows: these are loaded before the action. */
    private void withRows(Consumer<OrdineDeliverect> action) {
        withSelected(o -> new GetOrdineWorker<>(getContext(), o, (code, message) -> {
            if (code == 200)
                action.accept(o);
            else
                MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, message);
        }).execute());
    }

    @Override
    public void updateFilter(FilterItemOrdiniAbstract filter) {
        this.filter = filter;
        filter.resetLastRow();
        loaded = true;
        new ListOrdiniWorker<>(getContext(), filter, this).execute();
    }

    @Override
    public FilterItemOrdiniAbstract getFilter() {
        return filter;
    }

    /** The list is loaded when the page first shows. */
    @Override
    public void setSelectedTab() {
        if (!loaded && adapter != null)
            updateFilter(filter);
    }

    @Override
    public void completeOperation(ArrayList<OrdineDeliverect> ordini, int total) {
        adapter.clearItems();
        adapter.addItem(ordini);
    }

    @Override
    public void errorResponse(int httpCode, String message) {
        MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, message);
    }
}
