/*
 * Runs a realignment request for the BP progressive counter off the UI thread, with a progress
 * dialog shown before it starts. The background step builds padded ids from the sale point and
 * cash point and calls Pagamento.riallineamentoDBPV2. It turns the text reply into a result object
 * and, on an ok status, resets a stored preference to 0. onPostExecute then closes the dialog and
 * shows a success or error message from that result.
 */
package it.brasabex.mobipos.workers.epayments.argentea;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.arg.pagamento.Pagamento;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.epayments.argentea.ArgenteaBPResult;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import org.apache.commons.lang3.StringUtils;

public class ReallinamentoBPEWorker extends AsyncTask<Void, ArgenteaBPResult, ArgenteaBPResult> {

    private final Context mContext;
    private final Cassiere cassiere;
    private CustomProgressDialog pd;

    public ReallinamentoBPEWorker(Context context, Cassiere cassiere) {
        this.mContext = context;
        this.cassiere = cassiere;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingReloadArgenteaBP);
        pd.show();
    }

    @Override
    protected ArgenteaBPResult doInBackground(Void... voids) {
        // Slot 0 receives the library's reply text. It is read in the error branches and in the
        // exception message, so the array is created before the try.
        String[] argenteaResult = new String[2];
        try {
            MainLogger.getInstance(mContext).writeLog(cassiere, "AVVIATA PROCEDURA REALLINEAMENTO PROGRESSIVO BP ");
            if (Utils.internetAvailability()) {
                PuntoCassa pc = MobiPOSApplication.getPc(mContext);
                PuntoVendita pv = MobiPOSApplication.getPv(mContext);
                // Ten-digit request id made of both ids left-padded to five digits: sale point 12
                // and cash point 3 give 0001200003. Longer ids are not cut.
                String requestId = StringUtils.leftPad(String.valueOf(pv.getId()), 5, "0") + StringUtils.leftPad(String.valueOf(pc.getId()), 5, "0");
                // The second argument pads both ids to eight digits and appends 1, so 12 and 3
                // give 00000012000000031. The third argument is the request id, a pipe and the
                // RUPP code, which is also passed last. Only a return of 1 leads to the reply
                // being parsed below.
                long result = Pagamento.riallineamentoDBPV2(1, StringUtils.leftPad(String.valueOf(pv.getId()), 8, "0") + StringUtils.leftPad(String.valueOf(pc.getId()), 8, "0") + "1", requestId + "|" + pc.getArgenteaAmoneyBPE().getArgenteaRUPP(), argenteaResult, pc.getArgenteaAmoneyBPE().getArgenteaRUPP());
                if (result == 1) {
                    Log.e("RIALLINEAMENTO TICKET", argenteaResult[0] + "");
                    // The reply is split on semicolons. Field 0 is the status compared with ok,
                    // and field 2 becomes the message. A reply with fewer than three fields, or a
                    // null slot, throws and ends in the catch.
                    String[] parts = argenteaResult[0].split(";");
                    if (parts[0].equalsIgnoreCase("ok")) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - RIALLINEAMENTO TICKET COMPLETATO - CODICE PROGRESSIVO  = 1");
                        // The stored progressive counter is reset to 0 only when the status is ok.
                        Utils.SavePreference("PROG_BP_ARGENTEA", 0, mContext);
                    } else {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - RIALLINEAMENTO TICKET ERRORE " + argenteaResult[0]);
                    }
                    return new ArgenteaBPResult(parts[0], parts[2], "");
                } else {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - RIALLINEAMENTO TICKET ERRORE " + argenteaResult[0]);
                    // When the call does not return 1, the raw slot 0 text serves as both status
                    // and message, so onPostExecute shows it as an error unless it reads ok.
                    return new ArgenteaBPResult(argenteaResult[0], argenteaResult[0], "");
                }
            } else {
                MainLogger.getInstance(mContext).writeLog(cassiere, " - DEMATERIALIZZAZIONE BP - NO CONNESSIONE INTERNET");
                return new ArgenteaBPResult("KO", "Verificare la connessione ad internet e riprovare.", "");
            }
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - EXCEPTION " + ex.getMessage());
            return new ArgenteaBPResult("KO", "Exception : " + ex.getMessage() + "\nArgentea result " + argenteaResult[0], "");
        }
    }

    @Override
    protected void onPostExecute(ArgenteaBPResult argenteaBPResult) {
        // Closes the dialog opened in onPreExecute before the outcome is shown.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        // The status check ignores case, like the one in doInBackground. Every non-ok result,
        // including the offline and exception cases, shows its message under a warning title.
        if (argenteaBPResult.getResult().equalsIgnoreCase("ok")) {
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
        } else {
            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getResources().getString(R.string.warning), argenteaBPResult.getMessage());
        }
    }
}
