/*
 * Runs a cash-in (versamento) on the automatic cash machine for a cashier, lets the user stop it
 * from the progress dialog, and reports the deposited amount or an error to an inventory callback.
 * doInBackground waits on versamento, and its result becomes the task result. The Runnable passed
 * to versamento enables the stop button on the UI thread. A tap on that button sends
 * fermaVersamento on a separate executor, because the AsyncTask thread is busy. Its results reach
 * the UI through btHander. onPostExecute dismisses the dialog and dispatches on the response type
 * and status.
 */
package it.brasabex.mobipos.workers.drawers.automaticcash;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import it.brasabex.automaticcash.protocol.AutomaticCash;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResVersamentoPoll;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.AutomaticCashLogger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FondoCassaAutomaticCash extends AsyncTask<Void, Void, ACBasicResponse> {

    private final Context mContext;
    private final Cassiere cassiere;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia;
    private final AutomaticCash cash;
    /**
     * new Handler() binds to the looper of the constructing thread, so the constructor must run on
     * the UI thread for the posted dialog work to touch views.
     */
    private final Handler btHander;
    /**
     * Used only for stop requests, so they can run while doInBackground is still inside
     * versamento.
     */
    private final ExecutorService executor;
    private ProgressCustomDialogCassetto pdc;

    public FondoCassaAutomaticCash(Context context, Cassiere cassiere, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia) {
        this.mContext = context;
        this.cassiere = cassiere;
        this.inventoryDrawerTrasnferValigia = inventoryDrawerTrasnferValigia;
        this.btHander = new Handler();
        this.executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
        // Like the stacker task, it takes the drawer IP from till point 0 in DBHandler.
        this.cash = new AutomaticCash(DBHandler.getInstance(context).getPuntoCassa(0).getDrawerConfiguration().getIp());
    }

    @Override
    protected void onPreExecute() {
        pdc = new ProgressCustomDialogCassetto(mContext);
        pdc.setMessage(R.string.loadingRequest);
        pdc.setTitle(R.string.insertBankCoin);
        pdc.setBtOperation1(R.string.drawerStopOperation, v -> {
            // Disabled at once so repeated taps send one stop request. It is re-enabled when the
            // user answers No after a failed stop, or when the stop request throws.
            pdc.setBtOperation1Enable(false);

            // fermaVersamento talks to the machine, so it runs on the executor and not on the UI
            // thread.
            executor.submit(() -> {
                try {
                    AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Fonda cassa - Pagamento annullato");
                    ACBasicResponse resForced = cash.fermaVersamento(cassiere.getNominativo());

                    // A null reply or any req_status other than 1 counts as a failed stop. A
                    // successful stop does nothing further in this lambda.
                    if (resForced == null || resForced.getReq_status() != 1) {
                        btHander.post(() -> {
                            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Fonda cassa - Errore annullamento pagamento : " + (resForced != null ? resForced.toString() : "null"));

                            pdc.setFindError(true);
                            ConfirmDialog cdd = new ConfirmDialog(mContext, R.string.warning, R.string.drawerInErrorCancelOp);
                            cdd.setPositiveButton(R.string.annullaOp, v1 -> {
                                // The receipt is printed only when the inserted total is positive.
                                // With 0 inserted the operation is still cancelled, but nothing is
                                // printed.
                                if (pdc.getTotalAmountInserted() > 0)
                                    new StampaInfoDrawerWorker(mContext, pdc.getTotalAmountInserted(), pdc.getNumtransaction(), TypeOperationStampaDrawer.ERRHARDWARE).execute();
                                inventoryDrawerTrasnferValigia.CancelComunication(mContext.getString(R.string.operationCancel));
                            });
                            // Answering No re-enables the stop button so the user can try again.
                            cdd.setNegativeButton(R.string.no, v1 -> pdc.setBtOperation1Enable(true));

                            cdd.show();
                        });
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    // On an exception no confirm dialog appears. The button is re-enabled on the
                    // UI thread through btHander.
                    btHander.post(() -> pdc.setBtOperation1Enable(true));
                }
            });
        });
        pdc.show();
        // Disabled right after show, so the stop button stays off until the Runnable given to
        // versamento turns it on.
        pdc.setBtOperation1Enable(false);
    }

    @Override
    protected void onPostExecute(ACBasicResponse basicResponse) {
        if (pdc != null && pdc.isShowing())
            pdc.dismiss();

        if (basicResponse != null) {
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Fonda cassa : " + basicResponse);
            // Only an AcResVersamentoPoll carries the deposited amount. Any other response type is
            // reported as errorOnCompleteOperation, even with status 1.
            if (basicResponse instanceof AcResVersamentoPoll) {
                if (basicResponse.getReq_status() == 1) {
                    inventoryDrawerTrasnferValigia.CompleteComunicatoin(((AcResVersamentoPoll) basicResponse).getAmountVersato());
                } else {
                    // Null is passed as the dialog because pdc was already dismissed above.
                    inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorStartTransaction, ACTraduce.traudceMess(basicResponse.getMess())), false, null);
                }
            } else {
                inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorOnCompleteOperation), false, null);
            }
        } else {
            inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorResponse), false, null);
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Fonda cassa : null");
        }
    }

    @Override
    protected ACBasicResponse doInBackground(Void... voids) {
        try {
            // The Runnable casts mContext to Activity when it runs, so this task must be built
            // with an Activity context.
            return cash.versamento(cassiere.getNominativo(), 0, () -> ((Activity) mContext).runOnUiThread(() -> pdc.setBtOperation1Enable(true)));
        } catch (Exception e) {
            // The exception leaves the result null, which onPostExecute reports as errorResponse.
            e.printStackTrace();
        }
        return null;
    }
}
