/*
 * Shows the order printers of the current operator's cash point in a list, either all of them or
 * only those tied to one product. onCreate prepares the RecyclerView and starts DataWorker.
 * DataWorker loads the printers from the database in the background, then on the UI thread reports
 * an error, reports that there are none, or fills the list.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.StpComanda;

import java.util.ArrayList;

public class StpComandeDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private RecyclerView listview;
    /**
     * 0 means no product filter; any other value restricts the list to the printers returned for
     * that product.
     */
    private final long idProdotto;

    public StpComandeDialog(Context mContext) {
        this(mContext, 0);
    }

    public StpComandeDialog(Context mContext, long idProdotto) {
        super(mContext);
        this.idProdotto = idProdotto;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle mBundle) {
        super.onCreate(mBundle, R.layout.dialog_stp_comande);
        listview.setLayoutManager(new LinearLayoutManager(getMContext()));
        listview.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));

        new DataWorker(getMContext()).execute();
    }

    @Override
    protected void bindView() {
        listview = findViewById(R.id.liststpcomande);
        findViewById(R.id.close_stpc).setOnClickListener(view -> dismiss());
    }

    private class DataWorker extends AsyncTask<Void, Boolean, Boolean> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private ArrayList<StpComanda> stpComande;

        public DataWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // When getAo returns null no query runs and stpComande stays null, so the result
                // is false and the user sees the generic error, not the empty-list notice.
                if (MobiPOSApplication.getAo(mContext) != null)
                    stpComande = idProdotto == 0 ? dbHandler.getStpComande(MobiPOSApplication.getAo(mContext).getIdPuntoCassa()) : dbHandler.getStpComandeByProduct(idProdotto, MobiPOSApplication.getAo(mContext).getIdPuntoCassa());
            } catch (Exception e) {
                return false;
            }
            return stpComande != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd.isShowing())
                pd.dismiss();
            if (!result)
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            else if (stpComande.isEmpty())
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.noPrinters);
            else
                listview.setAdapter(new AdapterBasicString<>(mContext, stpComande, stampante -> stampante.getDescrizione() + " - " + stampante.getIpAddress()));
        }
    }
}
