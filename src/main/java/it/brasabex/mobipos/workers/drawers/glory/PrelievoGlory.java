/*
 * onPreExecute shows a progress dialog on the UI thread. doInBackground opens a session, occupies
 * the drawer, sends the cash-out, then releases and closes, all under the device id as sequence
 * number. onPostExecute closes the dialog, logs the reply and makes one completeOperation call.
 * The background step returns the occupy reply, the cash-out reply or null, and the UI step tells
 * the occupy reply apart by its GloryOccupyResponse type.
 */
package it.brasabex.mobipos.workers.drawers.glory;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCashOutRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryCloseSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryReleaseRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryOccupyResponse;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryResponse;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.utilslibrary.Utils;

/**
 * Dispenses totPrelievo from the Glory drawer inside a session and reports through IOperation
 * like the other withdrawals: code 0, an empty message when the drawer dispensed it.
 */
public class PrelievoGlory extends AsyncTask<Void, Void, GloryResponse> {
    private final Context mContext;
    /**
     * Read on the background thread for the address and credentials; if it is null, the call lands
     * in the catch and is reported as errorReadResponse.
     */
    private final GloryConfiguration configuration;
    private final double totPrelievo;
    private final IOperation iOperation;
    private CustomProgressDialog pd;

    public PrelievoGlory(Context mContext, GloryConfiguration configuration, double totPrelievo, IOperation iOperation) {
        this.mContext = mContext;
        this.configuration = configuration;
        this.totPrelievo = totPrelievo;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.dispensingCoinBanknote);
        pd.setMessage(mContext.getString(R.string.dispensingTotal, Utils.decimalFormat(totPrelievo), DigitUtils.currencySymbol()));
        pd.show();
    }

    @Override
    protected GloryResponse doInBackground(Void... voids) {
        try {
            GloryCashRegister cashRegister = GloryCashRegister.getIstance(configuration.getIp());
            String seqNo = Utils.getDeviceId(mContext);
            cashRegister.sendData(new GloryOpenSessionRequest(seqNo, configuration.getUsername(), configuration.getPassword()));
            GloryResponse occupy = cashRegister.sendData(new GloryOccupyRequest(seqNo));
            // Results 0 and 4 go on, as in the other Glory workers, and a null occupy reply also
            // goes on to the cash-out.
            if (occupy != null && occupy.getResult() != 0 && occupy.getResult() != 4) {
                cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
                // Returning the occupy reply itself makes onPostExecute show drawerBusy, whatever
                // its result code.
                return occupy;
            }
            GloryCashOutRequest request = new GloryCashOutRequest(seqNo, totPrelievo);
            // The SOAP body is logged before sending, so the log keeps the request even if the
            // send throws.
            GloryLogger.getInstance(mContext).writeLog(null, "GLORY REQUEST : " + request.getBodySoap());
            GloryResponse response = cashRegister.sendData(request);
            // Release and close run whatever the cash-out returned. Their replies are ignored, but
            // an exception from either drops the cash-out reply and yields null.
            cashRegister.sendData(new GloryReleaseRequest(seqNo));
            cashRegister.sendData(new GloryCloseSessionRequest(seqNo));
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(GloryResponse response) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        GloryLogger.getInstance(mContext).writeLog(null, "PRELIEVO - GLORY RESPONSE : " + (response != null ? response.getFullResponse() : null));
        // The checks run in a fixed order: null, then a GloryOccupyResponse, then a non-zero
        // result with the traduceResponse text on a new line, then result 0 with an empty message.
        // Because of this order, an occupy reply never reaches the result-code branch.
        if (response == null)
            iOperation.completeOperation(0, mContext.getString(R.string.errorReadResponse));
        else if (response instanceof GloryOccupyResponse)
            iOperation.completeOperation(0, mContext.getString(R.string.drawerBusy));
        else if (response.getResult() != 0)
            iOperation.completeOperation(0, mContext.getString(R.string.errorOnCompleteOperation) + "\n" + GloryCashRegister.traduceResponse(response.getResult()));
        else
            iOperation.completeOperation(0, "");
    }
}
