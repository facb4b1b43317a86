/*
 * Runs the stampaTallonsPayedCard print for one PayedCardBasic on the configured printer, off the
 * UI thread, and then reports the result to the user. onPreExecute shows a progress dialog.
 * doInBackground picks a driver from the printer model and returns whatever reply that driver
 * produces. onPostExecute closes the dialog and turns the reply's type and status into a message.
 * The result is typed Object because each driver family returns its own reply class or an Integer
 * code, and null stands for an unhandled model or an unexpected exception.
 */
package it.brasabex.mobipos.workers.cards.payed;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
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
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class PrintTallonsGiftCard extends AsyncTask<Void, Void, Object> {

    /**
     * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so it only exists
     * for the lifetime of one run.
     */
    private CustomProgressDialog pd;
    private final Context mContext;

    private final PayedCardBasic payedCardBasic;
    private final ModelPrinter modelPrinter;

    public PrintTallonsGiftCard(Context mContext, ModelPrinter modelPrinter, PayedCardBasic payedCardBasic) {
        this.mContext = mContext;
        this.payedCardBasic = payedCardBasic;
        this.modelPrinter = modelPrinter;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.printRiepilogo);
        pd.show();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // The dialog is dismissed only if it is still showing, so a dialog already closed
        // elsewhere is not dismissed a second time.
        if(pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // Null comes from doInBackground when the model matched no case or when any exception
        // other than the Axon protocol one was caught.
        if(o == null) {
            MessageController.generateMessage(mContext, DialogType.ERROR,R.string.errorConfigurationReSync);
        } else if(o instanceof AxonMicrelecReplyPacketData) {
            AxonMicrelecReplyPacketData data = (AxonMicrelecReplyPacketData) o;
            // A zero status is silent. A normal Axon run returns a reply built with status 0, so
            // only a reply carried by a protocol exception can get here with an error status.
            if(data.getStatus() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, AxonMicrelecReplyPacketData.getErrors(data.getStatus()));
            }
        } else if(o instanceof RCHReplyPackedData) {
            RCHReplyPackedData data = (RCHReplyPackedData) o;
            // The flags are checked in priority order: error code, then busy, then paper end, then
            // cover open. Only the first nonzero flag produces a message. For example, busy=1
            // together with paperEnd=1 shows only the busy message, and all zeros shows nothing.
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
            // Only failed replies whose status is not 2 are reported. Any code missing from the
            // switch below falls through without a message.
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
            // Only -14, -3 and -2 produce a message. Any other value, including 0, is silent. -14
            // shares the p_09 text with the Epson "EPTR REC EMPTY" case.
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
            // If getModello returns something that is not a ModelloEcr, the cast throws
            // ClassCastException. A null model makes the enum switch throw NullPointerException.
            // The generic catch below turns both into a null result.
            switch ((ModelloEcr) modelPrinter.getModello()){
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:
                    SF20Printer sF20Printer = new SF20Printer(mContext, modelPrinter);
                    // The driver's own return value is not used here. Success is reported by
                    // building a status-0 reply, and failures reach the caller only through
                    // AxonMicrelecProtocolException.
                    sF20Printer.stampaTallonsPayedCard(payedCardBasic, true);
                    return new AxonMicrelecReplyPacketData(0, "");
                case RCHPRINTF:
                    // The RCH and Epson drivers are obtained through getInstance keyed by the
                    // printer IP, while the Axon and thermal drivers are built new on each run.
                    return RCHPrinter.getInstance(modelPrinter.getIp(), mContext).stampaTallonsPayedCard(payedCardBasic);
                case EPSONFP81:
                    return EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).stampaTallonsPayedCard(payedCardBasic);
                case TERMICA57:
                case TERMICA80:
                case KOZENPRINTER:
                    TermicPrinter tPrinter = new TermicPrinter(mContext, modelPrinter);
                    return tPrinter.stampaTallonsPayedCard(payedCardBasic, true);
            }
        } catch (AxonMicrelecProtocolException axonMicrelecProtocolException){
            return axonMicrelecProtocolException.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
