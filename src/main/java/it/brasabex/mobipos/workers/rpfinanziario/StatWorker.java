package it.brasabex.mobipos.workers.rpfinanziario;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Computes the financial report of the filter from the sales in the database, off the UI thread,
 * and hands it (null on failure) to the listener with the progress dialog, which the listener
 * closes. A cashier with soloOperatore set sees only his own sales.
 */
public class StatWorker extends AsyncTask<Void, Void, ItemCompleteRapportoFinanziario> {

    public interface StatListener {
        void completeOperation(CustomProgressDialog dialog, ItemCompleteRapportoFinanziario data);
    }

    private final Context mContext;
    private final Cassiere cassiere;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final FilterRapportoFinanziario filter;
    private final StatListener listener;
    private CustomProgressDialog pd;

    public StatWorker(Context mContext, Cassiere cassiere, PuntoCassa pc, ActivationObject ao, FilterRapportoFinanziario filter, StatListener listener) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.pc = pc;
        this.ao = ao;
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.rfLoading);
        pd.show();
    }

    @Override
    protected ItemCompleteRapportoFinanziario doInBackground(Void... voids) {
        try {
            return DBHandler.getInstance(mContext).getRapportoFinanziario(filter, filter.getSoloOperatore() == 1 ? cassiere.getId() : 0);
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemCompleteRapportoFinanziario result) {
        listener.completeOperation(pd, result);
    }
}
