package it.brasabex.mobipos.workers.banco.barcodelistner;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.products.Prodotto;

/**
 * A long code (a scratch-card ticket, "gratta e vinci") carries the ticket's own serial after the
 * code of its game: the longest leading part of the code that is a product's barcode or article
 * code names the product, which is then sold as a scanned product is.
 */
public class CheckGrattaVinciWorker extends AsyncTask<Void, Void, String> {

    /**
     * Shortest leading part tried as a product code.
     */
    private static final int MIN_CODICE = 4;

    private final Context mContext;
    private final IBanco banco;
    private final String barcode;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private CustomProgressDialog pd;

    public CheckGrattaVinciWorker(IBanco banco, String barcode) {
        this.banco = banco;
        this.barcode = barcode;
        this.mContext = banco.getMContext();
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pv = MobiPOSApplication.getPv(mContext);
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.ma_str9);
        pd.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            for (int length = barcode.length(); length >= MIN_CODICE; length--) {
                String codice = barcode.substring(0, length);
                Prodotto prodotto = dbHandler.getProductByBarcodeOrCodart(codice, pv.getCountryId(), banco.getIdListino(), false);
                if (prodotto != null)
                    return codice;
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - CHECK GRATTA E VINCI - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(String codice) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        if (codice != null)
            new CheckProductFromBarcodeAndCodart(banco, codice).execute();
        else
            banco.showNotFoundProductAndBarcodeFocus();
    }
}
