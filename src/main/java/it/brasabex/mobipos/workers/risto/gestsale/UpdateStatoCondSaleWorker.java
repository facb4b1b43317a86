/*
 * Records a cash point's online or offline state in the local database, then, if a LAN is
 * available, spreads the change through SaleController and collects a per-cash-point status map.
 * When the changed cash point is this device's own, it also syncs with the recovery node. Work
 * runs in doInBackground behind a progress dialog. onPostExecute turns the integer result code and
 * the status map into one IOperation.completeOperation call.
 */
package it.brasabex.mobipos.workers.risto.gestsale;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;

public class UpdateStatoCondSaleWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final IOperation iCommunication;
    private CustomProgressDialog pd;
    private final PuntoCassa currentPc;
    private final PuntoCassa opPc;
    private final boolean isOnline;
    /**
     * Starts as an empty map and is replaced by the SaleController result on the LAN path. It is
     * written on the background thread and read in onPostExecute, which can see null.
     */
    private HashMap<PuntoCassa, StatoComunicazioneSale> statusPc;

    public UpdateStatoCondSaleWorker(Context mContext, PuntoCassa currentPc, PuntoCassa opPc, boolean isOnline, IOperation iCommunication) {
        this.mContext = mContext;
        this.iCommunication = iCommunication;
        this.currentPc = currentPc;
        this.isOnline = isOnline;
        this.opPc = opPc;
        this.statusPc = new HashMap<>();
    }

    @Override
    public void onPreExecute() {
        this.pd = new CustomProgressDialog(mContext);
        this.pd.setTitle(R.string.waiting);
        this.pd.setMessage(R.string.loadingOperation);
        this.pd.show();
    }

    @Override
    public Integer doInBackground(Void... args) {
        int response = 0;

        try {
            // The local update runs first, and its failure returns -6 before any network call, so
            // remote cash points are never told about a change that was not stored locally.
            if (!DBHandler.getInstance(mContext).updateCassaStatus(opPc.getId(), isOnline))
                return -6;

            if (Utils.haveLanConnection(mContext)) {
                statusPc = SaleController.updateStatusCassa(mContext, currentPc, opPc, isOnline);
                // Recovery-node sync happens only when the operated cash point has the same id as
                // the current one.
                if (currentPc.getId() == opPc.getId()) {
                    // Going online pulls table states from the recovery node; going offline pushes
                    // everything to it.
                    if (isOnline)
                        SaleController.getStatiTavoliRecoveryNode(mContext);
                    else SaleController.sendAllToRecoveryNode(mContext);
                }
                response = 200;
            } else response = -3;
        } catch (Exception err) {
            // Any exception, from the database or the network calls, is reported as 500.
            response = 500;
        }
        return response;
    }

    @Override
    public void onPostExecute(final Integer result) {
        if (pd.isShowing())
            pd.dismiss();

        // doInBackground returns only -6, -3, 200 or 500, so each result reaches exactly one case.
        switch (result) {
            case 500:
                iCommunication.completeOperation(result, mContext.getString(R.string.errorException));
                break;

            case 200:
                if (statusPc == null) {
                    iCommunication.completeOperation(409, mContext.getString(R.string.errorException));
                    break;
                }
                // An empty concatenated message counts as success with code 200; any text is
                // passed on with code 409.
                String statusMessage = SaleController.concactStatusComSale(mContext, statusPc);
                if (statusMessage.isEmpty())
                    iCommunication.completeOperation(result, "");
                else iCommunication.completeOperation(409, statusMessage);

                break;

            case -3:
                iCommunication.completeOperation(result, mContext.getString(R.string.checkLanConnection));
                break;

            case -6:
                iCommunication.completeOperation(result, mContext.getString(R.string.errorOnUpdateStatusPc));
                break;
        }
    }
}
