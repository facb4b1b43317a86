package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

/**
 * Classe che si occupa della stampa dello scarto a magazzino
 */
public class PrintScartoWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private CustomProgressDialog pd;

    private final Scarto scarto;
    private final ModelPrinter modelloScarto;
    private final Cassiere cassiere;

    /**
     * scartoPrinter is stored as modelloScarto. Its model picks the printer driver in
     * doInBackground, and the thermal and Axon drivers also receive it whole.
     */
    public PrintScartoWorker(Context mContext, Scarto scarto, ModelPrinter scartoPrinter, Cassiere cassiere) {
        this.mContext = mContext;
        this.scarto = scarto;
        this.modelloScarto = scartoPrinter;
        this.cassiere = cassiere;
    }


    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintReportScarto);
        pd.show();
    }

    /**
     *
     * This method is typically used for the most time-consuming part of the task.
     *
     * @param params The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    public ReplyPacketData doInBackground(Void... params) {
        try {
            // The model is cast to ModelloScarto. A model of another type, or a null model, throws
            // here; the exception is caught below and the task yields null.
            switch ((ModelloScarto)modelloScarto.getModello()) {
                // Kozen and 80 mm thermal printers share the ESC/POS driver.
                case KOZENPRINTER:
                case TERMICA80: {
                    TermicPrinter stpRT = new TermicPrinter(mContext, modelloScarto);
                    return stpRT.stampaReportScarto(scarto, cassiere);
                }
                case RCHPRINTF: {
                    RCHPrinter printer = RCHPrinter.getInstance(modelloScarto.getIp(), mContext);
                    return printer.PrintReportScarto(scarto, cassiere);
                }
                case EPSONFP81:{
                    EpsonFP81IIPrinter printer = EpsonFP81IIPrinter.getInstance(modelloScarto.getIp(), mContext);
                    return printer.stampaMovimentoScarto(scarto, cassiere);
                }
                // The three Axon models all go through SF20Printer.
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:{
                    SF20Printer printer = new SF20Printer(mContext, modelloScarto);
                    return printer.PrintReportScarto(scarto, cassiere);
                }
                // Unlisted models print nothing but still return a reply instead of null, so
                // onPostExecute goes to the isSuccess check and not to the generic error.
                default:
                    return new TermicReplyPacketData(0, "");
            }
        } catch (Exception e) {
            // Any exception from a driver is reduced to null. The exception itself is not kept or
            // logged.
            return null;
        }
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
        // pd is created in onPreExecute, which always runs first, so it is not null here.
        if (pd.isShowing())
            pd.dismiss();

        // Null can only come from the catch in doInBackground. It is checked before isSuccess
        // because there is no reply to ask.
        if (result == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.generic_error);
            return;
        }

        if (!result.isSuccess()) {
            MessageController.generateMessage(mContext, DialogType.ERROR, result.getErrorMessage());
            return;
        }

        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
    }
}
