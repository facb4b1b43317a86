/*
 * Deletes a takeaway order. When room sharing is on, the delete is first sent to the other tills
 * through SaleController, and the order is removed from the local database only if the combined
 * status is empty. doInBackground reports the result as 200, 503 or 500, and onPostExecute maps
 * each of these to a handler call.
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
import it.brasabex.mobipos.models.tavoli.Asporto;

import java.util.HashMap;

public class DeleteAsportoWorker  extends AsyncTask<Void, Integer, Integer> {

    private CustomProgressDialog customProgressDialog = null;
    private final Context context;
    private final Asporto asporto;
    /**
     * Stays the empty map from the constructor unless sharing is active. It is passed to
     * completeOperation on success.
     */
    private HashMap<PuntoCassa, StatoComunicazioneSale> status = null;
    private final IClickCondSaleHandler iClickCondSaleHandler;

    public DeleteAsportoWorker(Context context, Asporto asporto, IClickCondSaleHandler iClickCondSaleHandler) {
        this.context = context;
        this.asporto = asporto;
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
            if(pv.isActiveCondividiSale(context))
                status = SaleController.deleteAsportoSocket(context, asporto, pc);

            // When the combined status is not empty, the local delete is skipped and the result is
            // still 200.
            if(SaleController.concactStatusComSale(context, status).isEmpty())
                if(!DBHandler.getInstance(context).deleteAsporto(asporto.getId()))
                    return 503;

        } catch (Exception e) {
            // Any exception, including one from the socket call, is printed and gives 500, which
            // shows the generic message.
            e.printStackTrace();
            return 500;
        }

        return 200;
    }

    @Override
    public void onPostExecute(Integer response) {
        if(customProgressDialog.isShowing())
            customProgressDialog.dismiss();
        // 503 means the local delete returned false and gets its own message. Any other code that
        // is not 200 falls to the generic error.
        switch (response)
        {
            case 200:
                iClickCondSaleHandler.completeOperation(status);
            break;
            case 503:
                iClickCondSaleHandler.errorOperation(context.getString(R.string.errorOnCompleteOperation));
            break;
            default:
                iClickCondSaleHandler.errorOperation(context.getString(R.string.generic_error));
            break;
        }
    }
}
