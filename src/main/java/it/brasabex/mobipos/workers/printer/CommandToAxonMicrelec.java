/*
 * Runs one command on the Axon/Micrelec SF20 register of the current cash point in the background,
 * showing a progress dialog, and hands the reply to an optional IOperationAxon callback. The
 * command string "CF" starts a fiscal closure whose progress is published into the dialog text.
 * Any other string is sent as a raw command together with the single parameter.
 */
package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.axon.IOperationAxon;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.utilslibrary.Utils;

//Esegue operazioni specializzate al registratore di cassa micrelec axon
public class CommandToAxonMicrelec extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

    private final Context mContext;
    /**
     * Matched exactly and case-sensitively against "CF"; every other value goes to sendCommand
     * unchanged.
     */
    private final String commandType;
    private CustomProgressDialog pd;
    /**
     * Holds the constructor's params string, which the "CF" branch converts to an integer.
     */
    private final String lineOne;
    private final IOperationAxon iOperation;
    private final Cassiere cassiere;

    public CommandToAxonMicrelec(Context mContext, String commandType, String params, Cassiere cassiere, IOperationAxon iOperation) {
        this.mContext = mContext;
        this.commandType = commandType;
        this.cassiere = cassiere;
        this.lineOne = params;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Values come from sendChiusuraFiscale through publishProgress, and the first one is
        // formatted into the transmission message.
        pd.setMessage(mContext.getString(R.string.telematicTrasmission, values[0]));
    }

    @Override
    protected AxonMicrelecReplyPacketData doInBackground(Void... params) {
        PuntoCassa pc = MobiPOSApplication.getPc(mContext);
        // The printer is built in the background from the cash point's ECR model and IP, not from
        // anything passed to the constructor.
        SF20Printer sf20Printer = new SF20Printer(mContext, new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress()));
        switch (commandType) {
            case "CF": {
                ItemFiscaleStampa.setValueDigitalSc(mContext, 1, pc.getIpAddress());
                // The publishProgress method reference lets the printer push progress from the
                // worker thread to onProgressUpdate on the UI thread.
                return sf20Printer.sendChiusuraFiscale(Utils.zeroIfNullOrEmptyToInt(lineOne), cassiere, this::publishProgress, true);
            }
            default:
                return sf20Printer.sendCommand(commandType, lineOne);
        }
    }

    @Override
    protected void onPostExecute(AxonMicrelecReplyPacketData result) {
        if (pd.isShowing())
            pd.cancel();
        if (iOperation != null) {
            if (result != null) {
                iOperation.completeOperation(result);
            } else {
                // A null result is replaced by a reply with code -55003 and no data, so the
                // callback never receives null.
                iOperation.completeOperation(new AxonMicrelecReplyPacketData(-55003, null));
            }
        }
    }
}
