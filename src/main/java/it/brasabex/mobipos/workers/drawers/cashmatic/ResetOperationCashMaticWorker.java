/*
 * Resets the CashMatic drawer on a background thread while a progress dialog waits, then shows one
 * message. The drawer address and password come from the drawer configuration of till 0. The
 * connection is closed in a finally block whatever the reset returns. The Integer result is null
 * after an exception, RS_OK on success, or another code that is translated into the error text.
 */
package it.brasabex.mobipos.workers.drawers.cashmatic;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cashmaticalibray.protocol.CashMatic;
import it.brasabex.cashmaticalibray.protocol.ResultTransaction;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.drawer.CMProtocolLogger;
import it.brasabex.mobipos.loggers.drawer.CashMaticLogger;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Resets the CashMatic drawer behind a progress dialog and reports the outcome as a message.
 */
public class ResetOperationCashMaticWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final CashMatic cashRegister;
    private CustomProgressDialog pd;

    public ResetOperationCashMaticWorker(Context context, Cassiere cassiere) {
        this.mContext = context;
        this.cassiere = cassiere;
        // The configuration of till 0 is read as generic drawer settings; its IP and password
        // build the client.
        AbstractDrawerConfiguration configuration = DBHandler.getInstance(context).getPuntoCassa(0).getDrawerConfiguration();
        this.cashRegister = new CashMatic(configuration.getIp(), configuration.getPassword(), CMProtocolLogger.getInstance(context));
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.drawerResetLoading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // Returns the drawer's result code, boxed as an Integer.
            return cashRegister.reset();
        } catch (Exception e) {
            CashMaticLogger.getInstance(mContext).writeLog(cassiere, "Reset - EXCEPTION : " + e.getMessage());
            // Null tells onPostExecute that no answer arrived, which keeps it apart from any
            // result code.
            return null;
        } finally {
            // Closes the connection on both the return and the exception path.
            cashRegister.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // The result is logged before the message is shown, null included.
        CashMaticLogger.getInstance(mContext).writeLog(cassiere, "Reset - RESULT : " + result);
        // Null is handled first, so the comparison below only ever sees a real code.
        if (result == null)
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorCommunicationDrawer);
        else if (result == CashMatic.RS_OK)
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.resetCompleted);
        else
            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.resetError) + "\n" + ResultTransaction.traduceMessage(result));
    }
}
