/*
 * Prints a cash tally on the configured fiscal or thermal printer off the UI thread and reports
 * the outcome to an IOperation callback. The constructor only stores the tally figures.
 * onPreExecute shows a progress dialog, and doInBackground picks a printer class from the printer
 * model and passes it every figure unchanged. onPostExecute closes the dialog and turns the reply
 * into a single completeOperation call. The dialog field is set in onPreExecute and read in
 * onPostExecute, so the task has to be started through execute.
 */
package it.brasabex.mobipos.workers.distinta;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The result type is the printer reply; null means the print threw an exception.
 */
public class PrintDisintaWorker extends AsyncTask<Void, Void, ReplyPacketData> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final ArrayList<TagliView> tagli;
    private final IOperation iOperation;
    private final double paga1;
    private final double paga2;
    private final double paga3;
    private final double paga4;
    private final double totalePrelievi;
    private final double totaleVersamenti;
    private final double totaleFondoCassa;
    /**
     * Custom payment entries, passed to the printer as received through the constructor's
     * pagamentiPersonalizzati argument.
     */
    private final JSONArray jsonArray;
    private final ModelPrinter modelPrinter;
    /**
     * Created in onPreExecute; null until then.
     */
    private CustomProgressDialog pd;

    public PrintDisintaWorker(Context mContext, ModelPrinter modelPrinter, Cassiere cassiere, ArrayList<TagliView> tagli,
                              JSONArray pagamentiPersonalizzati, double paga1, double paga2, double paga3,
                              double paga4, double totalePrelievi, double totaleVersamenti, double totaleFondoCassa,
                              IOperation iOperation) {
        this.mContext = mContext;
        this.modelPrinter = modelPrinter;
        this.cassiere = cassiere;
        this.iOperation = iOperation;
        this.tagli = tagli;
        this.paga1 = paga1;
        this.paga2 = paga2;
        this.paga3 = paga3;
        this.paga4 = paga4;
        this.totaleVersamenti = totaleVersamenti;
        this.totalePrelievi = totalePrelievi;
        this.totaleFondoCassa = totaleFondoCassa;
        this.jsonArray = pagamentiPersonalizzati;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintDistinta);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... voids) {
        try {
            // The model is cast to ModelloEcr before the switch. A failed cast or a null model
            // throws here and the catch below turns it into a null result.
            switch ((ModelloEcr) modelPrinter.getModello()) {
                case EPSONFP81:
                    // EPSON and RCH printers are obtained through getInstance keyed by IP address.
                    // Axon and thermal printers are built new from the whole ModelPrinter.
                    return EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).
                            stampaDistintaCassa(cassiere, tagli, jsonArray, paga1, paga2, paga3, paga4, totalePrelievi,
                                    totaleVersamenti, totaleFondoCassa);
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    return new SF20Printer(mContext, modelPrinter).
                            stampaDistintaCassa(cassiere, tagli, jsonArray, paga1, paga2, paga3, paga4, totalePrelievi,
                                    totaleVersamenti, totaleFondoCassa);
                case RCHPRINTF:
                    return RCHPrinter.getInstance(modelPrinter.getIp(), mContext).
                            stampaDistintaCassa(cassiere, tagli, jsonArray, paga1, paga2, paga3, paga4, totalePrelievi,
                                    totaleVersamenti, totaleFondoCassa);
                case TERMICA80:
                case KOZENPRINTER:
                    return new TermicPrinter(mContext, modelPrinter).stampaDistintaCassa(cassiere, tagli, jsonArray, paga1, paga2, paga3, paga4, totalePrelievi,
                            totaleVersamenti, totaleFondoCassa);
                // Models without a tally print get a fresh reply with code 0 and empty text rather
                // than null, so onPostExecute judges them by isSuccess and not as an exception.
                default:
                    return new TermicReplyPacketData(0, "");
            }
        } catch (Exception e) {
            // Exceptions are logged and mapped to null instead of being rethrown, so onPostExecute
            // still runs.
            Log.e("PrintDisintaWorker", "Print failed", e);
            return null;
        }
    }

    @Override
    public void onPostExecute(ReplyPacketData response) {
        // The dismiss is guarded so a dialog that was already closed is not dismissed again.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        // On null, a message is shown and iOperation is completed with the print-error text, so the
        // caller still gets a completion callback.
        if (response == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.generic_error);
            iOperation.completeOperation(0, mContext.getString(R.string.sendDistintaCompleteWithPrintError, mContext.getString(R.string.checkConnectionFiscal)));
        } else if (!response.isSuccess()) {
            iOperation.completeOperation(0, mContext.getString(R.string.sendDistintaCompleteWithPrintError, mContext.getString(R.string.checkConnectionFiscal)));
        } else {
            // All three outcomes pass code 0 to completeOperation; the caller can tell them apart
            // only by the message text.
            iOperation.completeOperation(0, mContext.getString(R.string.sendDistintaComplete));
        }
    }
}
