package it.brasabex.mobipos.workers.banco.waage;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.controllers.WaageController;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.waage.WaageResponse;

/**
 * Writes a sale row (its number, the row's total, the running total and its description) or, with
 * subtotale, the total on the display of the scale; the scale's answer is only logged.
 */
public class WriteOnWaageDisplay extends AsyncTask<Void, Void, WaageResponse> {

    private final Context mContext;
    private final String it;
    private final double totaleRiga;
    private final double totaleAttuale;
    private final String descrizione;
    private final PuntoCassa pc;
    private final boolean subtotale;

    public WriteOnWaageDisplay(Context mContext, String it, double totaleRiga, double totaleAttuale, String descrizione, PuntoCassa pc, boolean subtotale) {
        this.mContext = mContext;
        this.it = it;
        this.totaleRiga = totaleRiga;
        this.totaleAttuale = totaleAttuale;
        this.descrizione = descrizione;
        this.pc = pc;
        this.subtotale = subtotale;
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        WaageController controller = new WaageController(mContext);
        return subtotale ? controller.writeSubtotalOnDisplay(pc, totaleAttuale) : controller.writeOnDisplay(pc, it, totaleRiga, totaleAttuale, descrizione);
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        MainLogger.getInstance(mContext).writeLog("DISPLAY BILANCIA WAAGE : " + waageResponse.getMessage());
    }
}
