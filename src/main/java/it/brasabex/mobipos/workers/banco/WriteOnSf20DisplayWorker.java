/*
 * Writes two lines to an SF20 display in the background through a printer object held in a static
 * field. The reply is returned from doInBackground, but no onPostExecute is overridden, so it goes
 * nowhere.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.axon.SF20Printer;

public class WriteOnSf20DisplayWorker extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

    private final Context mContext;
    private final String lineOne;
    private final String lineTwo;
    /**
     * Shared by every instance. It is created on the first run with that run's Context and
     * ModelPrinter and reused afterwards, even when a later worker holds a different ModelPrinter.
     */
    private static SF20Printer sf20Printer = null;
    private final ModelPrinter modelPrinter;

    public WriteOnSf20DisplayWorker(Context context, String lineOne, String lineTwo, ModelPrinter modelPrinter) {
        mContext = context;
        this.lineOne = lineOne;
        this.lineTwo = lineTwo;
        this.modelPrinter = modelPrinter;
    }

    @Override
    protected AxonMicrelecReplyPacketData doInBackground(Void... voids) {
        if (sf20Printer == null) {
            sf20Printer = new SF20Printer(mContext, modelPrinter);
        }

        return sf20Printer.writeOnDisplay(new ItemMonitorFiscale(modelPrinter, lineOne, lineTwo));
    }

}
