/*
 * Prints a POS payment error slip with the message, cashier and total in the background, on the
 * printer configured for a till. The constructor resolves the ECR model from the till's model ID
 * and IP address, and doInBackground sends the slip to the matching printer class. Failures are
 * only written to the stack trace, and the pre and post hooks are empty, so the caller gets no
 * sign of success or failure.
 */
package it.brasabex.mobipos.workers.epayments;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

public class PrintErrorPaymentWorker extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final ModelPrinter modelPrinter;
    private final String message;
    private final Cassiere cassiere;
    private final double totale;

    public PrintErrorPaymentWorker(Context context, Cassiere cassiere, PuntoCassa pc, String message, double totale) {
        this.mContext = context;
        // The model and IP address are read once here, so changes made to pc after construction
        // are not seen by the print.
        this.modelPrinter = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
        this.message = message;
        this.cassiere = cassiere;
        this.totale = totale;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // A model with no case prints nothing and raises no error. A null model makes the
            // switch throw NullPointerException, which is caught below.
            switch (ModelloEcr.class.cast(modelPrinter.getModello())) {
                case RCHPRINTF:
                    RCHPrinter.getInstance(modelPrinter.getIp(), mContext).stampaErrorePos(message, cassiere, totale);
                    break;
                case EPSONFP81:
                    EpsonFP81IIPrinter.getInstance(modelPrinter.getIp(), mContext).stampaErrorePos(message, cassiere, totale);
                    break;
                case TERMICA57:
                case KOZENPRINTER:
                case TERMICA80:
                    new TermicPrinter(mContext, modelPrinter).stampaErrorePos(message, cassiere, totale);
                    break;
                case AXONSF20:
                case AXONSERVICE:
                case AXONDCRFISCAL:
                    new SF20Printer(mContext, modelPrinter).stampaErrorePos(message, cassiere, totale);
                    break;
            }
        } catch (Exception e) {
            // Any exception from the printer is swallowed here, so the payment flow that started
            // this worker is not interrupted.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(Void result) {

    }

}
