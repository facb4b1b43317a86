/*
 * Sends a cancellaStacker request for a cashier to the automatic cash machine and reports the
 * outcome to an inventory callback. A progress dialog is shown, the request runs in the
 * background, then the response is logged and dispatched. The machine address comes from the till
 * point stored at index 0 in DBHandler. tipo is forwarded unchanged as the second argument.
 */
package it.brasabex.mobipos.workers.drawers.automaticcash;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.automaticcash.protocol.AutomaticCash;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.AutomaticCashLogger;
import it.brasabex.mobipos.models.users.Cassiere;

public class CancellaContenutoStackerAutomatic extends AsyncTask<Void, Void, ACBasicResponse> {

    private final Context mContext;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia;
    private final Cassiere cassiere;
    private final AutomaticCash cashRegister;
    /**
     * Passed as is to cancellaStacker, with no range check here.
     */
    private final int tipo;
    private CustomProgressDialog pd;

    public CancellaContenutoStackerAutomatic(Context context, Cassiere cassiere, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia, int tipo) {
        this.mContext = context;
        this.inventoryDrawerTrasnferValigia = inventoryDrawerTrasnferValigia;
        this.cassiere = cassiere;
        // Reads till point 0 from DBHandler, not from MobiPOSApplication.getPc. If that till point
        // or its drawer configuration is null, the constructor throws on the calling thread.
        this.cashRegister = new AutomaticCash(DBHandler.getInstance(context).getPuntoCassa(0).getDrawerConfiguration().getIp());
        this.tipo = tipo;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.azzeramentoLoading);
        if (!pd.isShowing())
            pd.show();
    }

    @Override
    protected ACBasicResponse doInBackground(Void... voids) {
        try {
            // Any exception becomes a null result, which onPostExecute reports as errorResponse.
            return cashRegister.cancellaStacker(cassiere.getNominativo(), tipo);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ACBasicResponse basicResponse) {
        if (isCancelled()) return;

        if (basicResponse != null) {
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - CancellaStacker : " + basicResponse);
            // Success needs req_status exactly 1. Any other value shows errorStartTransaction with
            // the machine message passed through ACTraduce.traudceMess, and the still-open dialog
            // goes to the callback.
            if (basicResponse.getReq_status() == 1) {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                inventoryDrawerTrasnferValigia.CompleteComunicatoin(0);
            } else {
                inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorStartTransaction, ACTraduce.traudceMess(basicResponse.getMess())), false, pd);
            }
        } else {
            // The null case is logged before the error callback so the failed request leaves a
            // trace.
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash -  CancellaStacker : null");
            inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorResponse), false, pd);
        }
    }
}
