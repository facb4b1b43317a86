/*
 * onPreExecute calls UpdateData on the UI thread. doInBackground opens a session, sends one unlock
 * or lock request for the chosen device and closes the session. onPostExecute logs the reply and
 * calls CompleteOperation or ErrorOperation. Unlike the other Glory workers here, it neither
 * occupies nor releases the drawer.
 */
package it.brasabex.mobipos.workers.drawers.glory;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryLockRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryUnLockRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.interfaces.drawer.IOperationDrawer;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.utilslibrary.Utils;

/**
 * Unlocks (or locks again) one unit of the Glory drawer: device 1 the banknotes, 2 the coins.
 * The listener is told when the drawer is being asked and how it ended.
 */
public class UnLockOLockCassettoWorker extends AsyncTask<Void, Void, GloryResponse> {
    private final Context mContext;
    private final int device;
    private final boolean unLock;
    private final IOperationDrawer.InterfaceUnLockGlory listener;
    /**
     * Read once in the constructor, on the calling thread, from the application's drawer
     * configuration; the cast requires a GloryConfiguration there.
     */
    private final GloryConfiguration configuration;

    public UnLockOLockCassettoWorker(Context context, int device, boolean unLock, IOperationDrawer.InterfaceUnLockGlory listener) {
        this.mContext = context;
        this.device = device;
        this.unLock = unLock;
        this.listener = listener;
        this.configuration = (GloryConfiguration) MobiPOSApplication.getPc(context).getDrawerConfiguration();
    }

    @Override
    protected void onPreExecute() {
        // Called on the UI thread before the background request starts.
        listener.UpdateData();
    }

    @Override
    protected GloryResponse doInBackground(Void... voids) {
        try {
            GloryCashRegister cashRegister = GloryCashRegister.getIstance(configuration.getIp());
            String seqNo = Utils.getDeviceId(mContext);
            // The open-session reply is not checked; only the lock or unlock reply is returned.
            cashRegister.sendData(new GloryOpenSessionRequest(seqNo, configuration.getUsername(), configuration.getPassword()));
            GloryRequest request = unLock ? new GloryUnLockRequest(seqNo, device) : new GloryLockRequest(seqNo, device);
            GloryLogger.getInstance(mContext).writeLog(null, "GLORY REQUEST : " + request.getBodySoap());
            GloryResponse response = cashRegister.sendData(request);
            // The close runs whatever the request returned; an exception in it discards that reply
            // and gives null.
            cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(GloryResponse response) {
        GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + (response != null ? response.getFullResponse() : null));
        // Only result 0 counts as success. A failed reply is described by traduceResponse, a null
        // reply sends an empty text, and the second argument is always false.
        if (response != null && response.getResult() == 0)
            listener.CompleteOperation();
        else
            listener.ErrorOperation(response != null ? GloryCashRegister.traduceResponse(response.getResult()) : "", false);
    }
}
