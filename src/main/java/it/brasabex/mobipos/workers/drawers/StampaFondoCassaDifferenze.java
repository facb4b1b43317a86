/*
 * Prints a list of drawer denomination differences on the configured fiscal printer in the
 * background and reports success or failure to an InterfaceAfterStampa callback. The point-of-sale
 * record is read once in the constructor, and doInBackground picks the printer class from its ECR
 * model id. onPostExecute closes the progress dialog and calls exactly one of ErrorOperation or
 * CompleteOperation.
 */
package it.brasabex.mobipos.workers.drawers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.drawer.IOperationDrawer;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import java.util.ArrayList;

public class StampaFondoCassaDifferenze extends AsyncTask<Void, Integer, ReplyPacketData> {

    private final Context mContext;
    private final PuntoCassa pc;
    private final ArrayList<ItemDenominationStampa> difference;
    private final IOperationDrawer.InterfaceAfterStampa interfaceAfterStampa;
    private CustomProgressDialog pd;

    public StampaFondoCassaDifferenze(Context mContext, ArrayList<ItemDenominationStampa> difference, IOperationDrawer.InterfaceAfterStampa interfaceAfterStampa) {
        this.mContext = mContext;
        // Captured at construction, so a later change of printer settings does not affect this
        // task.
        this.pc = MobiPOSApplication.getPc(mContext);
        this.difference = difference;
        this.interfaceAfterStampa = interfaceAfterStampa;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintRiepilog);
        pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... unused) {
        ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
        switch (modelloEcr) {
            case EPSONFP81:
                return EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), mContext).stampaDifferenceFondoCassetto(difference);
            case AXONSF20:
            case AXONDCRFISCAL:
            case AXONSERVICE:
                return new SF20Printer(mContext, modelloEcr, pc.getIpAddress()).stampaDifferenceFondoCassetto(difference);
            case RCHPRINTF:
                // The RCH class uses a differently named method for the same print.
                return RCHPrinter.getInstance(pc.getIpAddress(), mContext).stampaFondoCassaDifferenza(difference);
            // Models without support return null, which onPostExecute reports as a print error.
            default:
                return null;
        }
    }

    @Override
    protected void onPostExecute(ReplyPacketData response) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        // A null reply and a failed reply are treated alike; success passes an empty message.
        if (response == null || !response.isSuccess()) {
            interfaceAfterStampa.ErrorOperation(mContext.getString(R.string.errorPrint));
        } else {
            interfaceAfterStampa.CompleteOperation("");
        }
    }
}
