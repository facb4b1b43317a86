/*
 * Prints a sale on an ESC/POS thermal printer off the UI thread, behind a modal progress dialog,
 * and reports the outcome to an IBaseFiscale callback. doInBackground picks either a plain receipt
 * or a fiscal scontrino and returns the printer's reply packet. onPostExecute closes the dialog
 * and turns that packet into either SuccessOperation or ErrorOperation.
 */
package it.brasabex.mobipos.workers.banco.fiscal;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemResponseFiscale;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;

import org.json.JSONArray;

public class ScontrinoRicevutaTermica extends AsyncTask<Void, Void, TermicReplyPacketData> {

    private final ItemFiscaleStampa itemFiscaleStampa;
    private final ItemResponseFiscale itemResponseFiscale;
    private final FiscalController.IBaseFiscale iBaseFiscale;
    private final Context mContext;
    private CustomProgressDialog pd;
    private final ModelPrinter modelPrinter;

    public ScontrinoRicevutaTermica(Context mContext, ModelPrinter modelPrinter, ItemFiscaleStampa itemFiscaleStampa, FiscalController.IBaseFiscale iBaseFiscale){
        this.mContext = mContext;
        this.itemFiscaleStampa = itemFiscaleStampa;
        // Built up front from the sale number alone, with an empty string, zeroed amounts and an
        // empty JSON array; success always delivers this object, whatever the printer returned.
        this.itemResponseFiscale = new ItemResponseFiscale("", 0, itemFiscaleStampa.getVenban().getNumero(), 0.0,0.0,0,new JSONArray());
        this.iBaseFiscale = iBaseFiscale;
        this.modelPrinter = modelPrinter;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.ma_str31);
        pd.show();
    }

    @Override
    protected TermicReplyPacketData doInBackground(Void... voids) {
        TermicPrinter termicPrinter = new TermicPrinter(mContext, modelPrinter);
        // A positive getTallonBarcodeTermica on the till config prints a receipt from the separate
        // rows, sale, cashier, fidelity, cloud orders and pay card. Zero or negative prints the
        // fiscal scontrino from the whole ItemFiscaleStampa.
        if(itemFiscaleStampa.getPc().getTallonBarcodeTermica() > 0)
            return termicPrinter.stampaRicevuta(
                itemFiscaleStampa.getVenbanRows(),
                itemFiscaleStampa.getVenban(),
                itemFiscaleStampa.getCassiere(),
                itemFiscaleStampa.getFidelity(),
                itemFiscaleStampa.getCloudOrdini(),
                itemFiscaleStampa.getReleasePayCard());
        else
            return termicPrinter.stampaScontrinoFiscale(itemFiscaleStampa);
    }

    @Override
    protected void onPostExecute(TermicReplyPacketData replyPacketData) {
        // The dialog is closed before either callback runs.
        if(pd.isShowing())
            pd.dismiss();
        if(replyPacketData.isSuccess()){
            iBaseFiscale.SuccessOperation(itemResponseFiscale);
        }else{
            // On failure the printer's status code and message are forwarded unchanged.
            iBaseFiscale.ErrorOperation(replyPacketData.getStatus(), replyPacketData.getErrorMessage());
        }
    }
}
