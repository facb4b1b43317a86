/*
 * Sends one fiscal command to an SF20 printer as an AsyncTask. A progress dialog is built before
 * the run. doInBackground creates a new SF20Printer for the given ModelPrinter and passes
 * commandType and lineOne to sendCommand. onPostExecute closes the dialog, tells IResult whether
 * the status is nonzero and shows a message chosen by that status.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolUtilities;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.axon.SF20Printer;

public class WriteOperarionSf20Worker extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

    private final Context mContext;
    private final String lineOne, commandType;
    private final IResult iResult;
    private final PuntoCassa pc;
    private final ModelPrinter modelloEcr;
    private final boolean showDialog;
    private CustomProgressDialog pd;

    public WriteOperarionSf20Worker(Context context, PuntoCassa pc, String commandType, String lineOne, ModelPrinter modelloEcr, boolean showD, IResult result) {
        mContext = context;
        this.pc = pc;
        this.commandType = commandType;
        // For VRS, PRL or FND in any case, an empty lineOne becomes "CONTANTI"; other commands
        // keep it as given. Example: PRL with "" sends "CONTANTI", while APC with "" sends "".
        this.lineOne = lineOne.isEmpty() && (commandType.equalsIgnoreCase("VRS") || commandType.equalsIgnoreCase("PRL") || commandType.equalsIgnoreCase("FND")) ? "CONTANTI" : lineOne;
        this.iResult = result;
        this.modelloEcr = modelloEcr;
        this.showDialog = showD;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        if (showDialog)
            pd.show();
    }

    @Override
    protected AxonMicrelecReplyPacketData doInBackground(Void... voids) {
        SF20Printer sf20Printer = new SF20Printer(mContext, modelloEcr);
        return sf20Printer.sendCommand(commandType, lineOne);
    }

    @Override
    protected void onPostExecute(AxonMicrelecReplyPacketData result) {
        // Closes a showing dialog whatever showDialog is.
        if (pd.isShowing()) pd.dismiss();
        if (iResult != null) iResult.updateRes(result.getStatus() != 0);

        // Status -55005 shows errFiscalNumberFattura when the reply code in the received string is
        // 109, and errFiscalHardware otherwise. Status 0 shows the success message, and any other
        // status shows the text getErrors gives for it.
        switch (result.getStatus()) {
            case -55005:
                if(AxonMicrelecProtocolUtilities.getReplyCode(result.getReceivedString()) == 109)
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errFiscalNumberFattura);
                else
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errFiscalHardware);

                break;
            case 0:
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.operationSuccess);
                break;
            default:
                MessageController.generateMessage(mContext, DialogType.ERROR, AxonMicrelecReplyPacketData.getErrors(result.getStatus()));
                break;
        }
    }

}
