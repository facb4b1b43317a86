/*
 * Sends one tare command to the scale off the UI thread, behind a progress dialog, then brings the
 * counter's tare state and lock key in line with the answer. The bloccata flag given at
 * construction is the state before the call: true sends an unlock, and false sends the counter's
 * current tare and locks it. Only a response whose message is COMPLETED changes the tare object.
 * Any other answer is turned into an error text, logged and shown, and the barcode field gets
 * focus back afterwards on both paths.
 */
package it.brasabex.mobipos.workers.banco.waage;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Button;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.WaageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.waage.WaageResponse;

/**
 * Locks the current tare on the scale, so that it stays for the next sales, or unlocks a locked
 * one; the lock key shows the new state.
 */
public class BloccaSbloccaTaraWorker extends AsyncTask<Void, Void, WaageResponse> {

    private final IBanco iBanco;
    private final Context mContext;
    /**
     * State of the lock before this run. It picks the command sent, the dialog text and how the
     * key is redrawn after a success.
     */
    private final boolean bloccata;
    private final PuntoCassa pc;
    private final Button btnBloccaTara;
    private CustomProgressDialog pd;

    public BloccaSbloccaTaraWorker(IBanco iBanco, boolean bloccata, PuntoCassa pc, Button btnBloccaTara) {
        this.iBanco = iBanco;
        this.mContext = iBanco.getMContext();
        this.bloccata = bloccata;
        this.pc = pc;
        this.btnBloccaTara = btnBloccaTara;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        // The text depends on the direction of the change: bil03 while unlocking and bil02 while
        // locking.
        pd.setMessage(bloccata ? R.string.bil03 : R.string.bil02);
        pd.show();
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        WaageController controller = new WaageController(mContext);
        // The tare sent when locking is read from the counter at this moment, on the background
        // thread.
        return bloccata ? controller.sbloccaTara(pc, false) : controller.setAndBloccaTaraPreimpostata(pc, iBanco.getTaraByTaraObj());
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        // The constant comes first, so a null message counts as a failed command instead of
        // throwing.
        if (!"COMPLETED".equals(waageResponse.getMessage())) {
            String errore = new WaageController(mContext).manageWaageError(waageResponse);
            MainLogger.getInstance(mContext).writeLog("Wage Error" + errore);
            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.warning), errore, v -> iBanco.barcodeRequestFocus());
            return;
        }
        // The tare object is flipped only after the scale has confirmed, so the stored state
        // follows the device.
        iBanco.getTaraObj().setBloccaTara(!bloccata);
        // After an unlock the key goes back to its plain look here; after a lock the counter
        // redraws the tare itself through updateWaageTara with true.
        if (bloccata) {
            btnBloccaTara.setText(mContext.getString(R.string.bil02));
            btnBloccaTara.setTextColor(Color.WHITE);
            btnBloccaTara.setBackground(mContext.getResources().getDrawable(R.drawable.balance_selector, mContext.getTheme()));
        } else
            iBanco.updateWaageTara(true, iBanco.getTaraByTaraObj());
        iBanco.barcodeRequestFocus();
    }
}
