package it.brasabex.mobipos.workers.banco.barcodelistner;

import android.content.Context;
import android.os.AsyncTask;

import java.math.BigDecimal;
import java.util.Arrays;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Precision;

/**
 * A label printed by a scale: the product's code and the weight or the amount. An EAN-13 label is
 * "2", a flag digit, the 5-digit product code, 5 digits of value and the check digit; the product's
 * kind of scale code says whether the value is the amount in cents (0) or the weight in grams (1).
 * A GS1-128 label carries the product's code after AI 01, the weight after AI 310n (n decimals)
 * and the amount after AI 392n.
 */
public class BarcodeCodiciBilanciaWorker extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final IBanco banco;
    private final Barcode barcode;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private Prodotto prodotto;
    private double peso = 0;
    private double importo = 0;
    private CustomProgressDialog pd;

    public BarcodeCodiciBilanciaWorker(IBanco banco, Barcode barcode) {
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
    protected Boolean doInBackground(Void... voids) {
        try {
            String code = barcode.getBarcode().trim();
            String codice;
            if (barcode.getTipoBarcode() == Barcode.TipoBarcode.GS128) {
                codice = ai(code, "01", 14);
                String p = aiWithDecimals(code, "310");
                if (p != null)
                    peso = Double.parseDouble(p);
                String i = aiWithDecimals(code, "392");
                if (i != null)
                    importo = Double.parseDouble(i);
                if (codice == null)
                    return false;
                prodotto = dbHandler.getProductByBarcodeOrCodart(codice.replaceFirst("^0+", ""), pv.getCountryId(), banco.getIdListino(), false);
            } else {
                codice = code.substring(2, 7);
                double valore = Integer.parseInt(code.substring(7, 12));
                prodotto = dbHandler.getProductByBarcodeOrCodart(codice, pv.getCountryId(), banco.getIdListino(), false);
                if (prodotto == null)
                    prodotto = dbHandler.getProductByBarcodeOrCodart(codice.replaceFirst("^0+", ""), pv.getCountryId(), banco.getIdListino(), false);
                if (prodotto != null) {
                    if (prodotto.getTipoCodiciBilancia() == 1)
                        peso = valore / 1000d;
                    else
                        importo = valore / 100d;
                }
            }
            return prodotto != null;
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - BARCODE CODICI BILANCIA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    /**
     * The fixed-length value after an AI, or null when the code does not hold it.
     */
    private static String ai(String code, String ai, int length) {
        int index = code.indexOf(ai);
        return index >= 0 && index + ai.length() + length <= code.length() ? code.substring(index + ai.length(), index + ai.length() + length) : null;
    }

    /**
     * The 6-digit value after an AI ending with its number of decimals (310n, 392n), as a decimal
     * number, or null when the code does not hold it.
     */
    private static String aiWithDecimals(String code, String ai) {
        int index = code.startsWith("]") ? 3 : 0;
        while (index + 4 <= code.length()) {
            if (code.charAt(index) == '\u001D') {
                index++;
                continue;
            }
            if (code.startsWith(ai, index)) {
                if (index + 10 > code.length())
                    return null;
                int decimali = code.charAt(index + 3) - '0';
                return new BigDecimal(code.substring(index + 4, index + 10)).movePointLeft(decimali).toPlainString();
            }
            index = nextElement(code, index);
        }
        return null;
    }

    /**
     * The position after the element starting at index: fixed-length AIs by their length, the
     * others up to the next group separator.
     */
    private static int nextElement(String code, int index) {
        String p = code.substring(index, index + 2);
        if (p.equals("00"))
            return index + 20;
        if (p.equals("01") || p.equals("02") || p.equals("41"))
            return index + 16;
        if (p.compareTo("11") >= 0 && p.compareTo("17") <= 0)
            return index + 8;
        if (p.equals("20"))
            return index + 4;
        if (p.compareTo("31") >= 0 && p.compareTo("36") <= 0)
            return index + 10;
        int gs = code.indexOf('\u001D', index);
        return gs < 0 ? code.length() : gs + 1;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        try {
            if (!found) {
                notFound();
                return;
            }
            double prezzo = prodotto.getPrice();
            double qty = peso > 0 ? peso : 1;
            double totale = importo > 0 ? importo : Precision.round(qty * prezzo, 2, BigDecimal.ROUND_HALF_UP);
            // With only the amount on the label, the unit price is the amount.
            if (peso == 0)
                prezzo = totale;
            String tipo = "P";
            if (banco.resoActive().isActive()) {
                tipo = "RE";
                qty = -qty;
                prezzo = -prezzo;
                totale = -totale;
            }
            RigaVenditaAbstract rva = banco.newRigaVendita(prodotto.getId(), prodotto.getIdIva(), 0, 0, 0L, 0, tipo, prodotto.getDescrizione(),
                    prodotto.getDescrizioneScontrino(), "", barcode.getBarcode().trim(), 0, qty, prezzo, prezzo, totale, 1, 0L, false, prodotto.isTurnoImmediato());
            if (banco.saveRiga(rva) != -1L)
                saved(rva);
            else
                failed();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - BARCODE CODICI BILANCIA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            failed();
        }
    }

    protected void notFound() {
        banco.showNotFoundProductAndBarcodeFocus();
    }

    protected void saved(RigaVenditaAbstract rva) {
        banco.updateRighi(rva, false);
    }

    protected void failed() {
        banco.showErrorDialogAndBarcodeFocus();
    }
}
