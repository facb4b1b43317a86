/*
 * Prints a card-transfer document from a start card to an end card, with the cashier, on the
 * configured printer, using an AsyncTask. onPreExecute shows a progress dialog. doInBackground
 * chooses the driver from the printer model and returns its reply as an Object. onPostExecute
 * closes the dialog and maps the reply type and status to a user message. Every driver branch
 * returns the stampaTraferimentoCard result directly, and any exception or unmatched model gives
 * null.
 */
package it.brasabex.mobipos.workers.cards.payed;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class PrintTraferimentoCardWorker extends AsyncTask<Void, Integer, Object> {

    private CustomProgressDialog pd;
    private final Context mContext;

    private final Cassiere cassiere;
    /**
     * The card the transfer is taken from. It is passed unchanged as the first card to every
     * driver's stampaTraferimentoCard.
     */
    private final PayedCardBasic start;
    /**
     * The card the transfer goes to. It is passed unchanged as the second card alongside start and
     * the cashier.
     */
    private final PayedCardBasic end;
    private final ModelPrinter modelPrinter;

    public PrintTraferimentoCardWorker(Context mContext, PayedCardBasic start, PayedCardBasic end, ModelPrinter modelPrinter, Cassiere cassiere) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.start = start;
        this.end = end;
        this.modelPrinter = modelPrinter;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created before the background work starts, because onPreExecute runs on
        // the UI thread ahead of doInBackground.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The dialog is dismissed only when it still exists and is showing, so the UI thread does
        // not dismiss it twice.
        if(pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // Null means doInBackground caught an exception or met a model with no case. Here that
        // includes Axon protocol failures, because this class has no dedicated catch for them.
        if(o == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR,R.string.errorConfigurationReSync);
        } else if(o instanceof AxonMicrelecReplyPacketData) {
            AxonMicrelecReplyPacketData data = (AxonMicrelecReplyPacketData) o;
            // Unlike the gift-card print, the Axon reply here is whatever SF20Printer returned, so
            // its real status decides whether getErrors text is shown.
            if(data.getStatus() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, AxonMicrelecReplyPacketData.getErrors(data.getStatus()));
            }
        } else if(o instanceof RCHReplyPackedData) {
            RCHReplyPackedData data = (RCHReplyPackedData) o;
            // Only the first nonzero flag in the order error, busy, paper end, cover open is
            // shown. For example, errorCode=0 with coverOpen=1 gives the cover warning, while all
            // zeros stays silent.
            if(data.getErrorCode() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorPrint);
            } else if(data.getBusy() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.printerFiscalBusy);
            } else if (data.getPaperEnd() != 0) {
                MessageController.generateMessage(mContext, DialogType.WARNING, R.string.ma_str28);
            } else if (data.getCoverOpen() != 0) {
                MessageController.generateMessage(mContext, DialogType.WARNING, R.string.ma_str27);
            }
        } else if(o instanceof EpsonFP81IIReplyPacketData) {
            EpsonFP81IIReplyPacketData data = (EpsonFP81IIReplyPacketData) o;
            // Status 2 and successful replies are ignored. Among failures, codes without a case
            // produce no message.
            if(!data.isSuccess() && data.getStatus() != 2){
                switch (data.getCode()) {
                    case "NO RAM":
                    case "CONFIGURATION FILE ERROR":
                    case "NO DATA":
                    case "PARSER ERROR":
                    case "INCOMPLETE FILE":
                    case "INVALID XML COMMAND":
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorSendFiscalCommand);
                        break;
                    case "PRINTER ERROR":
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorFiscalProtocol);
                        break;
                    case "FP NO ANSWER":
                    case "LAN ERROR":
                    case "LAN TIME OUT":
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.checkConnectionFiscal);
                        break;
                    case "EPTR REC EMPTY":
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.p_09);
                        break;
                }
            }
        } else if(o instanceof Integer) {
            // Unboxes the Integer result. -14 maps to p_09, -3 to connectivity_check and -2 to
            // generic_error, and every other value shows nothing.
            int response = (int) o;
            if(response == -14) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.p_09);
            } else if(response == -3) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.connectivity_check);
            } else if(response == -2) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try{
            // A non-ModelloEcr value makes the cast throw, and a null model makes the switch
            // throw. Both are caught below and end as null.
            switch ((ModelloEcr) modelPrinter.getModello()){
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    SF20Printer sF20Printer = new SF20Printer(mContext, modelPrinter);
                    return sF20Printer.stampaTraferimentoCard(start, end, cassiere);
                case RCHPRINTF:
                    // The RCH and Epson drivers are shared instances looked up by printer IP, not
                    // objects constructed per task.
                    return RCHPrinter.getInstance(modelPrinter.getIp(), mContext).stampaTraferimentoCard(start, end, cassiere);
                case EPSONFP81:
                    return EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).stampaTraferimentoCard(start, end, cassiere);
                case TERMICA57:
                case TERMICA80:
                case KOZENPRINTER:
                    TermicPrinter tPrinter = new TermicPrinter(mContext, modelPrinter);
                    return tPrinter.stampaTraferimentoCard(start, end, cassiere);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
