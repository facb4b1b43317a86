/*
 * Prints the invoice for a single sale in the background, on the invoice printer set for the till
 * point. The driver is chosen from the invoice model, which the constructor resolves once.
 * onPreExecute shows a progress dialog. doInBackground sends the job to the thermal, RCH, Epson or
 * Axon driver and returns that driver's reply, or logs the exception and returns null.
 * onPostExecute closes the dialog and hands the result to completeOperation. That method first
 * notifies the optional IOperation callback and then shows an error or success message.
 */
package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.Arrays;

/**
 * Classe che si occupa della Stampa della fattura
 */
public class StampaFatturaDirettaWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private CustomProgressDialog pd;

    private final Venban venban;
    private final ItemInvoicePrintable itemInvoicePrintable;
    private final PuntoCassa pc;
    /**
     * Resolved from the till point's invoice model id; it picks the driver branch in
     * doInBackground and names the model in the error log.
     */
    private final ModelloFattura modelloFattura;
    private final Cassiere cassiere;
    /**
     * Only the Axon branch reads this flag; every other driver gets the same call for a first
     * print or a reprint.
     */
    private final boolean isRistampa;
    /**
     * Optional follow-up callback; when it is null, this worker shows the success message itself.
     */
    private final IOperation iOperation;

    public StampaFatturaDirettaWorker(Context context, PuntoCassa pc, Cassiere cassiere, ItemInvoicePrintable itemInvoicePrintable, Venban venban, boolean isRistampa) {
        // Used when no follow-up is needed; the caller's reprint flag is kept and the callback is
        // null.
        this(context, pc, cassiere, itemInvoicePrintable, venban, isRistampa, null);
    }

    public StampaFatturaDirettaWorker(Context context, PuntoCassa pc, Cassiere cassiere, ItemInvoicePrintable itemInvoicePrintable, Venban venban, IOperation iOperation) {
        // Used when the caller wants a callback after printing; the job is always treated as a
        // first print, with isRistampa false.
        this(context, pc, cassiere, itemInvoicePrintable, venban, false, iOperation);
    }

    public StampaFatturaDirettaWorker(Context mContext, PuntoCassa pc, Cassiere cassiere, ItemInvoicePrintable itemInvoicePrintable, Venban venban, boolean isRistampa, IOperation iOperation) {
        this.mContext = mContext;
        this.venban = venban;
        this.iOperation = iOperation;
        this.itemInvoicePrintable = itemInvoicePrintable;
        this.pc = pc;
        this.modelloFattura = ModelloFattura.getModelloByID(pc.getIdModelloFattura());
        this.cassiere = cassiere;
        this.isRistampa = isRistampa;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    /**
     * <p>Override this method to perform a computation on a background thread.</p>
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    public ReplyPacketData doInBackground(Void... params) {
        try {
            // Each branch returns the driver's reply directly, so the return after the try block
            // is reached only after an exception.
            switch (modelloFattura) {
                case TERMICA80:
                case KOZENPRINTER: {
                    // The thermal driver takes a ModelPrinter, so the model is looked up again
                    // from the same id and paired with the invoice printer address.
                    ModelPrinter fatturaPrinter = new ModelPrinter(ModelloFattura.getModelloByID(this.pc.getIdModelloFattura()), this.pc.getIpAddressFattura());
                    TermicPrinter stpRT = new TermicPrinter(mContext, fatturaPrinter);
                    return stpRT.stampaFattura(itemInvoicePrintable, venban, cassiere);
                }
                case RCHPRINTF: {
                    // RCH and Epson drivers come from getInstance with the invoice printer address
                    // instead of being built here.
                    RCHPrinter printer = RCHPrinter.getInstance(this.pc.getIpAddressFattura(), mContext);
                    return printer.stampaFattura(itemInvoicePrintable, venban, cassiere);
                }
                case EPSONFP81:{
                    EpsonFP81IIPrinter printer = EpsonFP81IIPrinter.getInstance(this.pc.getIpAddressFattura(), mContext);
                    return printer.stampaFattura(itemInvoicePrintable, venban, cassiere);
                }
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:{
                    SF20Printer printer = new SF20Printer(mContext, modelloFattura, this.pc.getIpAddressFattura());
                    return printer.stampaFattura(itemInvoicePrintable, venban, cassiere, isRistampa);
                }
                default:
                    // Models with no driver here get a reply built from 0 and an empty message
                    // instead of null, so they skip the exception warning in completeOperation.
                    return new TermicReplyPacketData(0, "");
            }
        } catch (Exception e){
            // Every driver exception is written to the app log with the model description, message
            // and stack trace, and then the method returns null.
            MainLogger.getInstance(this.mContext).writeLog("ERROR - PRINT FATTURA " + this.modelloFattura.getDescrizione() + "- " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     *
     * Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #onPostExecute
     */
    @Override
    public void onPostExecute(ReplyPacketData result) {
        if (pd.isShowing())
            pd.dismiss();
        // The dialog is already closed when the callback or any message appears.
        completeOperation(result);
    }

    private void completeOperation(ReplyPacketData result) {
        // The callback fires with 0 and an empty string before the result is checked, so it runs
        // on success, on a driver error and on an exception alike.
        if(iOperation != null)
            iOperation.completeOperation(0, "");

        if (result == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fatturaErrorPrint);
            return;
        }

        if (!result.isSuccess()) {
            MessageController.generateMessage(mContext, DialogType.ERROR, result.getErrorMessage());
            return;
        }

        // When a callback is set, the success message is left to the caller; error messages appear
        // in either case.
        if(iOperation == null)
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.fatturaPrinted);


    }
}
