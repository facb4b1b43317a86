/*
 * Prints a summary invoice that covers several sales, in the background, on the invoice printer
 * set for the till point. The driver is chosen from the invoice model, which the constructor
 * resolves. The list of sales comes in as a JSON array. When that array is empty or null and a
 * stored invoice is given, doInBackground first rebuilds the array from the invoice's id list. It
 * then picks the proforma flag and calls the driver. onPostExecute notifies the optional callback,
 * closes the dialog and shows an error or success message.
 */
package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Classe che si occupa della Stampa della fattura riepilogativa (compilata da più conti)
 */
public class StampaFatturaRiepilogativaWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private final IOperation iOperation;
    private final ItemInvoicePrintable itemInvoicePrintable;
    private final PuntoCassa pc;
    private final ModelloFattura modelloFattura;
    private final Cassiere cassiere;
    private final boolean isRistampa;
    /**
     * Set only by the reprint constructor; when present it supplies the proforma flag and, if the
     * array is empty, the ids of the sales.
     */
    private final Fattura fattura;

    /**
     * Not final because doInBackground may replace an empty or null list with the ids parsed from
     * fattura.
     */
    private JSONArray jsonVenban;

    private CustomProgressDialog pd;

    public StampaFatturaRiepilogativaWorker(Context context, PuntoCassa pc, Cassiere cassiere, ItemInvoicePrintable itemInvoicePrintable, Fattura fattura, boolean isRistampa) {
        // Reprint from a stored invoice: it starts with an empty JSON array so the ids are read
        // from fattura, and it has no callback.
        this(context, pc, cassiere, itemInvoicePrintable, fattura, new JSONArray(), isRistampa, null);
    }

    public StampaFatturaRiepilogativaWorker(Context context, PuntoCassa pc, Cassiere cassiere, ItemInvoicePrintable itemInvoicePrintable, JSONArray venban, IOperation iOperation) {
        // New summary invoice: the caller supplies the sales as JSON, fattura is null, so the
        // proforma flag comes from the till point and isRistampa is false.
        this(context, pc, cassiere, itemInvoicePrintable, null, venban, false, iOperation);
    }

    public StampaFatturaRiepilogativaWorker(Context mContext, PuntoCassa pc, Cassiere cassiere, ItemInvoicePrintable itemInvoicePrintable, Fattura fattura, JSONArray jsonVenban, boolean isRistampa, IOperation iOperation) {
        this.mContext = mContext;
        this.iOperation = iOperation;
        this.itemInvoicePrintable = itemInvoicePrintable;
        this.pc = pc;
        this.fattura = fattura;
        this.jsonVenban = jsonVenban;
        this.modelloFattura = ModelloFattura.getModelloByID(pc.getIdModelloFattura());
        this.cassiere = cassiere;
        this.isRistampa = isRistampa;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.waitFatturaRipeitolativa);
        pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... params) {
        try{
            //se ho passato la fattura, prendo il valore proforma da quella fattura
            //altrimenti lo prendo dal punto cassa
            boolean isProforma = fattura != null ? fattura.getProforma() : pc.getFatturaProforma();
            // Example: the first constructor passes an empty array and a fattura, so length 0
            // triggers parsing; the second passes a null fattura, so its array goes to the driver
            // unchanged even when empty.
            if((jsonVenban == null || jsonVenban.length() == 0) && fattura != null) {
                String lista = fattura.getListOfVenbanId();
                // A malformed id list throws JSONException, which is caught below, and the task
                // ends with null.
                jsonVenban = new JSONArray(lista);
            }

            switch (modelloFattura) {
                case TERMICA80:
                case KOZENPRINTER:{
                    // Unlike the single-sale worker, the thermal driver here is built from the
                    // model and address without a ModelPrinter.
                    TermicPrinter printer = new TermicPrinter(mContext, modelloFattura, pc.getIpAddressFattura());
                    return printer.stampaFatturaRiepilogativa(itemInvoicePrintable, jsonVenban, cassiere);
                }
                case EPSONFP81:{
                    EpsonFP81IIPrinter printer = EpsonFP81IIPrinter.getInstance(this.pc.getIpAddressFattura(), mContext);
                    return printer.stampaFatturaRiepilogativa(itemInvoicePrintable, jsonVenban, cassiere);
                }
                case RCHPRINTF:{
                    RCHPrinter printer = RCHPrinter.getInstance(this.pc.getIpAddressFattura(), mContext);
                    return printer.stampaFatturaRiepilogativa(itemInvoicePrintable, jsonVenban, cassiere);
                }
                case AXONSF20:
                case AXONDCRFISCAL:
                case AXONSERVICE:{
                    SF20Printer printer = new SF20Printer(mContext, modelloFattura, this.pc.getIpAddressFattura());
                    // Only the Axon driver receives isProforma and isRistampa.
                    return printer.stampaFatturaRiepilogativa(itemInvoicePrintable, jsonVenban, cassiere, isProforma, isRistampa);
                }
                default:
                    // Models with no driver here get a reply built from 0 and an empty message
                    // instead of null.
                    return new TermicReplyPacketData(0, "");
            }
        } catch (JSONException e){
            // Only JSONException is caught in this method; it leaves the result null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ReplyPacketData result) {
        // The callback runs before the dialog closes and before the result is checked, so it fires
        // on success and on failure alike.
        if (iOperation != null)
            iOperation.completeOperation(0, "");

        if (pd.isShowing())
            pd.dismiss();

        if (result == null) {
            // A null result, from a JSON parse failure, shows the generic exception warning.
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorException);
            return;
        }

        if (!result.isSuccess()) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, result.getErrorMessage());
            return;
        }

        // When a callback is set, the success message is left to the caller; errors are still
        // shown.
        if(iOperation == null)
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.fatturaPrinted);
    }

}
