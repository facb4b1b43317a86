/*
 * Changes the state of a takeaway order (Asporto) on a background thread while a progress dialog
 * is shown. It then reports the outcome to an optional handler. When room sharing is active, the
 * new state is first sent through SaleController.updateStatoAsportoSocket, whose per-PuntoCassa
 * map replaces status. The local database is updated in every case, and the numeric result picks
 * the handler callback.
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
import it.brasabex.mobipos.models.vendite.Venban;

import java.util.HashMap;

public class UpdateStatoAsportoWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context context;
    private final IClickCondSaleHandler iClickCondSaleHandler;
    private final Asporto asporto;
    private final Venban venban;
    private final Asporto.Stato stato;
    private CustomProgressDialog customProgressDialog;
    /**
     * Starts as an empty map and is replaced only when sharing is active, so with sharing off the
     * handler receives an empty map.
     */
    private HashMap<PuntoCassa, StatoComunicazioneSale> status;

    public UpdateStatoAsportoWorker(Context context, Asporto asporto, Asporto.Stato stato, IClickCondSaleHandler iClickCondSaleHandler) {
        // Without a Venban argument, venban stays null for the whole task.
        this(context, asporto, stato, null, iClickCondSaleHandler);
    }

    public UpdateStatoAsportoWorker(Context context, Asporto asporto, Asporto.Stato stato, Venban venban, IClickCondSaleHandler iClickCondSaleHandler) {
        this.context = context;
        this.status = new HashMap<>();
        this.asporto = asporto;
        this.venban = venban;
        this.stato = stato;
        this.iClickCondSaleHandler = iClickCondSaleHandler;
    }

    @Override
    public void onPreExecute() {
        customProgressDialog = new CustomProgressDialog(context, R.string.waiting, R.string.loadingOperation);
        customProgressDialog.show();
    }

    @Override
    public Integer doInBackground(Void... params) {
        try {
            PuntoVendita pv = MobiPOSApplication.getPv(context);
            PuntoCassa pc = MobiPOSApplication.getPc(context);

            if (pv.isActiveCondividiSale(context))
                status = SaleController.updateStatoAsportoSocket(context, pc, asporto, venban, stato);

            // The ternary binds after &&, so updateScontrinoatoAsporto runs only when the
            // shared-room check gives an empty result and the target state is SCONTRINATO. Every
            // other case, including SCONTRINATO with a non-empty result, goes through
            // updateStatoAsporto. A false from whichever update ran gives 503.
            if (SaleController.concactStatusComSale(context, status).isEmpty() && stato.equals(Asporto.Stato.SCONTRINATO) ?
                    !DBHandler.getInstance(context).updateScontrinoatoAsporto(asporto, venban) :
                    !DBHandler.getInstance(context).updateStatoAsporto(asporto, -2.0, stato))
                return 503;
            return 200;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, from the settings lookup, the socket call or the database, becomes
            // 500; onPostExecute shows the same generic error for 500 and 503.
            return 500;
        }
    }

    @Override
    public void onPostExecute(Integer integer) {
        if (customProgressDialog.isShowing())
            customProgressDialog.dismiss();

        if (iClickCondSaleHandler != null) {
            if (integer == 200) {
                iClickCondSaleHandler.completeOperation(status);
            } else {
                iClickCondSaleHandler.errorOperation(context.getString(R.string.generic_error));
            }
        }
    }
}
