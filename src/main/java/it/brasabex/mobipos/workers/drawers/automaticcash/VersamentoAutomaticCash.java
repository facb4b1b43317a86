/*
 * Runs a deposit session on an automatic cash machine as an Android AsyncTask. The constructor
 * opens an AutomaticCash client at the IP taken from the drawer configuration of till point 0.
 * onPreExecute sets up the progress dialog and its stop button, doInBackground blocks in
 * cash.versamento until the machine answers, and onPostExecute passes that answer to the
 * InventoryDrawerOperation listener. The stop button works alongside the blocked call: it submits
 * fermaVersamento to a separate executor and, if that fails, uses the main-thread handler to raise
 * a confirm dialog.
 */
package it.brasabex.mobipos.workers.drawers.automaticcash;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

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

public class VersamentoAutomaticCash extends AsyncTask<Void, Void, ACBasicResponse> {

    private final Context mContext;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia;
    private final ProgressCustomDialogCassetto pdc;
    private final Cassiere cassiere;
    private final ExecutorService executor;
    private final AutomaticCash cash;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructed the task; the stop-button worker uses it to reach the dialog from off the UI
     * thread.
     */
    private final android.os.Handler btHandler;

    public VersamentoAutomaticCash(Context mContext, Cassiere cassiere, IDrawerInventory.InventoryDrawerOperation inventoryDrawerTrasnferValigia, ProgressCustomDialogCassetto pdc) {
        this.mContext = mContext;
        this.inventoryDrawerTrasnferValigia = inventoryDrawerTrasnferValigia;
        this.pdc = pdc;
        this.cassiere = cassiere;
        // The machine address is read once, here. The deposit call in doInBackground and the stop
        // call on the executor share this one client.
        this.cash = new AutomaticCash(DBHandler.getInstance(mContext).getPuntoCassa(0).getDrawerConfiguration().getIp());
        btHandler = new android.os.Handler();
        // A cached pool, so a stop press gets its own thread even while doInBackground is still
        // blocked inside versamento.
        executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the UI thread before doInBackground; a task that is already
        // cancelled skips the whole dialog setup.
        if (!isCancelled()) {
            pdc.setTitle(R.string.insertBankCoin);
            pdc.setMessage(R.string.loadingRequest);
            pdc.setBtOperation1(R.string.drawerStopOperation, view -> {
                pdc.setTitle(R.string.waiting);
                pdc.setMessage(R.string.loadingReceiptCoinsInserted);
                pdc.setBtOperation1Enable(false);
                // fermaVersamento is a blocking machine call, so it runs on the executor rather
                // than on the UI thread that delivered the click.
                executor.submit(() -> {
                    try {
                        AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Versamento - Annullato ");
                        ACBasicResponse response = cash.fermaVersamento(cassiere.getNominativo());
                        // A null reply, or any req_status other than 1, counts as a failed stop.
                        // Only in that case does the worker report back, through btHandler,
                        // because the dialog must be built on the UI thread.
                        if(response == null || response.getReq_status() != 1){
                            btHandler.post(()->{
                                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Versamento - Annullato : " + (response != null ? response.toString() : "null"));
                                pdc.setFindError(true);
                                ConfirmDialog dialog = new ConfirmDialog(mContext,R.string.warning,R.string.drawerInErrorCancelOp);
                                dialog.setPositiveButton(R.string.annullaOp, (View view1) -> {
                                    /*
                                        E' stato inserito qualcosa cmq ---> STAMPA
                                     */
                                    if(pdc.getTotalAmountInserted() > 0){
                                        // The receipt is typed ERRHARDWARE and carries the
                                        // dialog's running total and transaction number. When
                                        // nothing was inserted, only CancelComunication is called.
                                        new StampaInfoDrawerWorker(mContext,pdc.getTotalAmountInserted(),pdc.getNumtransaction(), TypeOperationStampaDrawer.ERRHARDWARE).execute();
                                    }
                                    inventoryDrawerTrasnferValigia.CancelComunication(mContext.getString(R.string.operationCancel));
                                });
                                // Declining keeps the session open and re-enables the stop button
                                // so the stop can be retried.
                                dialog.setNegativeButton(R.string.no,view12 -> pdc.setBtOperation1Enable(true));
                                dialog.show();
                            });
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Versamento - Annullato : " + e);
                        // On an exception no dialog is shown; the stop button is only re-enabled
                        // so another attempt can be made.
                        btHandler.post(() -> pdc.setBtOperation1Enable(true));
                    }
                });
            });
            pdc.show();
            // The button is disabled right after the dialog is shown; the start callback passed to
            // versamento re-enables it once the machine begins the deposit.
            pdc.setBtOperation1Enable(false);
        }
    }

    @Override
    protected ACBasicResponse doInBackground(Void... voids) {
        try{
            // Blocks until the machine ends the deposit. The callback reaches the UI thread
            // through runOnUiThread, so mContext must be an Activity, or the cast throws
            // ClassCastException.
            return cash.versamento(cassiere.getNominativo(), 1, () -> ((Activity) mContext).runOnUiThread(() ->  pdc.setBtOperation1Enable(true)));
        }catch (Exception ex){
            ex.printStackTrace();
            AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Versamento : " + ex);
        }
        // An exception is logged and turned into null, which onPostExecute reports as an
        // unreadable response.
        return null;
    }

    @Override
    protected void onPostExecute(ACBasicResponse response) {
        if(!isCancelled()){
            if(response != null){
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Versamento : " + response);
                // The dialog is dismissed only for a non-null reply; on null it stays up with its
                // stop button re-enabled.
                if(pdc != null && pdc.isShowing())pdc.dismiss();
                // Only a polling deposit result counts as success and passes its deposited amount
                // on. Any other ACBasicResponse is treated as a failed start, and its message is
                // translated by ACTraduce into the error text.
                if(response instanceof AcResVersamentoPoll){
                    if(inventoryDrawerTrasnferValigia != null){
                        inventoryDrawerTrasnferValigia.CompleteComunicatoin(((AcResVersamentoPoll)response).getAmountVersato());
                    }
                }else{
                    if(inventoryDrawerTrasnferValigia != null){
                        inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorStartTransaction,ACTraduce.traudceMess(response.getMess())),false,null);
                    }
                }
            }else{
                if(pdc != null && pdc.isShowing()) pdc.setBtOperation1Enable(true);
                AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Versamento : null");
                inventoryDrawerTrasnferValigia.ErrorComunication(mContext.getString(R.string.errorReadResponse),false,null);
            }

        }
    }
}
