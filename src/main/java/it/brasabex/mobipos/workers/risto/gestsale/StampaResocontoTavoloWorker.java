/*
 * Prints the account summary of one table on the configured printer off the UI thread, behind a
 * progress dialog. doInBackground picks a printer class from the printer's ModelloEcr model and
 * returns its ReplyPacketData. onPostExecute turns that reply into a success or error message, or
 * shows a warning when no printer is set.
 */
package it.brasabex.mobipos.workers.risto.gestsale;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class StampaResocontoTavoloWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private final Tavolo tavolo;
    private final Sala sala;
    private final Cassiere cassiere;
    /**
     * Passed unchanged to the stampaRescontoTavolo call of every printer class.
     */
    private final int nConto;
    private final ModelPrinter printer;
    private CustomProgressDialog pd;

    public StampaResocontoTavoloWorker(Context mContext, Cassiere cassiere, ModelPrinter printer, Tavolo tavolo, Sala sala, int nConto) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.tavolo = tavolo;
        this.sala = sala;
        this.printer = printer;
        this.nConto = nConto;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    protected void onPostExecute(ReplyPacketData replyPacketData) {
        if (pd.isShowing())
            pd.dismiss();

        // Checked before the reply, so the placeholder returned for a null printer is never
        // inspected.
        if (printer == null)
            MessageController.generateMessage(mContext, DialogType.WARNING, R.string.noFiscalConfigured);
        else {
            if (replyPacketData.isSuccess())
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
            else
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorPrint);
        }
    }

    @Override
    protected ReplyPacketData doInBackground(Void... params) {
        // No printer configured: onPostExecute shows the warning
        if (printer == null)
            return new AxonMicrelecReplyPacketData(0, "");
        // The models fall into groups. The Axon models use SF20Printer and the thermal and Kozen
        // models use TermicPrinter, both constructed anew for each task. RCH and Epson printers
        // are obtained through getInstance with the printer's IP.
        switch ((ModelloEcr) printer.getModello()) {
            case AXONSERVICE:
            case AXONSF20:
            case AXONDCRFISCAL:
                return new SF20Printer(mContext, printer).stampaRescontoTavolo(cassiere, tavolo, sala, nConto);
            case TERMICA57:
            case KOZENPRINTER:
            case TERMICA80:
                return new TermicPrinter(mContext, printer).stampaRescontoTavolo(cassiere, tavolo, sala, nConto);
            case RCHPRINTF:
                return RCHPrinter.getInstance(printer.getIp(), mContext).stampaRescontoTavolo(cassiere, tavolo, sala, nConto);
            case EPSONFP81:
                return EpsonFP81IIPrinter.getInstance(printer.getIp(), mContext).stampaRescontoTavolo(cassiere, tavolo, sala, nConto);
        }
        // Models not listed above print nothing and get the same placeholder reply used for a
        // missing printer, which onPostExecute then checks with isSuccess.
        return new AxonMicrelecReplyPacketData(0, "");
    }
}
