/*
 * Runs one dispense on the CashMatic drawer off the UI thread, behind a progress dialog, and
 * disconnects from the drawer whether the call returns or throws. The ResultTransaction is then
 * checked in order: missing result, a result code other than RS_OK, a positive amount not
 * dispensed, and success. Each branch logs a line and calls completeOperation with code 0. Only
 * the shortfall branch also prints a RESTO slip.
 */
package it.brasabex.mobipos.workers.drawers.cashmatic;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.cashmaticalibray.protocol.CashMatic;
import it.brasabex.cashmaticalibray.protocol.ResultTransaction;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.drawer.CMProtocolLogger;
import it.brasabex.mobipos.loggers.drawer.CashMaticLogger;
import it.brasabex.mobipos.models.configurazione.drawer.CashMaticConfiguration;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.utilslibrary.Utils;

/**
 * Dispenses totPrelievo from the CashMatic drawer and reports through IOperation like the other
 * withdrawals: code 0, an empty message on a full dispense. An amount not dispensed is also
 * printed as a RESTO slip.
 */
public class PrelievoCashMatic extends AsyncTask<Void, Void, ResultTransaction> {
    private final Context mContext;
    private final double totPrelievo;
    private final IOperation iOperation;
    private final CashMatic cashRegister;
    private CustomProgressDialog pd;

    public PrelievoCashMatic(Context mContext, CashMaticConfiguration configuration, double totPrelievo, IOperation iOperation) {
        this.mContext = mContext;
        this.totPrelievo = totPrelievo;
        this.iOperation = iOperation;
        // The client is built with the drawer's IP and password and logs protocol traffic through
        // CMProtocolLogger.
        this.cashRegister = new CashMatic(configuration.getIp(), configuration.getPassword(), CMProtocolLogger.getInstance(mContext));
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.dispensingCoinBanknote);
        pd.setMessage(mContext.getString(R.string.dispensingTotal, Utils.decimalFormat(totPrelievo), DigitUtils.currencySymbol()));
        pd.show();
    }

    @Override
    protected ResultTransaction doInBackground(Void... voids) {
        try {
            // Unlike the AutomatiCash withdrawal, the amount is passed without conversion.
            return cashRegister.prelievo(totPrelievo);
        } catch (Exception e) {
            CashMaticLogger.getInstance(mContext).writeLog("Operazione Prelievo - EXCEPTION : " + e.getMessage());
        } finally {
            // Runs on both the return and the exception path, so the connection is closed before
            // onPostExecute.
            cashRegister.disconnect();
        }
        // Reached only after an exception, which gives null to onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(ResultTransaction result) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        if (result == null) {
            CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Prelievo - RESULT : NULL ");
            iOperation.completeOperation(0, mContext.getString(R.string.errorReadResponse));
        } else if (result.getResult() != CashMatic.RS_OK) {
            CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Prelievo - RESULT : " + result.getResult());
            iOperation.completeOperation(0, mContext.getString(R.string.errorOnCompleteOperation) + "\n" + ResultTransaction.traduceMessage(result.getResult()));
        } else if (result.getAmountNotDispense() > 0) {
            CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Prelievo - NON EROGATO : " + result.getAmountNotDispense());
            iOperation.completeOperation(0, mContext.getString(R.string.importoNotErogato, Utils.decimalFormat(result.getAmountNotDispense()), DigitUtils.currencySymbol()));
            // For example, 20.00 requested with 3.50 not dispensed prints a RESTO slip of 3.50.
            new StampaInfoDrawerWorker(mContext, result.getAmountNotDispense(), 0, TypeOperationStampaDrawer.RESTO).execute();
        } else {
            CashMaticLogger.getInstance(mContext).writeLog(null, "Operazione Prelievo - RESULT : OK");
            iOperation.completeOperation(0, "");
        }
    }
}
