/*
 * Lets the cashier pick one discount button from the database list. The caller reads the choice
 * with getSelectdPulsanteSconto after the dialog closes, and it is null after Cancel or when
 * nothing was picked. onCreate sets up a vertical list with dividers and then starts a worker that
 * loads the rows off the UI thread and installs the adapter when they arrive.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.PulsantiScontiAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.PulsantiSconti;

import java.util.ArrayList;

public class PulsantiScontiDialog extends BasicDialog {
    private final DBHandler dbHandler;
    private RecyclerView listView;
    /**
     * Stays null until a row is chosen, and the Cancel button resets it to null.
     */
    private PulsantiSconti selectedPulsanteSconto;
    private ArrayList<PulsantiSconti> pulsantiSconti;

    public PulsantiScontiDialog(Context mContext) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_pulsanti_sconti);
        this.listView.setLayoutManager(new LinearLayoutManager(this.getMContext()));
        this.listView.addItemDecoration(new DividerItemDecoration(this.getMContext(), DividerItemDecoration.VERTICAL));
        // Started after the layout manager is set, so the adapter installed in onPostExecute goes
        // into a list that is ready to show it.
        new ScontiPulsantiWorker(this.getMContext()).execute();
    }

    public PulsantiSconti getSelectdPulsanteSconto() {
        return this.selectedPulsanteSconto;
    }

    @Override
    public void bindView() {
        this.listView = findViewById(R.id.listaSconti);
        findViewById(R.id.editAnnulla).setOnClickListener(view -> {
            this.selectedPulsanteSconto = null;
            this.dismiss();
        });
    }

    private class ScontiPulsantiWorker extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private CustomProgressDialog pd;

        public ScontiPulsantiWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            this.pd = new CustomProgressDialog(this.mContext);
            this.pd.setTitle(R.string.waiting);
            this.pd.setMessage(R.string.loadingDiscount);
            this.pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The list field is written on the background thread and read in onPostExecute on
                // the UI thread, which AsyncTask runs after this returns. A null result or any
                // exception gives false and a generic error.
                pulsantiSconti = dbHandler.getPulsantiSconti();
                return pulsantiSconti != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (this.pd.isShowing())
                this.pd.dismiss();
            if (aBoolean) {
                PulsantiScontiAdapter adapter = new PulsantiScontiAdapter(this.mContext, pulsantiSconti);
                adapter.setHandler(view -> {
                    // Closes the dialog only when the adapter reports a selection. A click that
                    // leaves getSelect null keeps the dialog open.
                    if (adapter.getSelect() != null) {
                        selectedPulsanteSconto = adapter.getSelect();
                        PulsantiScontiDialog.this.dismiss();
                    }
                });
                listView.setAdapter(adapter);
            } else
                MessageController.generateMessage(this.mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
        }
    }
}
