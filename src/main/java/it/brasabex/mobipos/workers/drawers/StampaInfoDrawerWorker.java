/*
 * Prints a record of a cash-drawer operation of the given type on the configured fiscal printer,
 * then shows an info or error dialog. Unlike the other drawer workers, it shows no progress dialog
 * and has no callback; the user learns the result only through MessageController. The amount is
 * made non-negative in the constructor, and that same value is sent to the printer and shown in
 * the message.
 */
package it.brasabex.mobipos.workers.drawers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.utilslibrary.Utils;

public class StampaInfoDrawerWorker extends AsyncTask<Void, Integer, ReplyPacketData> {


    private final Context mContext;
    private final double amount;
    private final int lastVenban;
    private final TypeOperationStampaDrawer operationStampaDrawer;

    public StampaInfoDrawerWorker(Context mContext,double amount, int lastVenban, TypeOperationStampaDrawer operationStampaDrawer) {
        this.mContext = mContext;
        // Stored as its absolute value, so -7.5 is printed and shown as 7.5. The amount > 0 test
        // below therefore only excludes zero.
        this.amount = Math.abs(amount);
        this.lastVenban = lastVenban;
        this.operationStampaDrawer = operationStampaDrawer;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ReplyPacketData doInBackground(Void... unused) {
        // The point-of-sale record is read here, on the background thread, each time the task
        // runs.
        PuntoCassa pc = MobiPOSApplication.getPc(mContext);
        ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
        switch (modelloEcr) {
            case EPSONFP81:
                return EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), mContext).stampaOperationDrawer(amount,lastVenban,operationStampaDrawer);
            case AXONSF20:
            case AXONSERVICE:
            case AXONDCRFISCAL:
                return new SF20Printer(mContext, modelloEcr, pc.getIpAddress()).stampaOperationDrawer(amount,lastVenban,operationStampaDrawer);
            case RCHPRINTF:
                return RCHPrinter.getInstance(pc.getIpAddress(), mContext).stampaOperationDrawer(amount,lastVenban,operationStampaDrawer);
            default:
                // Unsupported models return null and end in the errorPrint dialog.
                return null;
        }
    }

    @Override
    protected void onPostExecute(ReplyPacketData response) {
        if (response == null || !response.isSuccess()) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorPrint);
        } else {
            // Each case formats the amount with Utils.decimalFormat and the currency symbol. An
            // operation type not listed here shows no message on success.
            switch (operationStampaDrawer) {
                case ARCHIVIAZIONE:
                    MessageController.generateMessage(mContext, DialogType.INFO, mContext.getString(R.string.completeStorage, Utils.decimalFormat(amount), DigitUtils.currencySymbol()));
                    break;
                case RESTO:
                    MessageController.generateMessage(mContext, DialogType.INFO, mContext.getString(R.string.importoNotErogato, Utils.decimalFormat(amount), DigitUtils.currencySymbol()));
                    break;
                case ERRHARDWARE:
                    String msg = mContext.getString(R.string.errFiscalCassett);
                    // With a zero amount, only the hardware error text is shown.
                    if (amount > 0) {
                        msg = msg + " " + mContext.getString(R.string.importoNotErogato, Utils.decimalFormat(amount), DigitUtils.currencySymbol());
                    }
                    MessageController.generateMessage(mContext, DialogType.INFO, msg);
                    break;
            }
        }
    }
}
