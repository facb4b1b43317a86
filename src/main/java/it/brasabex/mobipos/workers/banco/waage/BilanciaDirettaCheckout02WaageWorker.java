/*
 * Reads a weight from a Waage scale for one weighed product and adds it to the current sale as a
 * line. doInBackground loads the till config into pc and calls checkout02 with the product, its
 * promotion and the fidelity card. On COMPLETED, onPostExecute parses the weight and applies any
 * promotion to the unit price. It then builds a sale line through IBanco, saves it and pushes it
 * to the line list and the customer display. Any other message becomes an error dialog. The pc
 * field set in the background is reused in onPostExecute for the display.
 */
package it.brasabex.mobipos.workers.banco.waage;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.WaageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.mobipos.models.waage.WaageResponse;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

public class BilanciaDirettaCheckout02WaageWorker extends AsyncTask<Void, WaageResponse, WaageResponse> {
    private final DBHandler dbHandler;
    private final IBanco banco;
    private final Prodotto myProduct;
    private CustomProgressDialog pd;
    private final Context mContext;
    /**
     * Filled in doInBackground; onPostExecute relies on that having run first.
     */
    private PuntoCassa pc;

    public BilanciaDirettaCheckout02WaageWorker(IBanco iBanco, Prodotto product){
        super();
        this.mContext = iBanco.getMContext();
        this.banco = iBanco;
        this.myProduct = product;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(mContext.getResources().getString(R.string.waage0));
        pd.show();
    }

    @Override
    protected WaageResponse doInBackground(Void... voids) {
        pc = MobiPOSApplication.getPc(mContext);
        WaageController waageController = new WaageController(mContext);
        // The promotion is looked up here for the scale and queried again in onPostExecute for
        // pricing, rather than kept between the two.
        return waageController.checkout02(pc, myProduct, dbHandler.getPromozioniByIdProdotto(myProduct.getId()), banco.getFidelityObj());
    }

    @Override
    protected void onPostExecute(WaageResponse waageResponse) {
        if (pd.isShowing())
            pd.dismiss();
        switch (waageResponse.getMessage()) {
            case "COMPLETED":
                MainLogger.getInstance(mContext).writeLog("STRINGA RICEVUTA DALLA BILANCIA WAAGE " + waageResponse.getReceivedString());
                try {
                        // The scale string goes through waageToPeso and Utils.replaceComma, then
                        // is parsed and rounded to three places. Any parse failure jumps to the
                        // catch below.
                        double peso = Precision.round(Double.parseDouble(Utils.replaceComma(MobiposController.waageToPeso(waageResponse.getReceivedString(), null))), 3, 4);
                        // A zero reading adds no line; the warning's click returns focus to the
                        // barcode field.
                        if (peso == 0) {
                            MessageController.generateMessage(mContext,
                                    DialogType.WARNING,
                                    R.string.waage4,
                                    v -> banco.barcodeRequestFocus());
                            return;
                        }
                        MainLogger.getInstance(mContext).writeLog(banco.getCassiere(), "Lettura peso Waage " + myProduct.getCodice() + " " + myProduct.getDescrizione() + " "  + "peso rilevato: " + peso);

                        double sconto = 0;
                        // "P" is the plain-price type, switched to "PR" whenever a promotion
                        // applies.
                        String tipoOfferta = "P";
                        double prezzo = myProduct.getPrice();
                        prezzo = Precision.round(prezzo, 2, 4);
                        // prezzoLordo keeps the list price, rounded to two places, as the
                        // undiscounted unit price passed to the line and the display.
                        double prezzoLordo = prezzo;

                        PromozioneProdotto promozione = dbHandler.getPromozioniByIdProdotto(myProduct.getId());
                        // A promotion applies if it exists and is either open to all customers or
                        // a fidelity card is attached to the sale.
                        if (promozione != null && (!promozione.isSoloFidelizzati() || banco.getFidelityObj() != null)) {
                            double prezzoCalcolato = prezzo;
                            tipoOfferta = "PR";
                            // Offer types other than these two still mark the line "PR" but leave
                            // the price unchanged and the discount at 0.
                            switch (promozione.getTipoOfferta()) {
                                case OFFERTAEURO:
                                    // The euro value is a target price capped at the list price,
                                    // and the discount is stored as a percentage. For example, a
                                    // price of 10.00 with 8.00 gives 8.00 and 20%. With 12.00 the
                                    // price stays 10.00 and the discount is 0.
                                    prezzoCalcolato = Math.min(promozione.getScontoEuro(), prezzo);
                                    sconto = (prezzo - prezzoCalcolato) * 100 / prezzo;
                                    break;
                                case OFFERTAPERCENTUALE:
                                    sconto = promozione.getPercentualeSconto();
                                    // The percentage is taken off the price; for example, 10.00
                                    // with 15 gives 10 - 1.5 = 8.50.
                                    prezzoCalcolato = prezzo - ((prezzo*sconto) / 100);
                                    break;
                            }
                            prezzo = prezzoCalcolato;
                        }
                        prezzo = Precision.round(prezzo, 2, 4);
                        // The line total is weight times discounted unit price, rounded to two
                        // places; for example, 0.350 × 8.50 = 2.975 before rounding.
                        RigaVenditaAbstract riga = banco
                                .newRigaVendita(
                                        myProduct.getId(),
                                        myProduct.getIdIva(),
                                        0,
                                        0,
                                        0L,
                                        0,
                                        tipoOfferta,
                                        myProduct.getDescrizione(),
                                        myProduct.getDescrizioneScontrino(),
                                        "",
                                        dbHandler.getBarcodeByProductId(myProduct.getId(), true),
                                        sconto,
                                        peso,
                                        prezzoLordo,
                                        prezzo,
                                        Precision.round(peso * prezzo, 2, 4), 0, 0L,
                                        false,myProduct.isTurnoImmediato());

                        // The tare is reset once the line is built and before it is saved, so it
                        // is cleared even when saving fails.
                        banco.resetTaraObj();
                        //Scrivo sul database la riga
                        long id = banco.saveRiga(riga);
                        // saveRiga returns -1 on failure; only a saved line reaches the line list
                        // and the customer display.
                        if (id != -1) {
                            banco.updateRighi(riga, true);
                            //Scrivo la riga sul presentationDisplay
                            PresentationDisplayRow pRiga = new PresentationDisplayRow(riga);
                            banco.WriteOnPresentationDisplay(pRiga, pc, prezzoLordo, peso);
                        } else {
                            banco.showErrorDialogAndBarcodeFocus();
                        }
                    } catch (Exception e) {
                        // Every exception in the block, including those from building or saving
                        // the line, is reported as an invalid weight.
                        MainLogger.getInstance(mContext).writeLog("RICEVUTO PESO NON VALIDO!");
                        MessageController.generateMessage(mContext,
                                DialogType.ERROR,
                                R.string.warning,
                                R.string.waage4,
                                v -> banco.barcodeRequestFocus());
                    }
                break;
            default:
                // Any message other than COMPLETED is turned into readable text by
                // manageWaageError.
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        mContext.getResources().getString(R.string.warning),
                        new WaageController(mContext).manageWaageError(waageResponse),
                        v -> banco.barcodeRequestFocus());
                break;
        }
    }
}
