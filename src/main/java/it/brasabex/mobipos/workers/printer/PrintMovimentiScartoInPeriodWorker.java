/*
 * Prints a report of a list of scrap movements, together with the filter that selected them, on a
 * printer model supplied by the caller. doInBackground picks the printer class by model and
 * returns its reply, or null when anything throws. onPostExecute closes the dialog and shows
 * exactly one of three messages: generic error, the printer's error, or print complete.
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
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.ArrayList;

public class PrintMovimentiScartoInPeriodWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    /**
     * Supplied by the caller, unlike StampaMovimentoMagazzinoWorker, which reads the model from
     * the cash point.
     */
    private final ModelPrinter modelloScarto;
    private CustomProgressDialog pd;
    private final Cassiere cassiere;
    private final ArrayList<Scarto> scarti;
    private final FilterItemMovimentiScarto filterItemMovimentiScarto;

    public PrintMovimentiScartoInPeriodWorker(Context mContext, ArrayList<Scarto> scarti, ModelPrinter modelloScarto, FilterItemMovimentiScarto filterItemMovimentiScarto, Cassiere cassiere) {
        this.mContext = mContext;
        this.scarti = scarti;
        this.modelloScarto = modelloScarto;
        this.filterItemMovimentiScarto = filterItemMovimentiScarto;
        this.cassiere = cassiere;
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintReportScarto);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... params) {
        try {
            // All three Axon models share SF20Printer, and TERMICA80 and KOZENPRINTER share
            // TermicPrinter. Epson and RCH instances come from getInstance by IP.
            switch ((ModelloScarto) modelloScarto.getModello()) {
                case EPSONFP81:
                    EpsonFP81IIPrinter epsonPrinter = EpsonFP81IIPrinter.getInstance(modelloScarto.getIp(), mContext);
                    return epsonPrinter.PrintReportScartiInPeriod(scarti, cassiere, filterItemMovimentiScarto);
                case RCHPRINTF:
                    RCHPrinter rchPrinter = RCHPrinter.getInstance(modelloScarto.getIp(), mContext);
                    return rchPrinter.PrintReportScartiInPeriod(scarti, cassiere, filterItemMovimentiScarto);
                case TERMICA80:
                case KOZENPRINTER:
                    TermicPrinter termicPrinter = new TermicPrinter(mContext, modelloScarto);
                    return termicPrinter.PrintReportScartiInPeriod(scarti, cassiere, filterItemMovimentiScarto);
                case AXONSERVICE:
                case AXONDCRFISCAL:
                case AXONSF20:
                    SF20Printer sf20Printer = new SF20Printer(mContext, modelloScarto);
                    return sf20Printer.PrintReportScartiInPeriod(scarti, cassiere, filterItemMovimentiScarto);
                default:
                    // An unlisted model prints nothing and returns a reply built from 0 and an
                    // empty string, judged by its isSuccess.
                    return new TermicReplyPacketData(0, "");
            }
        } catch (Exception ex) {
            // Any exception, including a failed cast of the model, becomes null, which
            // onPostExecute shows as the generic error.
            return null;
        }
    }

    @Override
    public void onPostExecute(ReplyPacketData result) {
        if (pd.isShowing())
            pd.dismiss();
        // Null means an exception was caught in doInBackground; a non-null reply is split by
        // isSuccess.
        if (result == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.generic_error);
        } else {
            if (!result.isSuccess()) {
                MessageController.generateMessage(mContext, DialogType.ERROR, result.getErrorMessage());
            } else {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
            }
        }
    }
}
