/*
 * Runs one cancellaMonitor command on a PagAmico connection built from an IP address, off the UI
 * thread, and logs it through PagaAmicoLogger. doInBackground returns true when the call completes
 * without throwing. On any exception it logs the message, calls disconnect and returns false.
 * onPostExecute reports to the user only when a progress dialog was supplied, so runs started from
 * the configuration constructor stay silent.
 */
package it.brasabex.mobipos.workers.drawers.pagamico;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.PagaAmicoLogger;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.pagaamicolibrary.protocol.PagAmico;

public class LaunchClearDisplayWorker extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final CustomProgressDialog customProgressDialog;
    private final PagAmico pagaAmico;

    public LaunchClearDisplayWorker(Context mContex, String ip, CustomProgressDialog customProgressDialog) {
        this.mContext = mContex;
        this.pagaAmico = new PagAmico(ip, PagaAmicoLogger.getInstance(mContex));
        this.customProgressDialog = customProgressDialog;
    }

    public LaunchClearDisplayWorker(Context mContex, PagamicoConfiguration configuration) {
        this.mContext = mContex;
        this.pagaAmico = new PagAmico(configuration.getIp(), PagaAmicoLogger.getInstance(mContex));
        // A null dialog marks a silent run, and onPostExecute checks for it before any UI work.
        this.customProgressDialog = null;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            PagaAmicoLogger.getInstance(mContext).writeLog(null, "SEND CLEAR CL");
            pagaAmico.cancellaMonitor();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            PagaAmicoLogger.getInstance(mContext).writeLog(null, "SEND CLEAR CL | EXCEPTION " + e.getMessage());
            // Disconnect is called only on failure; the success path returns without it.
            pagaAmico.disconnect();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // With a dialog, it is dismissed first and then one success or communication-error message
        // is shown, according to the boolean from doInBackground.
        if (customProgressDialog != null) {
            customProgressDialog.dismiss();
            if (aBoolean) {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, mContext.getString(R.string.operationSuccess));
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.errorCommuncation));
            }
        }
    }
}
