/*
 * Shows a full-screen list of commercial documents (Venban) that the cashier can filter, inspect,
 * or pick for import into the current sale. LoadMovimentiWorker reads one page from DBHandler,
 * using the adapter's current row count as the offset, and appends it to the adapter. The
 * mFirstLoader flag decides whether scrolling to the bottom may start another load. A search
 * clears the list and reloads from the start with the new filter. Callers read getVenban after
 * dismissal, which is null unless a document was confirmed.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.DocCommercialiAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;

import java.util.ArrayList;

public class ElencoDocumentiCommercialiDialog extends BasicDialog {

    private ImageButton close, search;
    private Button dettaglioMovimento, selezionaMovimento;
    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout ll1;
    /**
     * True while a load is running or after a load that added no rows; the scroll listener loads
     * more only when it is false.
     */
    private boolean mFirstLoader = true;
    private DocCommercialiAdapter myCustomAdapter;
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    /**
     * The document chosen for import; set only from the confirm dialog's positive button.
     */
    private Venban venban;

    public ElencoDocumentiCommercialiDialog(Context mContext, Cassiere cassiere) {
        super(mContext);
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_elenco_documenti_commerciali);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.close:
                    venban = null;
                    dismiss();
                    break;
                case R.id.selezionaMovimento:
                    // Selecting asks for confirmation first; the document is stored and this
                    // dialog closed only when the user answers yes.
                    if (myCustomAdapter.getSelected() != null) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext());
                        confirmDialog.setTitle(R.string.warning);
                        confirmDialog.setSubtitle(R.string.importDocumentInVend);
                        confirmDialog.setPositiveButton(R.string.yesnext, view12 -> {
                            venban = myCustomAdapter.getSelected();
                            dismiss();
                        });
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                        break;
                    } else
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.ftr1);
                    break;
                case R.id.search:
                    MovimentiVenbanFilterDialog movimentiFilter = new MovimentiVenbanFilterDialog(getMContext(), cassiere, filterItemMovimentiCassa);
                    // When the filter dialog closes, the list is emptied so the next load starts
                    // at offset 0, and the new filter is saved for later loads.
                    movimentiFilter.setOnDismissListener(dialog -> {
                        myCustomAdapter.getVenbans().clear();
                        myCustomAdapter.notifyDataSetChanged();
                        filterItemMovimentiCassa = movimentiFilter.getFilterItemMovimentiCassa();
                        new LoadMovimentiWorker(getMContext(), filterItemMovimentiCassa).execute();
                    });
                    movimentiFilter.show();
                    break;
                case R.id.dettaglioMovimento:
                    if (myCustomAdapter.getSelected() != null) {
                        MovimentoDettagliDialog md = new MovimentoDettagliDialog(getMContext(), myCustomAdapter.getSelected());
                        md.show();
                    } else
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.ftr1);
                    break;
            }
        };
        close.setOnClickListener(onClickListener);
        search.setOnClickListener(onClickListener);
        selezionaMovimento.setOnClickListener(onClickListener);
        dettaglioMovimento.setOnClickListener(onClickListener);

        //Implementazione SwipeRefresh
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A refresh does not clear the list: the load asks for rows after those already shown
            // and appends them.
            ll1.setVisibility(View.GONE);
            new LoadMovimentiWorker(getMContext(), filterItemMovimentiCassa).execute();
        });
        // The action bar stays hidden until the callback passed to the adapter shows it.
        ll1.setVisibility(View.GONE);
        myCustomAdapter = new DocCommercialiAdapter(getMContext(), new ArrayList<>(), view -> ll1.setVisibility(View.VISIBLE));
        listView.setAdapter(myCustomAdapter);
        listView.setLayoutManager(new LinearLayoutManager(getMContext()));
        listView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //Se l'utente ha raggiunto la fine della lista: scarica il contenuto e lo aggiunge in coda.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!swipeRefreshLayout.isRefreshing() && !mFirstLoader) {
                        swipeRefreshLayout.setRefreshing(true);
                        //Scarica i nuovi movimenti
                        new LoadMovimentiWorker(getMContext(), filterItemMovimentiCassa).execute();
                    }
                }
            }
        });
        //Recupero i movimenti dal database
        new LoadMovimentiWorker(getMContext(), filterItemMovimentiCassa).execute();
    }

    public Venban getVenban() {
        return venban;
    }

    @Override
    public void bindView() {
        ll1 = findViewById(R.id.ll);
        search = findViewById(R.id.search);
        listView = findViewById(R.id.listview);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        close = findViewById(R.id.close);
        dettaglioMovimento = findViewById(R.id.dettaglioMovimento);
        selezionaMovimento = findViewById(R.id.selezionaMovimento);
    }

    //Classe asincrona per il recupero dei dati dal database
    private class LoadMovimentiWorker extends AsyncTask<Void, Boolean, Boolean> {

        /**
         * Rows from this load only; this name hides the dialog's selected-document field inside
         * the worker.
         */
        private ArrayList<Venban> venban;
        private final Context mContext;
        private final FilterItemMovimentiCassa filterItemMovimentiCassa;
        private CustomProgressDialog pd;

        public LoadMovimentiWorker(Context mContext, FilterItemMovimentiCassa filterItemMovimentiCassa) {
            super();
            this.mContext = mContext;
            this.filterItemMovimentiCassa = filterItemMovimentiCassa;
            // Set in the constructor, before execute, so a scroll event in the meantime cannot
            // start a duplicate load.
            mFirstLoader = true;
        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
            this.pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The offset is the adapter's current row count, so each run returns the page after
            // the rows already listed.
            venban = dbHandler.getAllVenbans(myCustomAdapter.getVenbans().size(), filterItemMovimentiCassa, false);
            // True when this page or earlier pages have rows, so the "no movements" message
            // appears only when the whole list is empty.
            return !venban.isEmpty() || !myCustomAdapter.getVenbans().isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Errors while closing the progress dialog are printed and ignored, so the rows below
            // are still added to the list.
            try {
                if (pd.isShowing())
                    pd.dismiss();
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            myCustomAdapter.getVenbans().addAll(venban);
            if (success) {
                // A non-empty page turns on loading more by scrolling; an empty page leaves
                // mFirstLoader true and stops it.
                mFirstLoader = venban.isEmpty();
                myCustomAdapter.notifyDataSetChanged();
            } else
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.noMovimentSaved);
        }
    }
}
