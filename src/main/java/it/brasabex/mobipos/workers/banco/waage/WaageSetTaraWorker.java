/*
 * Asks a Waage scale to take its current load as the tare, then reads the returned weight as the
 * new local tare. A zero or unparsable reading shows a warning and leaves the local tare
 * untouched. A valid reading is stored in the TaraObj, sent to IBanco through updateWaageTara with
 * false, and followed by a display refresh. Scale errors are logged and shown as an error dialog.
 */
package it.brasabex.mobipos.workers.banco.waage;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.WaageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.waage.WaageResponse;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

public class WaageSetTaraWorker extends AsyncTask<Void, WaageResponse, WaageResponse> {
    private final IBanco iBanco;
    private final Context mContext;
    private final PuntoCassa pc;
    private CustomProgressDialog pd;
    public WaageSetTaraWorker(IBanco iBanco, PuntoCassa pc) {
        this.mContext = iBanco.getMContext();
        this.iBanco = iBanco;
        this.pc = pc;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.bil21);
        pd.show();
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        return new WaageController(mContext)
                .setTara(pc);
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        if (pd.isShowing())
            pd.dismiss();
        switch (waageResponse.getMessage()) {
            case "COMPLETED":
                MainLogger.getInstance(mContext).writeLog("STRINGA RICEVUTA DALLA BILANCIA WAAGE " + waageResponse.getReceivedString());
                try {
                    // Parsed the same way as the weight in the checkout worker and rounded to
                    // three places; a parse failure falls to the catch below.
                    double taraCorrente = Precision.round(Double.parseDouble(Utils.replaceComma(MobiposController.waageToPeso(waageResponse.getReceivedString(), null))), 3, 4);
                    // A zero tare is rejected with the bil23 warning, before any local state
                    // changes.
                    if (taraCorrente == 0) {
                        MessageController.generateMessage(mContext,
                                DialogType.WARNING,
                                mContext.getResources().getString(R.string.bil23),
                                v -> iBanco.barcodeRequestFocus());
                        return;
                    }

                    // The existing TaraObj keeps its instance and gets only the new tare; a new
                    // one is created with false as its second argument.
                    if (iBanco.getTaraObj() != null)
                        iBanco.getTaraObj().setTara(taraCorrente);
                    else
                        iBanco.setTaraObj(new TaraObj(taraCorrente,false));
                    // Passes false, whereas the preset-and-lock worker passes true.
                    iBanco.updateWaageTara(false, taraCorrente);
                    iBanco.WriteOnPresentationDisplay(pc, 0, 0);
                } catch (Exception e) {
                    // Only parsing or the state updates reach this path; the dialog is a warning,
                    // not an error.
                    MainLogger.getInstance(mContext).writeLog("RICEVUTO PESO NON VALIDO!");
                    MessageController.generateMessage(mContext,
                            DialogType.WARNING,
                            mContext.getResources().getString(R.string.waage4),
                            v -> iBanco.barcodeRequestFocus());
                }
                break;
            default:
                // manageWaageError is called twice, once for the log line and once for the dialog
                // text.
                MainLogger.getInstance(mContext).writeLog("Wage Error" + new WaageController(mContext).manageWaageError(waageResponse));

                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        mContext.getResources().getString(R.string.warning),
                        new WaageController(mContext).manageWaageError(waageResponse),
                        v -> iBanco.barcodeRequestFocus());
                break;
        }
    }
}
