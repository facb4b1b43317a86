/*
 * Prints a summary of electronic-payment POS closures in the background, on the printer class
 * chosen by ECR model, then shows the outcome in a dialog. The constructor wraps the model and IP
 * address in a ModelPrinter. onPreExecute shows a progress dialog held in pd, and onPostExecute
 * dismisses it. doInBackground returns the printer's ReplyPacketData, which onPostExecute turns
 * into an error or a success message.
 */
package it.brasabex.mobipos.workers.epayments;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.ArrayList;

public class PrintChiusuraPosWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private final ModelPrinter modelPrinter;
    private final ArrayList<ChiusuraPOSResult> chiusurePOSResult;
    /**
     * Assigned only in onPreExecute, so onPostExecute depends on the normal AsyncTask order, in
     * which onPreExecute runs first.
     */
    private CustomProgressDialog pd;

    public PrintChiusuraPosWorker(Context context, ArrayList<ChiusuraPOSResult> chiusurePOSResult, ModelloEcr modello, String ipAddress) {
        this.mContext = context;
        this.chiusurePOSResult = chiusurePOSResult;
        this.modelPrinter = new ModelPrinter(modello, ipAddress);
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintClosure);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... voids) {
        try {
            // A null model makes this enum switch throw NullPointerException, which the catch
            // turns into a null result. RCH and Epson printers are obtained through getInstance
            // with the IP address. The thermal and Axon families get a new instance on every
            // print.
            switch (ModelloEcr.class.cast(modelPrinter.getModello())) {
                case RCHPRINTF:
                    return RCHPrinter.getInstance(modelPrinter.getIp(), mContext).PrintChiusuraPos(chiusurePOSResult);
                case EPSONFP81:
                    return EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).PrintChiusuraPos(chiusurePOSResult);
                case TERMICA57:
                case KOZENPRINTER:
                case TERMICA80:
                    return new TermicPrinter(mContext, modelPrinter).printChiusuraPos(chiusurePOSResult);
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    return new SF20Printer(mContext, modelPrinter).PrintChiusuraPos(chiusurePOSResult);
            }
        } catch (Exception ex) {
            // A null reply is shown as a generic error, so the exception's details are not shown.
            return null;
        }
        // Reached only for a model with no case above, so nothing is printed and this reply goes
        // to onPostExecute.
        return new TermicReplyPacketData(0, "");
    }

    @Override
    public void onPostExecute(ReplyPacketData r) {
        if (pd.isShowing()) pd.dismiss();
        // Null is checked first because it comes from an exception and carries no error message of
        // its own.
        if (r == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.generic_error);
            return;
        }
        if (!r.isSuccess()) {
            // The error text shown is the one carried by the printer's reply.
            MessageController.generateMessage(mContext, DialogType.ERROR, r.getErrorMessage());
            return;
        }
        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.printComplet);
    }

}
