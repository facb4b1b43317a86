/*
 * Runs the POS terminal's fiscal closure on a background thread through PagamentoElettronic17,
 * with a progress dialog shown before and dismissed after. The constructor builds the terminal
 * connection from the EPay17 settings. doInBackground calls chiusura with the cash point's
 * receipt-print flag, and onPostExecute acts on the response status. When the closure completes
 * with printing enabled, the terminal receipt is handed to PrintChiusuraPosWorker for the
 * configured fiscal printer.
 */
package it.brasabex.mobipos.workers.epayments.library17;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.protocol17.PagamentoElettronic17;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.eletronicpayment.protocol17.models.EletronicResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.pos.EPay17;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.epayments.PrintChiusuraPosWorker;

import java.util.ArrayList;

public class ChiusuraPos17Worker extends AsyncTask<Void, Void, EletronicResponse> {

    private final Context mContext;
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    private final PagamentoElettronic17 pagamentoPos;
    private CustomProgressDialog customCustomProgressDialog;

    public ChiusuraPos17Worker(Context mContext, PuntoCassa pc, Cassiere cassiere, EPay17 ePay) {
        this.mContext = mContext;
        this.pc = pc;
        this.cassiere = cassiere;
        // The connection uses the terminal IP, port, device id and cash id from EPay17. The
        // command timeout of 65 is the same one the payment worker sets.
        EletronicConfiguration eletronicConfiguration =
                new EletronicConfiguration(ePay.getIpModelloPos(), ePay.getPortaModelloPos(), ePay.getIdDev(), ePay.getIdCassa());
        eletronicConfiguration.setTimeoutComando(65);
        pagamentoPos = new PagamentoElettronic17(eletronicConfiguration, MainLogger.getInstance(mContext));
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        customCustomProgressDialog = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingclosePos);
        customCustomProgressDialog.show();
    }

    @Override
    protected EletronicResponse doInBackground(Void... voids) {
        try {
            MainLogger.getInstance(mContext).writeLog(cassiere, "AVVIATA CHIUSURA FISCALE POS (PAGAMENTI ELETTRONICI)");
            // The same print flag is read again in onPostExecute to decide whether the returned
            // receipt must be printed.
            return pagamentoPos.chiusura(pc.isStampaRicevutaPos());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog(cassiere, "CHIUSURA FISCALE POS (PAGAMENTI ELETTRONICI) -  EXCEPTION " + ex.getMessage());
            // A null result marks a failure, and onPostExecute turns it into a generic error
            // message.
            return null;
        }
    }

    @Override
    protected void onPostExecute(EletronicResponse eletronicResponse) {
        super.onPostExecute(eletronicResponse);
        customCustomProgressDialog.dismiss();
        if (eletronicResponse == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.waiting, R.string.generic_error);
        } else {
            // Only COMPLETE and COMPLETWERR are handled, so any other status just closes the
            // dialog. A completed closure without receipt printing also shows no message.
            switch (eletronicResponse.getStatus()) {
                case COMPLETE:
                    if (pc.isStampaRicevutaPos()) {
                        ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                        // An id above 0 means a fiscal printer model is configured. Otherwise the
                        // receipt is not printed and a warning is shown.
                        if (modelloEcr.getId() > 0) {
                            ArrayList<ChiusuraPOSResult> result = new ArrayList<>();
                            // The receipt is wrapped in a one-item list with OK status, the form
                            // PrintChiusuraPosWorker takes.
                            result.add(new ChiusuraPOSResult("OK", "OK", eletronicResponse.getRicevutaPOS()));
                            MainLogger.getInstance(mContext).writeLog(cassiere, "AVVIATA STAMPA RICEVUTA FISCALE POS (PAGAMENTI ELETTRONICI) SU STAMPANTE FISCALE");
                            // Printing runs as a separate task, so this worker finishes before the
                            // print does.
                            new PrintChiusuraPosWorker(mContext, result, modelloEcr, pc.getIpAddress()).execute();
                        } else {
                            MessageController.generateMessage(mContext, DialogType.WARNING, R.string.noFiscalConfigured);
                        }
                    }
                    break;
                case COMPLETWERR:
                    // COMPLETWERR is always reported as a terminal connection problem, whatever
                    // its error code.
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.waiting, R.string.checkConnectionPos);
            }
        }
    }
}
