package it.brasabex.mobipos.fragments.estore;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.dialogs.estore.OrdiniDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ordini.IListOrdini;
import it.brasabex.mobipos.interfaces.ordini.IOrdiniFilterUpdate;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniAbstract;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.estore.ChangeStatusWorker;
import it.brasabex.mobipos.workers.estore.GetOrdineWorker;
import it.brasabex.mobipos.workers.estore.ListOrdiniWorker;
import it.brasabex.mobipos.workers.estore.PrintOrderWorker;

import java.util.function.Consumer;

/**
 * A channel's page of the orders dialog (layout fragment_ordini_tab): the list by filter, loaded
 * when the page first shows, and for the selected order its print, its state and its move into the
 * sale (unless the bill already holds an order). The page gives its list, its states and its detail.
 */
public abstract class ORTabOrdini<T extends AbstractOrdine> extends Fragment implements IOrdiniFilterUpdate, IListOrdini<T> {

    protected final Cassiere cassiere;
    protected final PuntoCassa pc;
    private final boolean hasOrder;
    /** The states that the till sets on this channel. */
    private final int[] stati;
    private FilterItemOrdiniAbstract filter;
    private boolean bound;
    private boolean loaded;

    protected ORTabOrdini(Cassiere cassiere, PuntoCassa pc, boolean hasOrder, FilterItemOrdiniAbstract filter, int[] stati) {
        this.cassiere = cassiere;
        this.pc = pc;
        this.hasOrder = hasOrder;
        this.filter = filter;
        this.stati = stati;
    }

    /** The order selected in the list, or null. */
    protected abstract T getItemSelected();

    protected abstract String getStatusLiteral(int stato);

    protected abstract void emettiScontrino(OrdiniDialog dialog, T ordine);

    /** Binds the page's list to its adapter and the shared buttons; loads the list. */
    protected View bind(View view, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        view.findViewById(R.id.stampa).setOnClickListener(v -> withRows(o -> new PrintOrderWorker(getContext(), Math.max(1, pc.getCopieEstore()), cassiere, pc, o, null).execute()));
        view.findViewById(R.id.cambiaStato).setOnClickListener(v -> withSelected(this::changeStatus));
        View scontrina = view.findViewById(R.id.scontrina);
        scontrina.setVisibility(hasOrder ? View.GONE : View.VISIBLE);
        scontrina.setOnClickListener(v -> withRows(o -> {
            if (getParentFragment() instanceof OrdiniDialog)
                emettiScontrino((OrdiniDialog) getParentFragment(), o);
            else if (getParentFragment() instanceof OrdiniCalendarDialog)
                ((OrdiniCalendarDialog) getParentFragment()).emettiScontrinoAndDismiss(o);
        }));
        bound = true;
        loaded = false;
        setSelectedTab();
        return view;
    }

    private void changeStatus(T o) {
        String[] nomi = new String[stati.length];
        for (int i = 0; i < stati.length; i++)
            nomi[i] = getStatusLiteral(stati[i]);
        new AlertDialog.Builder(getContext()).setTitle(R.string.changeStato)
                .setItems(nomi, (d, i) -> new ChangeStatusWorker(getContext(), o, stati[i], cassiere, l -> updateFilter(filter)).execute())
                .show();
    }

    private void withSelected(Consumer<T> action) {
        if (getItemSelected() == null)
            MessageController.generateMessage(getContext(), DialogType.WARNING, R.string.selectOrdine);
        else
            action.accept(getItemSelected());
    }

    /** The list holds the orders without their rows: these are loaded before the action. */
    protected void withRows(Consumer<T> action) {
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
        if (!loaded && bound)
            updateFilter(filter);
    }

    @Override
    public void errorResponse(int httpCode, String message) {
        MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, message);
    }
}
