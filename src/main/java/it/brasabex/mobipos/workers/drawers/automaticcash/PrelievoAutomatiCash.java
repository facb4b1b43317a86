/*
 * Runs one dispense on the AutomatiCash drawer off the UI thread, behind a progress dialog that
 * shows the amount and currency. The library receives the amount and the cashier's name. Its
 * response is logged and then mapped in onPostExecute to a single completeOperation call, whose
 * code is always 0 and whose message carries an error, the amount not dispensed, or nothing.
 */
package it.brasabex.mobipos.workers.drawers.automaticcash;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.automaticcash.protocol.AutomaticCash;
import it.brasabex.automaticcash.protocol.models.ACTraduce;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResPrelievoPoll;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.drawer.AutomaticCashLogger;
import it.brasabex.mobipos.models.configurazione.drawer.VneConfiguration;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import it.brasabex.utilslibrary.Utils;

/**
 * Dispenses totPrelievo from the AutomatiCash (VNE) drawer and reports through IOperation like
 * the other withdrawals: code 0, an empty message on a full dispense. An amount not dispensed is
 * also printed as a RESTO slip.
 */
public class PrelievoAutomatiCash extends AsyncTask<Void, Void, ACBasicResponse> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final double totPrelievo;
    private final IOperation iOperation;
    private final AutomaticCash cash;
    private CustomProgressDialog pd;

    public PrelievoAutomatiCash(Context mContext, VneConfiguration configuration, Cassiere cassiere, double totPrelievo, IOperation iOperation) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.totPrelievo = totPrelievo;
        this.iOperation = iOperation;
        // One client per withdrawal, using the IP of the given VNE configuration.
        this.cash = new AutomaticCash(configuration.getIp());
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.dispensingCoinBanknote);
        pd.setMessage(mContext.getString(R.string.dispensingTotal, Utils.decimalFormat(totPrelievo), DigitUtils.currencySymbol()));
        pd.show();
    }

    @Override
    protected ACBasicResponse doInBackground(Void... voids) {
        try {
            // The library takes the total in cents.
            return cash.prelievo(Math.round(totPrelievo * 100), cassiere.getNominativo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed call leaves null, which is reported below as an unreadable response.
        return null;
    }

    @Override
    protected void onPostExecute(ACBasicResponse response) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // The raw response is logged before any check, including a null one.
        AutomaticCashLogger.getInstance(mContext).writeLog(cassiere, "AutomaticCash - Prelievo : " + response);
        if (response == null) {
            iOperation.completeOperation(0, mContext.getString(R.string.errorReadResponse));
        } else if (!(response instanceof AcResPrelievoPoll) || response.getReq_status() != 1) {
            iOperation.completeOperation(0, mContext.getString(R.string.errorStartTransaction, ACTraduce.traudceMess(response.getMess())));
        } else {
            // The shortfall is the requested total minus the amount in the poll's payment detail.
            // For example, 50.00 requested with 45.00 recorded leaves 5.00. Zero or less counts as
            // a full dispense.
            double nonErogato = Utils.substract(totPrelievo, ((AcResPrelievoPoll) response).getDettaglioPagamento().getImportoIserito());
            if (nonErogato > 0) {
                iOperation.completeOperation(0, mContext.getString(R.string.importoNotErogato, Utils.decimalFormat(nonErogato), DigitUtils.currencySymbol()));
                // The slip is printed by a separate task, after the listener has already been
                // told.
                new StampaInfoDrawerWorker(mContext, nonErogato, 0, TypeOperationStampaDrawer.RESTO).execute();
            } else {
                iOperation.completeOperation(0, "");
            }
        }
    }
}
