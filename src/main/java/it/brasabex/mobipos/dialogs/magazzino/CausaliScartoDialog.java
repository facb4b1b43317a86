/*
 * Shows the waste reasons stored in the local database as a list and lets the user pick one, which
 * callers read through getScartoCausale once the dialog is dismissed. onCreate wires the close
 * button and the list layout, then starts a background Worker. The Worker reads the reasons and,
 * on success, installs an adapter whose row click stores the chosen entry and dismisses the
 * dialog. Pressing the close button leaves the selection null, so a dismiss listener can tell a
 * cancel from a choice by checking for null.
 */
package it.brasabex.mobipos.dialogs.magazzino;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;

import java.util.ArrayList;

public class CausaliScartoDialog extends BasicDialog {

    private final DBHandler dbHandler;

    private ImageButton closeDialog;
    private RecyclerView listView;

    private ArrayList<ScartoCausale> causaliScarto;
    /**
     * Chosen reason: stays null until a row is clicked, and is set back to null by the close
     * button.
     */
    private ScartoCausale scartoCausale;

    public ScartoCausale getScartoCausale() {
        return scartoCausale;
    }

    public CausaliScartoDialog(Context context) {
        super(context);
        dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_scarto_causali);

        closeDialog.setOnClickListener(v -> {
            scartoCausale = null;
            dismiss();
        });

        listView.setLayoutManager(new LinearLayoutManager(getMContext()));
        listView.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

        // Posting defers the load until onCreate has returned and starts the task from the UI
        // thread, where AsyncTask.execute must be called.
        listView.post(() -> new CausaliScartoDialog.Worker(getMContext()).execute());
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listaSconti);
        closeDialog = findViewById(R.id.editAnnulla);
    }

    /**
     * Reads the reasons off the UI thread into the outer causaliScarto field, with a progress
     * dialog covering the load from onPreExecute to onPostExecute.
     */
    private class Worker extends AsyncTask<Void, Boolean, Boolean> {
        private CustomProgressDialog pd;
        private final Context mContext;

        public Worker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingReasonScarto);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                causaliScarto = dbHandler.getCausaliScarto();
                // A null list counts as failure, so onPostExecute shows the generic error instead
                // of building an adapter over null.
                return causaliScarto != null;
            } catch (Exception e) {
                // Any database exception is swallowed here and surfaces only as the generic error
                // message.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (pd.isShowing())
                pd.dismiss();

            if (ok) {
                // The click uses each row view's Integer tag as the index into causaliScarto, so
                // the adapter's tag must match the list position.
                View.OnClickListener listener = v -> {
                    // Guards the lookup so an empty list can never be indexed.
                    if (causaliScarto != null && !causaliScarto.isEmpty()) {
                        scartoCausale = causaliScarto.get((Integer) v.getTag());
                        dismiss();
                    }
                };
                listView.setAdapter(new AdapterBasicString<>(mContext, causaliScarto, ScartoCausale::getDescrizione, listener));
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }
}
