/*
 * Runs an electronic-payment closure through the Argentea Pagamento library, either chiusuraBPE or
 * chiusura depending on the flag, and may then print the results. doInBackground parses the reply,
 * which is separated by semicolons, into ChiusuraPOSResult entries. onPostExecute checks the
 * result, the till's print setting and its ECR model before handing the list to
 * PrintChiusuraPosWorker. The progress dialog made in onPreExecute is dismissed in onPostExecute.
 */
package it.brasabex.mobipos.workers.epayments.argentea;

import android.content.Context;
import android.os.AsyncTask;

import com.arg.pagamento.Pagamento;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.epayments.PrintChiusuraPosWorker;

import java.util.ArrayList;

public class ChiusuraPosArgenteaWorker extends AsyncTask<Void, Void, ArrayList<ChiusuraPOSResult>> {
    /**
     * Selects the library call, the dialog text, the log text and the layout used to parse the
     * reply.
     */
    private final boolean isChiusuraBpe;
    private final Context mContext;
    private final Cassiere cassiere;
    private final PuntoCassa pc;
    private CustomProgressDialog oneChoiceLoadingDialog;

    public ChiusuraPosArgenteaWorker(Context context, PuntoCassa pc, Cassiere cassiere, boolean isChiusuraBpe) {
        this.isChiusuraBpe = isChiusuraBpe;
        this.mContext = context;
        this.cassiere = cassiere;
        this.pc = pc;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        oneChoiceLoadingDialog = new CustomProgressDialog(mContext, R.string.waiting, this.isChiusuraBpe ? R.string.loadingcloseBpe : R.string.loadingclosePos);
        oneChoiceLoadingDialog.show();
    }

    @Override
    protected ArrayList<ChiusuraPOSResult> doInBackground(Void... voids) {
        try {
            ArrayList<ChiusuraPOSResult> result = new ArrayList<>();
            MainLogger.getInstance(mContext).writeLog(cassiere, "AVVIATA CHIUSURA FISCALE (PAGAMENTI ELETTRONICI) : " + (this.isChiusuraBpe ? "BPE" : "POS"));
            String[] reply = new String[1];
            // The library writes its reply into reply[0]. Only the POS variant takes the context.
            if (this.isChiusuraBpe) Pagamento.chiusuraBPE(reply);
            else Pagamento.chiusura(reply, mContext);
            String[] response = reply[0].split(";");
            MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE (PAGAMENTI ELETTRONICI) RISPOSTA - " + reply[0]);
            if (this.isChiusuraBpe) {
                // BPE layout: a single entry built from fields 0, 1 and 3, with field 2 skipped.
                result.add(new ChiusuraPOSResult(response[0], response[1], response[3]));
            } else {
                // POS layout: field 0 is the terminal count, and each terminal has a six-field
                // block starting at index 4, of which the first three are used. A count of 2 reads
                // indices 4, 5, 6 and 10, 11, 12. A count of 0 gives an empty list.
                int numberPOSCount = Integer.parseInt(response[0]);
                for (int i = 0, last = 0; i < numberPOSCount; i++, last += 6) {
                    result.add(new ChiusuraPOSResult(response[4 + last], response[5 + last], response[6 + last]));
                }
            }
            return result;
        } catch (Exception e) {
            // A short reply or a count that is not a number ends here. The exception is logged and
            // null is returned.
            MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE (PAGAMENTI ELETTRONICI) -  EXCEPTION " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<ChiusuraPOSResult> chiusure) {
        super.onPostExecute(chiusure);
        oneChoiceLoadingDialog.dismiss();
        // Null means the closure itself failed, so it is reported before any print setting is
        // checked.
        if (chiusure == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            return;
        }
        // When receipt printing is off, success is reported even if the list is empty.
        if (!this.pc.isStampaRicevutaPos()) {
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
            return;
        }
        // An empty list is treated as a connection problem only when printing is enabled.
        if (chiusure.isEmpty()) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.checkConnectionPos);
            return;
        }
        ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
        // An id of zero or less is treated as no fiscal printer configured.
        if (modelloEcr.getId() <= 0) {
            MessageController.generateMessage(mContext, DialogType.WARNING, R.string.warning, R.string.noFiscalConfigured);
            return;
        }
        MainLogger.getInstance(mContext).writeLog(cassiere, "AVVIATA STAMPA RICEVUTA FISCALE POS (PAGAMENTI ELETTRONICI) SU STAMPANTE FISCALE");
        // Printing runs in its own worker, which shows its own progress dialog and result message.
        new PrintChiusuraPosWorker(this.mContext, chiusure, modelloEcr, pc.getIpAddress()).execute();
    }

}
