/*
 * Zeroes a Waage scale off the UI thread behind a progress dialog. On COMPLETED it logs the
 * scale's reply as a calibration entry and refreshes the customer display with a null row and zero
 * price and weight. Any other response shows an error dialog.
 */
package it.brasabex.mobipos.workers.banco.waage;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.WaageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.waage.WaageResponse;

public class WaageSetZeroBalanceWorker extends AsyncTask<Void, WaageResponse, WaageResponse> {
    private final PuntoCassa pc;
    private CustomProgressDialog pd;
    private final IBanco banco;
    private final Context mContext;

    public WaageSetZeroBalanceWorker(IBanco iBanco, PuntoCassa pc){
        super();
        this.mContext = iBanco.getMContext();
        this.pc = pc;
        this.banco = iBanco;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));

        pd.setMessage(mContext.getResources().getString(R.string.bil25));
        pd.show();
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        return new WaageController(mContext).setZeroBalance(pc);
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        if (pd.isShowing())
            pd.dismiss();
        switch (waageResponse.getMessage()) {
            case "COMPLETED":
                MainLogger.getInstance(mContext).writeLog("CALIBRAZIONE BILANCIA - STRINGA RICEVUTA DALLA BILANCIA WAAGE " + waageResponse.getReceivedString());
                // Uses the four-argument display overload with a null row, unlike the other
                // workers' three-argument call.
                banco.WriteOnPresentationDisplay(null, pc, 0, 0);
            break;
            default:
                // No click listener is passed, so closing this dialog does not return focus to the
                // barcode field.
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        mContext.getResources().getString(R.string.warning),
                        new WaageController(mContext).manageWaageError(waageResponse));
                break;
        }
    }
}
