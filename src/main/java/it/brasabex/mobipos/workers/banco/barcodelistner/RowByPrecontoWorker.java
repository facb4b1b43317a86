/*
 * Resolves a preconto barcode into a new account, a row request and a total, then chains a
 * SharedPrecontoCreateRequestWorker to apply them to the current account. The three lookups run in
 * the background and fill fields that onPostExecute passes on. On success the progress dialog is
 * handed, still open, to the chained worker; on failure the error is reported and the dialog
 * closed here.
 */
package it.brasabex.mobipos.workers.banco.barcodelistner;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IContoPuntoVenditaCom;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.banco.SharedPrecontoCreateRequestWorker;

import java.net.HttpURLConnection;

public class RowByPrecontoWorker extends AsyncTask<Void, Integer, Boolean> {

    private final Context mContext;
    private final Cassiere cassiere;
    private final ContiPuntoVendita currentConto;
    private final String barcode;
    private final IContoPuntoVenditaCom iCommunication;

    /**
     * Filled together in doInBackground and used only when it returns true.
     */
    private ContiPuntoVendita nConto;
    private int rowReq;
    private double total;
    private CustomProgressDialog pd;

    public RowByPrecontoWorker(Context mContext, Cassiere cassiere,
                               ContiPuntoVendita currentConto, String barcode,
                               IContoPuntoVenditaCom iCommunication) {
        this.mContext = mContext;
        this.barcode = barcode;
        this.cassiere = cassiere;
        this.currentConto = currentConto;
        this.iCommunication = iCommunication;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingRecoveryRow);
        pd.show();
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        try {
            // The fetched account is wrapped with zero, an empty string and false as its extra
            // constructor arguments.
            nConto = new ContiPuntoVendita(MobiposController.getContoByPreconto(barcode), 0, "", false);
            rowReq = MobiposController.getRowRequestByPreconto(barcode);
            total = MobiposController.getTotalByPreconto(barcode);
            // Any one of the three lookups failing makes the whole run fail, so partial results
            // are never passed on.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext)
                    .writeLog("Recupero righe preconto eccezione : " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean success) {
        if (!success) {
            // The error callback runs before the dialog is dismissed.
            iCommunication.errorComm(HttpURLConnection.HTTP_INTERNAL_ERROR,
                    mContext.getString(R.string.errorException));
            if (pd.isShowing()) {
                pd.dismiss();
            }
            return;
        }

        // The same dialog instance is passed along instead of being dismissed here.
        new SharedPrecontoCreateRequestWorker(
                mContext,
                pd,
                cassiere,
                true,
                nConto,
                currentConto,
                rowReq,
                total,
                iCommunication
        ).execute();
    }
}
