/*
 * onPreExecute shows a waiting dialog. doInBackground opens a session, occupies the drawer, sends
 * the reset, then releases and closes, using the device id as sequence number. onPostExecute
 * closes the dialog, logs the reply and shows one success or error message through
 * MessageController. The background step returns the occupy reply when the drawer refuses it, the
 * reset reply otherwise, or null after any exception.
 */
package it.brasabex.mobipos.workers.drawers.glory;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryReleaseRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryResetRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryOccupyResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.utilslibrary.Utils;

/**
 * Resets the Glory drawer inside a session, holding it with occupy and release around the reset,
 * and reports the outcome as a message.
 */
public class ResetOperationGloryWorker extends AsyncTask<Void, Void, GloryResponse> {
    private final Context mContext;
    /**
     * Supplies the drawer address and the session credentials for every request of the run.
     */
    private final GloryConfiguration configuration;
    private CustomProgressDialog pd;

    public ResetOperationGloryWorker(Context context, GloryConfiguration configuration) {
        this.mContext = context;
        this.configuration = configuration;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.drawerResetLoading);
        pd.show();
    }

    @Override
    protected GloryResponse doInBackground(Void... voids) {
        try {
            GloryCashRegister cashRegister = GloryCashRegister.getIstance(configuration.getIp());
            String seqNo = Utils.getDeviceId(mContext);
            // The open-session reply is not checked, and a null occupy reply also lets the reset
            // go ahead.
            cashRegister.sendData(new GloryOpenSessionRequest(seqNo, configuration.getUsername(), configuration.getPassword()));
            GloryResponse occupy = cashRegister.sendData(new GloryOccupyRequest(seqNo));
            // As in the other Glory operations, occupy results 0 and 4 go on.
            if (occupy != null && occupy.getResult() != 0 && occupy.getResult() != 4) {
                // The session is closed without a release, since the occupy was refused; the
                // occupy reply is returned for onPostExecute to show as busy.
                cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
                return occupy;
            }
            GloryResetRequest request = new GloryResetRequest(seqNo);
            GloryLogger.getInstance(mContext).writeLog(null, "GLORY REQUEST : " + request.getBodySoap());
            GloryResponse response = cashRegister.sendData(request);
            // Release and close follow the reset whatever its result. An exception from either
            // turns the run into null, which is reported as a communication error.
            cashRegister.sendData(new GloryReleaseRequest(seqNo));
            cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(GloryResponse result) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        GloryLogger.getInstance(mContext).writeLog(null, "GLORY RESPONSE : " + (result != null ? result.getFullResponse() : null));
        // The GloryOccupyResponse test comes before the result code, so a refused occupy shows
        // drawerBusy and never the generic error.
        if (result == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorCommunicationDrawer);
        } else if (result instanceof GloryOccupyResponse) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.drawerBusy);
        } else if (result.getResult() == 0) {
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.resetCompleted);
        } else {
            // The message carries the numeric result through erroGenericDrawer and, on a new line,
            // the text traduceResponse gives for that result.
            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.erroGenericDrawer, result.getResult()) + "\n" + GloryCashRegister.traduceResponse(result.getResult()));
        }
    }
}
