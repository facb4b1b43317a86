/*
 * Asks the automatic cash machine at the drawer IP to empty either the stacker, via
 * svuotaBanconote, or the hopper, via svuotaMonete, on behalf of a cashier, and reports the result
 * to an inventory callback. The constructor builds the AutomaticCash client. onPreExecute shows a
 * progress dialog, doInBackground sends the request chosen by the operation type, and
 * onPostExecute logs the response and calls CompleteComunicatoin or ErrorComunication. Any
 * exception ends as a null response, and so does an operation with no case.
 */
package it.brasabex.mobipos.workers.drawers.automaticcash;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.automaticcash.protocol.AutomaticCash;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.AutomaticCashLogger;
import it.brasabex.mobipos.models.users.Cassiere;

public class AzzeraOperationAutomaticCash extends AsyncTask<Void, Void, ACBasicResponse> {

    private final Context mContext;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia;
    private final Cassiere cassiere;
    private final AutomaticCash cashRegister;
    private final AzzeraOperationType operation;
    /**
     * Sets the second argument of the emptying call: true sends 0, false sends 1.
     */
    private final boolean full;

    private CustomProgressDialog pd;

    public AzzeraOperationAutomaticCash(Context context, Cassiere cassiere, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia, AzzeraOperationType operation, boolean full) {
        this.mContext = context;
        this.inventoryDrawerTrasnferValigia = inventoryDrawerTrasnferValigia;
        this.cassiere = cassiere;
        // The drawer IP is read once, here, so this task never sees a configuration changed after
        // construction.
        this.cashRegister = new AutomaticCash(MobiPOSApplication.getPc(context).getDrawerConfiguration().getIp());
        this.operation = operation;
        this.full = full;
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
            switch (operation) {
                case AZZERASTACKER:
                    // For example, full=false sends svuotaBanconote(nominativo, 1). The cassiere
                    // name goes along with every request.
                    return cashRegister.svuotaBanconote(cassiere.getNominativo(), full ? 0 : 1);
                case AZZERAHOPPER:
                    return cashRegister.svuotaMonete(cassiere.getNominativo(), full ? 0 : 1);

            }
        } catch (Exception e) {
            // The exception is dropped without a log, and onPostExecute reports it exactly like a
            // missing reply, with errorResponse.
            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ACBasicResponse basicResponse) {
        // A cancelled task returns here without dismissing the dialog or calling the callback.
        if (isCancelled()) return;

        if (basicResponse != null) {
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - AzzeraOperation : " + basicResponse);
            // Only req_status 1 counts as success. On success the dialog is dismissed here. On any
            // other status the dialog is handed to ErrorComunication along with the translated
            // machine message.
            if (basicResponse.getReq_status() == 1) {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                // The argument is always 0 for this operation.
                inventoryDrawerTrasnferValigia.CompleteComunicatoin(0);
            } else {
                inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorStartTransaction, ACTraduce.traudceMess(basicResponse.getMess())), false, pd);
            }
        } else {
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - AzzeraOperation : null");
            inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorResponse), false, pd);
        }
    }

    /**
     * Each constant maps to exactly one case in doInBackground.
     */
    public enum AzzeraOperationType {
        AZZERASTACKER,
        AZZERAHOPPER
    }

}
