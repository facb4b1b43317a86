/*
 * Sends a single command, with up to two text lines, to the fiscal device picked by the printer's
 * ECR model and reports a boolean outcome through IResult. The progress dialog is always built but
 * only shown when showLoading is set. For the Kozen model, only the command "APC" does anything,
 * opening the cash drawer through CashBoxUtils, and every command returns a code 0 reply. Unlisted
 * models and exceptions both end in a code -2 reply, which onPostExecute passes to IResult through
 * isSuccess.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.kozenmonitor.CashBoxUtils;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.Arrays;

public class OperationFiscalWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private CustomProgressDialog pd;
    private final String commandType;
    private final String lineOne;
    private final String lineTwo;
    private final IResult iResult;
    private final boolean showLoading;
    private final ModelPrinter modelPrinter;

    public OperationFiscalWorker(Context mContext, ModelPrinter modelPrinter, String commandType, String lineOne, String lineTwo, boolean showLoading, IResult iResult) {
        this.mContext = mContext;
        this.commandType = commandType;
        this.lineOne = lineOne;
        this.lineTwo = lineTwo;
        this.iResult = iResult;
        this.modelPrinter = modelPrinter;
        this.showLoading = showLoading;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        if (showLoading)
            pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... voids) {
        try {
            // The model is cast to ModelloEcr; a value outside these cases leaves the switch and
            // returns the -2 reply.
            switch ((ModelloEcr) modelPrinter.getModello()) {
                case KOZENPRINTER:
                    // The command match ignores case, so "apc" also opens the drawer.
                    if (commandType.equalsIgnoreCase("APC"))
                        CashBoxUtils.getInstance().openDrawer();
                    return new TermicReplyPacketData(0, "");
                case EPSONFP81:
                    // Epson and RCH use shared instances keyed by the printer IP and receive both
                    // text lines.
                    return EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).SendMessage(null, commandType, lineOne, lineTwo);
                case RCHPRINTF:
                    return RCHPrinter.getInstance(modelPrinter.getIp(), mContext).SendMessage(commandType, lineOne, lineTwo);
                case AXONSERVICE:
                case AXONDCRFISCAL:
                case AXONSF20:
                    // The Axon models receive only lineOne; lineTwo is not passed to them.
                    return new SF20Printer(mContext, modelPrinter).sendCommand(commandType, lineOne);
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - SEND COMMAND FISCAL - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        // Code -2 marks both a thrown exception and a model not handled above.
        return new TermicReplyPacketData(-2, "");
    }

    @Override
    public void onPostExecute(ReplyPacketData data) {
        // showLoading is checked as well as isShowing, so a dialog that was never shown is not
        // dismissed.
        if (pd.isShowing() && showLoading)
            pd.dismiss();

        if (iResult != null)
            iResult.updateRes((data != null && data.isSuccess()));
    }
}
