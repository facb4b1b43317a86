/*
 * Runs a prelievo of a fixed amount on a PagAmico device, using the configured IP and password,
 * while a progress dialog is shown. doInBackground publishes the amount once so the dialog shows
 * it with the currency symbol, then blocks in prelievo; any exception disconnects and yields null.
 * onPostExecute dismisses the dialog and calls IOperation.completeOperation with code 0 on every
 * path, with a message that is empty on full success or that describes the undispensed amount or
 * the error. When part of the amount was not dispensed, it also starts StampaInfoDrawerWorker with
 * that amount as RESTO.
 */
package it.brasabex.mobipos.workers.drawers.pagamico;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.drawer.PagaAmicoLogger;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAbstract;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultPrelievo;
import it.brasabex.pagaamicolibrary.protocol.PagAmico;
import it.brasabex.pagaamicolibrary.protocol.TraduceError;
import it.brasabex.utilslibrary.Utils;

public class PrelievoPagAmico extends AsyncTask<Void, Double, PagAmicoResultAbstract> {
    private final Context mContext;
    private final PagamicoConfiguration configuration;
    private final double totPrelievo;
    private final IOperation iOperation;
    private final PagAmico cashRegister;
    /**
     * Created in onPreExecute on the UI thread; onPostExecute checks it before dismissing.
     */
    private CustomProgressDialog pd;

    public PrelievoPagAmico(Context mContext, PagamicoConfiguration configuration, double totPrelievo, IOperation iOperation) {
        this.totPrelievo = totPrelievo;
        this.configuration = configuration;
        this.mContext = mContext;
        this.iOperation = iOperation;
        // The connection object is built in the constructor, unlike in the payment task, so it
        // exists before onPreExecute runs.
        this.cashRegister = new PagAmico(this.configuration.getIp(), PagaAmicoLogger.getInstance(mContext));
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.dispensingCoinBanknote);
        pd.setMessage(R.string.calculateCoinBanknote);
        pd.show();
    }

    @Override
    protected PagAmicoResultAbstract doInBackground(Void... voids) {
        try {
            String pwd = configuration.getPassword();
            // Published before prelievo blocks, so the dialog changes to the amount being
            // dispensed while the device works.
            publishProgress(totPrelievo);
            return cashRegister.prelievo(pwd, totPrelievo);
        } catch (Exception e) {
            cashRegister.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // values[0] is the totPrelievo published once from doInBackground, formatted with
        // Utils.decimalFormat and the currency symbol.
        pd.setMessage(mContext.getResources().getString(R.string.dispensingTotal, Utils.decimalFormat(values[0]), DigitUtils.currencySymbol()));
    }

    @Override
    protected void onPostExecute(PagAmicoResultAbstract para) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        if (para != null) {
            // Success requires a zero result and a PagAmicoResultPrelievo; a zero result of any
            // other type is reported as an error.
            if (para.getResult() == 0) {
                if (para instanceof PagAmicoResultPrelievo) {
                    // The outcome travels only in the message: it is empty when everything was
                    // dispensed, and with 2.50 not dispensed it is the importoNotErogato text with
                    // 2.50 formatted.
                    iOperation.completeOperation(0, ((PagAmicoResultPrelievo) para).getAmountNoErogato() > 0 ? mContext.getString(R.string.importoNotErogato, Utils.decimalFormat(((PagAmicoResultPrelievo) para).getAmountNoErogato()), DigitUtils.currencySymbol()) : "");

                    // The RESTO slip is started after the caller is notified, and only for a
                    // positive undispensed amount.
                    if (((PagAmicoResultPrelievo) para).getAmountNoErogato() > 0)
                        new StampaInfoDrawerWorker(mContext, Math.abs(((PagAmicoResultPrelievo) para).getAmountNoErogato()), 0, TypeOperationStampaDrawer.RESTO).execute();
                } else {
                    iOperation.completeOperation(0, mContext.getString(R.string.errorOnCompleteOperation));
                }
            } else {
                // The prelievo error, translated from the operation and the error code, is
                // appended on a new line.
                iOperation.completeOperation(0, mContext.getString(R.string.errorOnCompleteOperation) + "\n" + TraduceError.erroCodePrelievo(para.getOperation(), para.getErrorCode()));
            }
            // Result and error code are logged for both the success and the error branch.
            PagaAmicoLogger.getInstance(mContext).writeLog(null, "PRELIEVO - RESULT : " + para.getResult() + " : ERROR ? " + para.getErrorCode());
        } else {
            // Null means the device call threw and the connection was dropped in doInBackground.
            iOperation.completeOperation(0, mContext.getString(R.string.errorReadResponse));
            PagaAmicoLogger.getInstance(mContext).writeLog(null, "PRELIEVO - RESULT : null ");
        }
    }

}
