/*
 * Saves a new or changed takeaway order. When room sharing is on, takeaway orders are first synced
 * with the other tills. The order is written locally only when the combined sync status comes back
 * empty. The rider description is also stored when there is one. doInBackground returns an
 * HTTP-like code that onPostExecute turns into a call on the handler.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;

import java.util.HashMap;

public class CreaModificaAsportoWorker extends AsyncTask<Void, Integer, Integer> {

    private CustomProgressDialog customProgressDialog = null;
    private final Context context;
    private final Asporto asporto;
    private final DBHandler dbHandler;
    /**
     * Starts as an empty map and is replaced only when sharing is active. The same map is later
     * handed to completeOperation.
     */
    private HashMap<PuntoCassa, StatoComunicazioneSale> status = null;
    private final IClickCondSaleHandler iClickCondSaleHandler;

    public CreaModificaAsportoWorker(Context context, Asporto asporto, IClickCondSaleHandler iClickCondSaleHandler) {
        this.asporto = asporto;
        this.context = context;
        this.dbHandler = DBHandler.getInstance(context);
        this.status = new HashMap<>();
        this.iClickCondSaleHandler = iClickCondSaleHandler;
    }

    @Override
    public void onPreExecute(){
        customProgressDialog = new CustomProgressDialog(context, R.string.waiting, R.string.loadingOperation);
        customProgressDialog.show();
    }

    @Override
    public Integer doInBackground(Void... voids) {

        try {
            PuntoVendita pv = MobiPOSApplication.getPv(context);
            PuntoCassa pc = MobiPOSApplication.getPc(context);
            // With sharing off, status stays the empty map from the constructor.
            if(pv.isActiveCondividiSale(context))
                status = SaleController.sincronizzaAsportiSocket(context, pc, FilterAsporto.syncFilter());

            // A non-empty combined status skips the local save but still ends with 200, so
            // completeOperation gets that status.
            if(SaleController.concactStatusComSale(context, status).isEmpty())
            {
                if(!dbHandler.newUpdateAsporto(asporto, pc))
                    return 503;

                // getDescRider must not be null, or isEmpty throws and the worker returns 500.
                if(!asporto.getDescRider().isEmpty())
                    dbHandler.createRider(asporto.getDescRider());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 500;
        }

        return 200;
    }

    @Override
    public void onPostExecute(Integer response) {
        if(customProgressDialog.isShowing())
            customProgressDialog.dismiss();
        // Only 200 counts as success, and 503 and 500 both show the same generic error message.
        switch (response)
        {
            default:
                iClickCondSaleHandler.errorOperation(context.getString(R.string.generic_error));
            break;
            case 200:
                iClickCondSaleHandler.completeOperation(status);
            break;
        }
    }
}
