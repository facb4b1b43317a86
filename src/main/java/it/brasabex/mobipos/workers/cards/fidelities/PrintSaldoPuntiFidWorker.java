/*
 * Prints a fidelity card's points balance on the configured printer, working off the UI thread.
 * doInBackground reads the printer's model as a ModelloEcr and passes the Fidelity to the matching
 * printer class's stampaSaldoPuntiFidelity. onPostExecute closes the waiting dialog and shows
 * success, the printer's own error message, or a generic error.
 */
package it.brasabex.mobipos.workers.cards.fidelities;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class PrintSaldoPuntiFidWorker extends AsyncTask<Void, Void, ReplyPacketData> {
    private final Context mContext;
    private final Fidelity fidelity;
    private final ModelPrinter modelPrinter;
    private CustomProgressDialog pd;

    public PrintSaldoPuntiFidWorker(Context mContext, ModelPrinter modelPrinter, Fidelity fidelity) {
        this.mContext = mContext;
        this.fidelity = fidelity;
        this.modelPrinter = modelPrinter;
    }

    @Override
    public void onPreExecute() {
        //Definizione del dialog di attesa
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintPuntiFidelity);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... arg) {
        ReplyPacketData result;

        try {
            // A model that is not a ModelloEcr throws ClassCastException, which is caught below
            // and becomes null.
            ModelloEcr m = (ModelloEcr) modelPrinter.getModello();
            switch (m) {
                case EPSONFP81:
                    // Epson and RCH printers are got through getInstance by IP, while the Axon and
                    // ESC/POS classes are built anew for each print.
                    EpsonFP81IIPrinter ecrPrinter = EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext);
                    result = ecrPrinter.stampaSaldoPuntiFidelity(fidelity);
                    break;
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    SF20Printer clsStampaAxonSF20 = new SF20Printer(mContext, modelPrinter);
                    result = clsStampaAxonSF20.stampaSaldoPuntiFidelity(fidelity);
                    break;
                case TERMICA80:
                case KOZENPRINTER:
                    TermicPrinter clsStampaESC = new TermicPrinter(mContext, modelPrinter);
                    result = clsStampaESC.stampaSaldoPuntiFidelity(fidelity);
                    break;
                case RCHPRINTF:
                    RCHPrinter printer = RCHPrinter.getInstance(modelPrinter.getIp(), mContext);
                    result = printer.stampaSaldoPuntiFidelity(fidelity);
                    break;
                default:
                    // Models with no print support get a TermicReplyPacketData(0, "") reply, and
                    // nothing is printed.
                    result = new TermicReplyPacketData(0, "");
            }
            return result;
        } catch (Exception ex) {
            // Null marks any failure, and onPostExecute turns it into the generic error.
            return null;
        }
    }

    @Override
    public void onPostExecute(ReplyPacketData ret) {
        if (pd.isShowing())
            pd.dismiss();

        if (ret == null)
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.generic_error);
        else {
            if (ret.isSuccess())
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
            else
                MessageController.generateMessage(mContext, DialogType.ERROR, ret.getErrorMessage());
        }
    }
}
