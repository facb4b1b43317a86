/*
 * Shows the sales returned by GetMovimentiOnlineWorker in a list with dividers, titled for the
 * whole point of sale or for one table. The worker is started after onCreate and reports through
 * iListLoading. An empty result or an error is shown as a message whose button closes the dialog;
 * otherwise the list gets an ItemRowVenbanAdapter. The table, null for the whole point of sale, is
 * passed both to the title and to the worker.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ItemRowVenbanAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IListLoading;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.workers.venbans.GetMovimentiOnlineWorker;

import java.util.ArrayList;

/**
 * The sales that the cloud holds for this point of sale (every till), or for one table when the
 * rooms map opens it; a tap shows a sale's detail.
 */
public class MovimentiOnlineDialog extends BasicDialog {
    private final ActivationObject ao;
    private final Tavolo tavolo;
    private RecyclerView recyclerView;
    private TextView title;

    /**
     * Worker callback: the outcome is decided by whether the list is empty, and the success flag
     * is not read.
     */
    private final IListLoading<ItemListExpadable<Venban, VenbanRow>> iListLoading = new IListLoading<>() {
        @Override
        public void completeOperation(ArrayList<ItemListExpadable<Venban, VenbanRow>> items, boolean success) {
            if (items.isEmpty())
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.noMoviment, v -> dismiss());
            else
                recyclerView.setAdapter(new ItemRowVenbanAdapter(getMContext(), items));
        }

        @Override
        public void errorResponse(int code, String message) {
            // The message text comes from the worker as it is; the code is not shown.
            MessageController.generateMessage(getMContext(), DialogType.WARNING, message, v -> dismiss());
        }
    };

    public MovimentiOnlineDialog(Context mContext, ActivationObject ao) {
        // A null table makes the dialog cover every sale of the point of sale.
        this(mContext, ao, null);
    }

    public MovimentiOnlineDialog(Context mContext, ActivationObject ao, Tavolo tavolo) {
        super(mContext);
        this.ao = ao;
        this.tavolo = tavolo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_venban);
        title.setText(tavolo == null ? getString(R.string.movimentiOnline) : getString(R.string.movimentiOnlineTavolo, tavolo.getDescrizione()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getMContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        // Posting queues the worker on the UI thread, so it starts only after onCreate has
        // finished setting up the list.
        recyclerView.post(() -> new GetMovimentiOnlineWorker(getMContext(), ao, tavolo, iListLoading).execute());
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        recyclerView = findViewById(R.id.list);
        // The close button is bound here, not in onCreate, along with the views.
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
    }
}
