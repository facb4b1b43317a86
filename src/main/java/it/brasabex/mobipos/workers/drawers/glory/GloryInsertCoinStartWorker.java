/*
 * The stop latch joins the two threads. On the UI thread, the dialog's stop button counts the
 * latch down. On the worker thread, doInBackground opens a session, occupies the drawer, starts
 * the cash-in and then blocks on the latch. Once released, it ends the cash-in, releases and
 * closes only with rilascia, and returns the end reply. onPostExecute turns that reply, or an
 * earlier failing one, into exactly one listener call. Every request carries the device id as its
 * sequence number.
 */
package it.brasabex.mobipos.workers.drawers.glory;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryEndCashinRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryReleaseRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryStartCashinRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryEndCashInResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.utilslibrary.Utils;

import java.util.concurrent.CountDownLatch;

/**
 * Starts a cash-in on the Glory drawer without a sale: the cashier inserts money and stops the
 * operation from the dialog; the amount the drawer took reaches the InventoryDrawerOperation
 * listener. With rilascia the drawer is released and the session closed at the end.
 */
public class GloryInsertCoinStartWorker extends AsyncTask<Void, Void, GloryResponse> {

    private final Context mContext;
    private final IDrawerInventory.InventoryDrawerOperation inventoryDrawerOperation;
    private final boolean rilascia;
    /**
     * It has a single count, so the first tap of the stop button opens it for good. The background
     * thread waits on it however long the cashier takes.
     */
    private final CountDownLatch stop = new CountDownLatch(1);
    private ProgressCustomDialogCassetto pdc;

    public GloryInsertCoinStartWorker(Context mContext, IDrawerInventory.InventoryDrawerOperation inventoryDrawerOperation, boolean rilascia) {
        this.mContext = mContext;
        this.inventoryDrawerOperation = inventoryDrawerOperation;
        this.rilascia = rilascia;
    }

    @Override
    protected void onPreExecute() {
        pdc = new ProgressCustomDialogCassetto(mContext);
        pdc.setTitle(R.string.insertBankCoin);
        pdc.setMessage(R.string.insertMoneyAndCloseOperation);
        pdc.setBtOperation1(R.string.drawerStopOperation, view -> {
            // The button is disabled at the first tap; a further countDown would change nothing
            // anyway.
            pdc.setBtOperation1Enable(false);
            stop.countDown();
        });
        pdc.show();
    }

    @Override
    protected GloryResponse doInBackground(Void... voids) {
        GloryConfiguration configuration = (GloryConfiguration) MobiPOSApplication.getPc(mContext).getDrawerConfiguration();
        GloryCashRegister cashRegister = GloryCashRegister.getIstance(configuration.getIp());
        String seqNo = Utils.getDeviceId(mContext);
        try {
            // The open-session reply is not checked; only the occupy reply decides whether to go
            // on, and a null occupy reply goes on as well.
            cashRegister.sendData(new GloryOpenSessionRequest(seqNo, configuration.getUsername(), configuration.getPassword()));
            GloryResponse response = cashRegister.sendData(new GloryOccupyRequest(seqNo));
            // 0 and 4 (already occupied by this till) let the cash-in start.
            if (response != null && response.getResult() != 0 && response.getResult() != 4) {
                // On a refused occupy the session is closed without a release. The occupy reply
                // itself is returned, so onPostExecute shows drawerBusy for RS_OCCUPED and the
                // generic error for other codes.
                cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
                return response;
            }
            response = cashRegister.sendData(new GloryStartCashinRequest(seqNo));
            GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + (response != null ? response.getFullResponse() : "null"));
            if (response == null || response.getResult() != 0) {
                // If the cash-in does not start, release and close run only with rilascia. Without
                // it the drawer stays occupied and the session stays open, and the start reply is
                // returned.
                if (rilascia) {
                    cashRegister.sendData(new GloryReleaseRequest(seqNo));
                    cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
                }
                return response;
            }
            // Blocks this worker thread until the stop button is tapped; an interruption here
            // lands in the catch and gives null.
            stop.await();
            response = cashRegister.sendData(new GloryEndCashinRequest(seqNo));
            GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + (response != null ? response.getFullResponse() : "null"));
            if (rilascia) {
                cashRegister.sendData(new GloryReleaseRequest(seqNo));
                cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(GloryResponse response) {
        if (pdc != null && pdc.isShowing())
            pdc.dismiss();
        if (response == null) {
            inventoryDrawerOperation.ErrorComunication(mContext.getString(R.string.errorReadResponse), false, null);
        } else if (response.getResult() == GloryCashRegister.RS_OCCUPED) {
            inventoryDrawerOperation.ErrorComunication(mContext.getString(R.string.drawerBusy), false, null);
        } else if (response.getResult() != 0) {
            inventoryDrawerOperation.ErrorComunication(mContext.getString(R.string.erroGenericDrawerStr, String.valueOf(response.getResult())), false, null);
        } else if (response instanceof GloryEndCashInResponse && ((GloryEndCashInResponse) response).getAmount() > 0) {
            // The amount arrives in cents: 1250 becomes 12.50.
            inventoryDrawerOperation.CompleteComunicatoin(((GloryEndCashInResponse) response).getAmount() / 100d);
        } else {
            // A successful reply with a zero amount, or a successful reply of another type such as
            // a start reply, is treated as a cancelled operation.
            inventoryDrawerOperation.CancelComunication(mContext.getString(R.string.operationCancel));
        }
    }
}
