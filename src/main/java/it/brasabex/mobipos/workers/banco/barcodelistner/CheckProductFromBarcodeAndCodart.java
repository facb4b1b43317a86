/*
 * Looks up a scanned code as a product on a background thread, then on the UI thread turns it into
 * one sale row on the banco. The row is negative (type "RE") when resoActive() is active;
 * otherwise it is a positive row priced from any applicable promotion or from a keyed price. The
 * prodotto field carries the lookup result from doInBackground to onPostExecute, which reads it
 * only when the lookup returned true. The progress dialog opened in onPreExecute is dismissed
 * before any row is built or any error is shown.
 */
package it.brasabex.mobipos.workers.banco.barcodelistner;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.utilslibrary.Precision;

import java.util.Arrays;

public class CheckProductFromBarcodeAndCodart extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final IBanco banco;
    private final String barcode;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    /**
     * Set in doInBackground; it is non-null exactly when the Boolean result is true.
     */
    private Prodotto prodotto;
    private CustomProgressDialog pd;

    /**
     * The sale point (pv) and cash point (pc) are read once here, so later changes to them in the
     * application do not affect this task.
     */
    public CheckProductFromBarcodeAndCodart(IBanco banco, final String barcode) {
        this.barcode = barcode;
        this.mContext = banco.getMContext();
        this.dbHandler = DBHandler.getInstance(mContext);
        this.banco = banco;
        this.pv = MobiPOSApplication.getPv(mContext);
        this.pc = MobiPOSApplication.getPc(mContext);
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
            // The search uses the sale point's country and the banco's current price list; a null
            // result counts as not found.
            prodotto = dbHandler.getProductByBarcodeOrCodart(barcode, pv.getCountryId(), banco.getIdListino(), false);
            return prodotto != null;
        } catch (Exception e) {
            // Any lookup failure is logged and reported as false, so the user sees the same
            // not-found message as for an unknown code.
            MainLogger.getInstance(banco.getMContext()).writeLog("ERROR - CHECK PRODUCT FROM BARCODE - " + e.getMessage() + " - " +
                    Arrays.toString(e.getStackTrace()));
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (result) {
                if (banco.getQty() != 0) {
                    double discount = 0;
                    // The keyed multiplier is scaled by the product's own quantity, e.g. 3 scans
                    // of a product with quantity 6 give 18.
                    double qty = banco.getQty() * prodotto.getQty();
                    if (banco.resoActive().isActive()) {
                        // With the tabacchi flag set, only products for which
                        // getEscludiByProductId returns true may go on this row; any other product
                        // stops here with an error.
                        if (banco.resoActive().isTabacchi() && !dbHandler.getEscludiByProductId(prodotto.getId(), 0)) {
                            banco.showErrorResoNoFiscalAndBarcodeFocus();
                            return;
                        }
                        double originalPrice = Precision.round(prodotto.getPrice(), 2, 4);
                        originalPrice = Precision.round(originalPrice, 2, 4);
                        // The quantity is negated and the unit prices are passed as negatives,
                        // e.g. price 2.50 and qty 2 give qty -2 and total 2.50 × -2 = -5.00.
                        qty = -qty;
                        RigaVenditaAbstract rva = banco.newRigaVendita(prodotto.getId(), prodotto.getIdIva(), 0, 0, 0L, 0,
                                "RE", prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), "", barcode, 0, qty,
                                -originalPrice, -originalPrice, Precision.round((originalPrice * qty), 2, 4), 1, 0L,
                                false, prodotto.isTurnoImmediato());
                        // Manual refund data is copied onto the row; its date is set only when the
                        // ECR model id is known, because the date is formatted with that model's
                        // description.
                        if (banco.getManualRefund() != null) {
                            rva.setzClosureReso(banco.getManualRefund().getChiusuraFiscale());
                            // XML 7.0 cash points store the refund type in the matricola field
                            // instead of the matricola itself.
                            rva.setMatricolaReso(pc.isXml70() ? banco.getManualRefund().getTipoReso() : banco.getManualRefund().getMatricola());
                            ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                            if (modelloEcr != null) {
                                rva.setDateReso(banco.getManualRefund().getDataDocumento(modelloEcr.getDescrizione()));
                            }
                            rva.setNumeroReso(banco.getManualRefund().getNumeroDocumento());
                        }
                        // A save result of -1 means failure; the row list is refreshed only after
                        // a successful save.
                        if (banco.saveRiga(rva) != -1L) {
                            banco.updateRighi(rva, false);
                        } else {
                            banco.showErrorDialogAndBarcodeFocus();
                        }
                    } else {
                        double originalPrice = prodotto.getPrice();
                        double price = originalPrice;
                        // The row type is "P" by default and becomes "PR" once a promotion
                        // matches.
                        String promo = "P";

                        PromozioneProdotto promozioniByIdProdotto = dbHandler.getPromozioniByIdProdotto(prodotto.getId());
                        // A promotion applies if it is not fidelity-only, or if a fidelity
                        // customer is loaded.
                        if (promozioniByIdProdotto != null && (!promozioniByIdProdotto.isSoloFidelizzati() || banco.getFidelityObj() != null)) {
                            promo = "PR";
                            switch (promozioniByIdProdotto.getTipoOfferta()) {
                                case OFFERTAEURO:
                                    // The euro amount is the new price, capped at the list price,
                                    // and the percentage is derived from it: list 10.00, offer
                                    // 8.00 gives price 8.00 and discount 20.
                                    price = Math.min(promozioniByIdProdotto.getScontoEuro(), originalPrice);
                                    discount = (originalPrice - price) * 100 / originalPrice;
                                    break;
                                case OFFERTAPERCENTUALE:
                                    discount = promozioniByIdProdotto.getPercentualeSconto();
                                    // E.g. list 10.00 with 15 percent gives 10 - 1.50 = 8.50.
                                    price = originalPrice - ((originalPrice * discount) / 100);
                                    break;
                                default:
                                    /* non lasciare vuoto il blocco */
                                    break;
                            }
                        }
                        // A keyed total replaces both the list price and any promotion price when
                        // the cashier may type prices; the row type set above stays as it is.
                        if (banco.getTotaleDigit() > 0 && banco.getCassiere().getAllowPriceKeyboard()) {
                            originalPrice = banco.getTotaleDigit();
                            discount = 0;
                            price = originalPrice;
                        }
                        double originalPriceEdit = Precision.round(originalPrice, 2, 4);
                        price = Precision.round(price, 2, 4);

                        banco.updateFidelityRow();
                        // This row stores the product's barcode read from the database by id, not
                        // the scanned string, and its total is qty × price, e.g. 2 × 8.50 = 17.00.
                        RigaVenditaAbstract rva = banco.newRigaVendita(prodotto.getId(), prodotto.getIdIva(), 0, 0, 0L, 0,
                                promo, prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), "", dbHandler.getBarcodeByProductId(prodotto.getId(), true), discount,
                                qty, originalPriceEdit, price, Precision.round((qty * price), 2, 4), 1, 0L,
                                false, prodotto.isTurnoImmediato());
                        if (banco.saveRiga(rva) != -1L) {
                            banco.updateRighi(rva, false);
                        } else {
                            banco.showErrorDialogAndBarcodeFocus();
                        }
                    }
                } else {
                    // A zero quantity cannot be sold, so the user is warned and the keyed digits
                    // are cleared on dismissal.
                    banco.showDialogWrongFunction(view -> banco.resetDigits());
                }
            } else {
                banco.showNotFoundProductAndBarcodeFocus();
            }
        } catch (Exception e) {
            // Failures while building or saving the row are logged and shown as a generic error.
            MainLogger.getInstance(mContext).writeLog("ERROR - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            banco.showErrorDialogAndBarcodeFocus();
        }
    }
}
