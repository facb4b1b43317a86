/*
 * Synchronises one table's bill with the other tills through SaleController in the background,
 * behind a progress dialog. It then passes the per-till status map to a handler, or reports a
 * generic error. When isActiveCondividiSale is false for the current sale point no synchronisation
 * call is made, and the handler receives an empty map.
 */
package it.brasabex.mobipos.workers.risto;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import java.util.HashMap;

public class RemoteTableClickWorker extends AsyncTask<Void, Integer, Integer> {

    private CustomProgressDialog customProgressDialog;
    private final Context context;
    private HashMap<PuntoCassa, StatoComunicazioneSale> status;
    private final Tavolo thisTavolo;
    private final int contoCheck;
    private final IClickCondSaleHandler iClickCondSaleHandler;

    /**
     * Checks the table's current bill; a till that holds it is reported in a message.
     */
    public RemoteTableClickWorker(Context context, Tavolo thisTavolo) {
        // The short constructor checks the table's own bill number with a default handler that
        // shows a warning only when the text built from the status map is non-empty, and an error
        // dialog on failure.
        this(context, thisTavolo, thisTavolo.getnConto(), new IClickCondSaleHandler() {
            @Override
            public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
                String message = SaleController.concactStatusComSale(context, status);
                if (!message.isEmpty())
                    MessageController.generateMessage(context, DialogType.WARNING, message);
            }

            @Override
            public void errorOperation(String message) {
                MessageController.generateMessage(context, DialogType.ERROR, message);
            }
        });
    }

    public RemoteTableClickWorker(Context context, Tavolo thisTavolo, int contoCheck, IClickCondSaleHandler iClickCondSaleHandler) {
        this.context = context;
        // Starts empty so completeOperation gets an empty map, not null, when no synchronisation
        // runs.
        this.status = new HashMap<>();
        this.thisTavolo = thisTavolo;
        this.contoCheck = contoCheck;
        this.iClickCondSaleHandler = iClickCondSaleHandler;
    }

    @Override
    public void onPreExecute() {
        customProgressDialog = new CustomProgressDialog(context, R.string.waiting, R.string.loadingOperation);
        customProgressDialog.show();
    }

    @Override
    public Integer doInBackground(Void... voids) {
        try {
            PuntoVendita currentPv = MobiPOSApplication.getPv(context);
            PuntoCassa currentPc =  MobiPOSApplication.getPc(context);
            // An exception from any step, including reading the current sale point or till, yields
            // 500; otherwise 200 is returned even when nothing was synchronised.
            if(currentPv.isActiveCondividiSale(context))
                status = SaleController.sincronizzaTavoloSocket(context, currentPc, thisTavolo, contoCheck);
            return 200;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 500;
        }
    }

    @Override
    public void onPostExecute(Integer response) {
        if (customProgressDialog.isShowing())
            customProgressDialog.dismiss();

        // Only 200 reaches completeOperation; 500 becomes the generic error string and the status
        // map is not passed on.
        if (response != 200) {
            iClickCondSaleHandler.errorOperation(context.getString(R.string.generic_error));
            return;
        }

        iClickCondSaleHandler.completeOperation(status);
    }
}
