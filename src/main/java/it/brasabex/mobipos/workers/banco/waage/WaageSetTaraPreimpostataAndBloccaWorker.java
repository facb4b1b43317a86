/*
 * Sends the preset tare held in IBanco's TaraObj to a Waage scale, where
 * setAndBloccaTaraPreimpostata sets and locks it. A progress dialog covers the call. onPostExecute
 * then either drops the local tare or confirms it through updateWaageTara, and refreshes the
 * customer display.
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

public class WaageSetTaraPreimpostataAndBloccaWorker extends AsyncTask<Void, WaageResponse, WaageResponse> {
    private final IBanco iBanco;
    private final Context mContext;
    private final PuntoCassa pc;
    /**
     * The only worker here that checks pd for null before dismissing it.
     */
    private CustomProgressDialog pd;

    public WaageSetTaraPreimpostataAndBloccaWorker(IBanco iBanco, PuntoCassa pc) {
        this.mContext = iBanco.getMContext();
        this.iBanco = iBanco;
        this.pc = pc;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.bil22);
        pd.show();
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        // The tare is read from iBanco here on the background thread, and again after success. The
        // value confirmed locally is the one current when the task completes.
        return new WaageController(mContext)
                .setAndBloccaTaraPreimpostata(
                        pc,
                        iBanco.getTaraByTaraObj()
                );
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // A scale error or timeout drops the local tare, as preimpostaTara does offline, and is
        // shown. Otherwise the local tare is marked set and locked, and true is passed.
        if (!"COMPLETED".equals(waageResponse.getMessage())) {
            iBanco.setTaraObj(null);
            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), new WaageController(mContext).manageWaageError(waageResponse), v -> iBanco.barcodeRequestFocus());
            return;
        }
        // Passes true as the first argument; WaageSetTaraWorker passes false for a tare read from
        // the scale.
        iBanco.updateWaageTara(true, iBanco.getTaraByTaraObj());
        MainLogger.getInstance(mContext).writeLog("STRINGA RICEVUTA DALLA BILANCIA WAAGE " + waageResponse.getReceivedString());
        // The customer display is refreshed with zero price and weight only on success.
        iBanco.WriteOnPresentationDisplay(pc, 0, 0);
    }
}
