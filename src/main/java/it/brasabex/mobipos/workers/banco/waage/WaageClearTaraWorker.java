/*
 * Tells a Waage scale to clear its tare and, on COMPLETED, clears the local tare to match. The
 * TaraObj is zeroed, or a new zero TaraObj is created if none exists. The tare button gets back
 * its label, white text and background, and the customer display is refreshed with zeros. Any
 * other response is shown as an error dialog that returns focus to the barcode field.
 */
package it.brasabex.mobipos.workers.banco.waage;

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
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.waage.WaageResponse;

public class WaageClearTaraWorker extends AsyncTask<Void, WaageResponse, WaageResponse> {
    private final IBanco iBanco;
    private final PuntoCassa pc;
    /**
     * Touched only in onPostExecute, which runs on the UI thread.
     */
    private final Button buttonTara;
    private CustomProgressDialog pd;
    public WaageClearTaraWorker(IBanco iBanco, PuntoCassa pc, Button buttonTara) {
        this.iBanco = iBanco;
        this.pc = pc;
        this.buttonTara = buttonTara;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(iBanco.getMContext());
        pd.setTitle(iBanco.getResources().getString(R.string.waiting));
        pd.setMessage(iBanco.getResources().getString(R.string.bil17));
        pd.show();
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        // The received string is not parsed here; only the response message decides the outcome.
        return new WaageController(iBanco.getMContext()).clearTara(pc);
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        if(pd.isShowing())
            pd.dismiss();
        switch (waageResponse.getMessage()) {
            case "COMPLETED":
                MainLogger.getInstance(iBanco.getMContext()).writeLog("STRINGA RICEVUTA DALLA BILANCIA WAAGE " + waageResponse.getReceivedString());
                try {
                    // An existing TaraObj is kept and only its tare is set to 0, so its other
                    // state is preserved.
                    if (iBanco.getTaraObj() != null)
                        iBanco.getTaraObj().setTara(0);
                    else
                        iBanco.setTaraObj(new TaraObj(0,false));
                    buttonTara.setText(iBanco.getResources().getString(R.string.bil01));
                    buttonTara.setTextColor(Color.WHITE);
                    // Resources.getDrawable with a Theme argument needs API 21 or later.
                    buttonTara.setBackground(iBanco.getResources().getDrawable(R.drawable.balance_selector, iBanco.getMContext().getTheme()));
                    iBanco.WriteOnPresentationDisplay(pc, 0, 0);
                } catch (Exception e) {
                    // Exceptions from the tare or button updates get the same invalid-weight
                    // message that the weighing workers use.
                    MainLogger.getInstance(iBanco.getMContext()).writeLog("RICEVUTO PESO NON VALIDO!");
                    MessageController.generateMessage(iBanco.getMContext(),
                            DialogType.ERROR,
                            R.string.warning,
                            R.string.waage4,
                            v -> iBanco.barcodeRequestFocus());
                }
                break;
            default:
                // The dialog text comes from manageWaageError, and its click gives focus back to
                // the barcode field.
                MessageController.generateMessage(iBanco.getMContext(),
                        DialogType.ERROR,
                        iBanco.getResources().getString(R.string.warning),
                        new WaageController(iBanco.getMContext()).manageWaageError(waageResponse),
                        v -> iBanco.barcodeRequestFocus());
                break;
        }
    }
}
