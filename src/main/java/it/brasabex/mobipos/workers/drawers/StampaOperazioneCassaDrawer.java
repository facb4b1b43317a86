/*
 * Prints a cash drawer operation or a message on the till point's fiscal printer off the UI
 * thread, then reports the outcome to a callback. onPreExecute shows a progress dialog.
 * doInBackground picks a printer driver from the till point's ECR model and sends command and
 * lineOne to it. onPostExecute dismisses the dialog and calls ErrorOperation or CompleteOperation.
 * The background and UI steps share only an integer code: 0 when the send returns, -2 for any
 * exception.
 */
package it.brasabex.mobipos.workers.drawers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.drawer.IOperationDrawer;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.utilslibrary.Utils;

/**
 * Thread che stampa l'operazione o il messaggio
 */
public class StampaOperazioneCassaDrawer extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final PuntoCassa pc;
    private final String command;
    private final String lineOne;
    private final IOperationDrawer.InterfaceAfterStampa interfaceAfterStampa;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it is null before the task
     * starts.
     */
    private CustomProgressDialog pd;

    public StampaOperazioneCassaDrawer(Context mContext, PuntoCassa pc, String command, String lineOne, IOperationDrawer.InterfaceAfterStampa interfaceAfterStampa) {
        this.mContext = mContext;
        this.pc = pc;
        this.command = command;
        this.lineOne = lineOne;
        this.interfaceAfterStampa = interfaceAfterStampa;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // If the lookup yields null, the switch throws and the catch returns -2. A model with
            // no case below prints nothing and falls through to return 0.
            ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
            switch (modelloEcr) {
                case AXONSF20:
                case AXONSERVICE:
                case AXONDCRFISCAL:
                    // The three Axon models build a new SF20Printer that carries the model, while
                    // Epson and RCH drivers come from getInstance with the till point's IP
                    // address.
                    new SF20Printer(mContext, modelloEcr, pc.getIpAddress()).sendCommand(command, lineOne);
                    break;
                case EPSONFP81:
                    EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), mContext).SendMessage(null, command, lineOne, "contanti");
                    break;
                case RCHPRINTF:
                    RCHPrinter.getInstance(pc.getIpAddress(), mContext).SendMessage(command, lineOne, "");
                    break;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // -2 is the only failure code, and onPostExecute tests for exactly that value.
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Integer error) {
        if (pd != null && pd.isShowing())
            pd.dismiss();

        // A failed MSG print still takes the success branch. For example, with command MSG and
        // error -2 the condition is false, so CompleteOperation receives the OK text.
        if (!command.equalsIgnoreCase("MSG") && error == -2) {
            interfaceAfterStampa.ErrorOperation(mContext.getString(R.string.errorPrint));
        } else {
            // lineOne must parse as a number for every command except PRL and MSG, or
            // parseDouble throws here on the UI thread.
            final String opType;
            // Commands match ignoring case, so prl also selects the withdrawal text. Any command
            // other than PRL, MSG or VRS gets fondoCassaSuccess. For example, VRS with lineOne
            // 12.5 passes the formatted amount and the currency symbol as string arguments.
            if (command.equalsIgnoreCase("PRL"))
                opType = mContext.getResources().getString(R.string.prelievoSuccess);
            else if (command.equalsIgnoreCase("MSG"))
                opType = mContext.getResources().getString(android.R.string.ok);
            else if (command.equalsIgnoreCase("VRS"))
                opType = mContext.getResources().getString(R.string.versamentoSuccess, Utils.decimalFormat(Double.parseDouble(lineOne)), DigitUtils.currencySymbol());
            else
                opType = mContext.getResources().getString(R.string.fondoCassaSuccess, Utils.decimalFormat(Double.parseDouble(lineOne)), DigitUtils.currencySymbol());
            interfaceAfterStampa.CompleteOperation(opType);
        }
    }
}
