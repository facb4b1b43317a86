package it.brasabex.mobipos.activities;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.menu.MenuComposizioneGuidataDialog;
import it.brasabex.mobipos.dialogs.menu.MenuMixDialog;
import it.brasabex.mobipos.dialogs.products.ProductLiberoDialog;
import it.brasabex.mobipos.dialogs.products.ProductPesoImportDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.mobipos.models.products.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.workers.banco.waage.BilanciaDirettaCheckout02WaageWorker;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.Arrays;

/**
 * Order entry at a table: every row written here carries the table id, the sala id and the table's
 * current bill number.
 */
public class TavoloActivity extends BancoAbstractActivity {

    private Sala thisSala;
    private Tavolo thisTavolo;
    private RowRistoCustomAdapter rowCustomAdapter;

    /**
     * Handles a click on a product at the table: records the choice, then opens the matching dialog
     * or writes the movement according to the product's menu type and sale type.
     */
    public void doOneClick(Prodotto prod){
        // While product entry is locked, clicks are ignored entirely.
        if(!lockProdotti) {
            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Selezionato Prodotto " + prod.getCodice() + " " + prod.getDescrizione());
            // The click is counted before any dialog opens, so cancelled choices are counted too.
            dbHandler.incrementBookmarkButtonByProductId(prod.getId());
            // Menu types 1 to 3 open the guided composition, 4 opens the mix dialog, and 0 is
            // exploded into its components. Every other product goes by its sale type.
            if (prod.isMenu() && (prod.getMenu().getTipoMenu() == 1 || prod.getMenu().getTipoMenu() == 2 || prod.getMenu().getTipoMenu() == 3)) {
                // The scale display is written only when scale code mode is 2 and the scale
                // display is enabled.
                if(pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()){
                    new WriteOnWaageDisplay(TavoloActivity.this, "1", (prod.getPrice()), Precision.round(prod.getPrice(), 2, 4), prod.getDescrizioneScontrino(), pc, false).execute();
                }
                WriteOnPresentationDisplay(new PresentationDisplayRow(prod.getDescrizione(), "VE", 1.0, prod.getPrice(), prod.getPrice(),  0.0), pc, 0.0, 0.0);
                manageDisplayProdEPrezzo(prod.getDescrizioneScontrino(), prod.getPrice());
                MenuComposizioneGuidataDialog menuComposizioneGuidataDialog = new MenuComposizioneGuidataDialog(TavoloActivity.this, prod, cassiere, new ItemListaMenuComposizione(1.0, prod.getPrice(), prod.getMenu(), getTurnoByProd(prod)), pc, listinoSelected, true);
                // Rows are saved from the dialog's composition on every dismissal, whatever way
                // the dialog is closed.
                menuComposizioneGuidataDialog.setOnDismissListener(dialogInterface -> {
                    salvaRigheMenu(menuComposizioneGuidataDialog.getItemListaMenuComposizione(), prod, pc);
                });
                menuComposizioneGuidataDialog.show();
            } else if (prod.isMenu() && prod.getMenu().getTipoMenu() == 4) {
                String idCliente = this.getNumCardFidelity();
                double percentualeSconto = 0.0;
                price = prod.getPrice();
                price = Precision.round(price, getDecimali(), 4);
                double prezzoCalcolato = price;
                PromozioneProdotto p = dbHandler.getPromozioniByIdProdotto(prod.getId());
                // A promotion applies only when it is open to everyone, or when a fidelity sale is
                // active. The price must be positive because the euro case divides by it.
                if (p != null && (!p.isSoloFidelizzati() || (currentFidelitySaleObject != null)) && price > 0d) {
                    switch (p.getTipoOfferta()) {
                        // The euro offer treats scontoEuro as the final price, capped at the list
                        // price, and derives the percentage from it. Example: price 10.00 and
                        // scontoEuro 7.00 give 7.00 and 30%. A scontoEuro of 12.00 leaves 10.00
                        // and 0%.
                        case OFFERTAEURO:
                            prezzoCalcolato = Math.min(p.getScontoEuro(), prezzoCalcolato);
                            percentualeSconto = (price - prezzoCalcolato) * 100d / price;
                            break;
                        // Example: price 10.00 at 20% gives 10.00 - 2.00 = 8.00.
                        case OFFERTAPERCENTUALE:
                            percentualeSconto = p.getPercentualeSconto();
                            prezzoCalcolato = price - (price * percentualeSconto) / 100d;
                            break;
                    }
                }
                if (cassiere.getAllowPriceKeyboard()) {
                    // The digits may hold "quantity X price". Only the part after "X" is read
                    // here, and only when there are exactly two parts and the second is neither
                    // blank nor just the decimal separator. Example: "2X3.50" imposes 3.50. A
                    // typed price overrides any promotion, so the discount drops to 0.
                    if (this.getDigits().contains("X")) {
                        String[] exp = this.getDigits().split("X");
                        if (exp.length == 2 && !exp[1].trim().isEmpty() && !exp[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                            price = Utils.zeroIfNullOrEmpty(exp[1]);
                            price = Precision.round(price, getDecimali(), 4);
                            prezzoCalcolato = price;
                            percentualeSconto = 0.0;
                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + price);
                        }
                    } else if (!this.getDigits().isEmpty() && !(this.getDigits().contains(getResources().getString(R.string.resto)))) {
                        try {
                            price = Utils.zeroIfNullOrEmpty(this.getDigits());
                            price = Precision.round(price, getDecimali(), 4);
                            prezzoCalcolato = price;
                            percentualeSconto = 0.0;
                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + price);
                        } catch (Exception e) {
                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "ERROR - IMPOSED PRICE -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                        }
                    }
                }

                // For mix menus a single "ME" row at the computed price is built but not saved
                // here; the dialog receives it. The list is refreshed only when the dialog reports
                // a change.
                MovimentoRisto m = new MovimentoRisto(
                        0,
                        prod.getId(),
                        prod.getIdIva(),
                        0,
                        this.getIdListino(),
                        cassiere.getId(),
                        0,
                        0,
                        0,
                        thisTavolo.getId(),
                        thisSala.getId(),
                        "ME",
                        prod.getDescrizione(),
                        prod.getDescrizioneScontrino(),
                        "",
                        "",
                        percentualeSconto,
                        1,
                        prezzoCalcolato,
                        prezzoCalcolato,
                        Precision.round(prezzoCalcolato * 1, 2, 4),
                        DateController.internToday(),
                        DateController.internToday(),
                        idCliente,
                        thisTavolo.getnConto(),
                        getTurnoByProd(prod),
                        1,
                        0d,
                        0,
                        0L,
                        "",
                        0,
                        "",
                        0,
                        0,
                        0,
                        false,
                        0
                );
                MenuMixDialog menuMixDialog = new MenuMixDialog(TavoloActivity.this, m, getListino(), cassiere);
                menuMixDialog.setOnDismissListener(dialogInterface -> {
                    if(menuMixDialog.isUpdate()){
                        aggiornaListViewMovimenti(true, true);
                    }
                });
                menuMixDialog.show();
            } else if (prod.isMenu() && prod.getMenu().getTipoMenu() == 0) {
                esplosioneMenu(prod, prod.getPrice());
            } else {
                // The total of the typed digits is read once per click and is also used by the
                // dialog handlers below.
                double qtaInput = getTotaleDigit();
                switch (prod.getTipoDiVendita()) {
                    case PESO:
                        // Typed digits are read as an amount to spend, not as a weight. They are
                        // used only when non-zero, free of the change, refund and "X" markers, and
                        // allowed for this cashier. Example: 5.00 at 12.50 per unit gives qty 0.4
                        // (three decimals). With a zero unit price, qty becomes 1 and the amount
                        // becomes the price.
                        if (!this.getDigits().isEmpty() && qtaInput != 0 && !(this.getDigits().contains(getResources().getString(R.string.resto))) && !(this.getDigits().contains(getResources().getString(R.string.reso))) && !(this.getDigits().contains("X")) && cassiere.getAllowPriceKeyboard()) {
                            try {
                                price = prod.getPrice();
                                price = Precision.round(price, getDecimali(), 4);
                                if (price != 0) {
                                    qty = Precision.round(qtaInput / (price), 3, 4);
                                } else {
                                    qty = 1;
                                    price = qtaInput;
                                }
                                MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + qtaInput);
                                double quantita = qty;
                                double prezzo = price;
                                double prezzoLordo = price;
                                double tara = getTaraByTaraObj();
                                long idMenu = (prod.isMenu() && prod.getMenu().getTipoMenu() == 0) ? -1L : 0L;
                                MovimentoRisto m = createMovimento(prod, 0, 0, 0, "P", "", 0d, quantita, prezzo, prezzoLordo, tara, idMenu, false);
                                if ((dbHandler.newMovimentoRisto(m)) != -1) {
                                    aggiornaListViewMovimenti(true, true);
                                    WriteOnPresentationDisplay(m, pc, 0.0, 0.0);
                                    if(pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()){
                                        // The quantity sent to the scale display is truncated to
                                        // an integer, so 0.4 shows as 0.
                                        new WriteOnWaageDisplay(TavoloActivity.this, String.valueOf((int) qty), (price), m.getTotale(), prod.getDescrizioneScontrino(), pc, false).execute();
                                    }
                                    setBottomStatusbar();
                                    manageDisplayNewRow(m);
                                } else {
                                    showErrorDialogAndBarcodeFocus();
                                }
                            } catch (Exception ex) {
                                MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "ERROR - IMPOSED PRICE -  " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
                            }
                        } else  if (pc.getCodiciBilancia() == 2 && pc.getTipoAcquisizionePeso() == 1){
                            BilanciaDirettaCheckout02WaageWorker task = new BilanciaDirettaCheckout02WaageWorker(TavoloActivity.this, prod);
                            task.execute();
                        } else {
                            PromozioneProdotto p = dbHandler.getPromozioniByIdProdotto(prod.getId());
                            // Digits that total zero give the dialog a zero list price. The
                            // dismiss handler below applies the same rule to the row's price.
                            double prezzoListino = (!this.getDigits().isEmpty() && qtaInput == 0) ? 0d : prod.getPrice();
                            ProductPesoImportDialog productPesoImportDialog = new ProductPesoImportDialog(TavoloActivity.this, prod, pc, new PriceListino(listinoSelected, prezzoListino), p, currentFidelitySaleObject);
                            // The dismiss handlers read the digits again when the dialog closes,
                            // not at click time. A zero weight only returns focus to the barcode
                            // field. Scale code types other than 0, 1 and 2 show no dialog and add
                            // no row.
                            if(prod.getTipoCodiciBilancia() == 1 || prod.getTipoCodiciBilancia() == 0) {
                                productPesoImportDialog.setOnDismissListener(dialog -> {
                                    if (productPesoImportDialog.getQtyTot() > 0) {
                                        double percentualeSconto = 0;
                                        price = (!this.getDigits().isEmpty() && qtaInput == 0) ? 0d : prod.getPrice();
                                        price = Precision.round(price, getDecimali(), 4);
                                        double prezzoTot = price;
                                        String tipoOfferta = "P";
                                        // Any applicable promotion marks the row "PR", even when a
                                        // zero price means no discount is computed.
                                        if (p != null && (!p.isSoloFidelizzati() || (currentFidelitySaleObject != null))) {
                                            tipoOfferta = "PR";
                                            if (price > 0) {
                                                switch (p.getTipoOfferta()) {
                                                    case OFFERTAEURO:
                                                        prezzoTot = Math.min(p.getScontoEuro(), prezzoTot);
                                                        percentualeSconto = (price - prezzoTot) * 100 / price;
                                                        break;
                                                    case OFFERTAPERCENTUALE:
                                                        percentualeSconto = p.getPercentualeSconto();
                                                        prezzoTot = price - (price * percentualeSconto) / 100;
                                                        break;
                                                }
                                            }
                                        }
                                        prezzoTot = Precision.round(prezzoTot, this.getDecimali(), 4);
                                        String idCliente = this.getNumCardFidelity();
                                        // Before the row is added, existing rows of this table,
                                        // sala and bill are aligned with the current fidelity
                                        // card.
                                        dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), idCliente);
                                        MovimentoRisto m = createMovimento(prod, 0, 0, 0, tipoOfferta, "", percentualeSconto, productPesoImportDialog.getQtyTot(), price, prezzoTot, getTaraByTaraObj(), 0, false);
                                        if ((dbHandler.newMovimentoRisto(m)) != -1) {
                                            aggiornaListViewMovimenti(true, true);
                                            WriteOnPresentationDisplay(m, pc, price, productPesoImportDialog.getQtyTot());
                                            manageDisplayNewRow(m);
                                        } else {
                                            showErrorDialogAndBarcodeFocus();
                                        }
                                    } else {
                                        barcodeRequestFocus();
                                    }
                                });
                                productPesoImportDialog.show();
                            } else if(prod.getTipoCodiciBilancia() == 2){
                                productPesoImportDialog.setOnDismissListener(dialog -> {
                                    if (productPesoImportDialog.getQtyTot() > 0.0) {
                                        double percentualeSconto = 0.0;
                                        double prezzo = prod.getPrice();
                                        double price1 = prezzo;
                                        String tipoOfferta = "P";
                                        if (p != null && (!p.isSoloFidelizzati() || (currentFidelitySaleObject != null))) {
                                            tipoOfferta = "PR";
                                            if (prezzo > 0.0) {
                                                switch (p.getTipoOfferta()) {
                                                    case OFFERTAEURO:
                                                        price1 = Math.min(p.getScontoEuro(), price1);
                                                        percentualeSconto = (prezzo - price1) * 100.0 / prezzo;
                                                        break;
                                                    case OFFERTAPERCENTUALE:
                                                        percentualeSconto = p.getPercentualeSconto();
                                                        price1 = prezzo - ((prezzo * percentualeSconto) /
                                                                100.0);
                                                        break;
                                                }
                                            }
                                        }
                                        if (this.getDigits().contains("X")) {
                                            String[] exp = this.getDigits().split("X");
                                            if (exp.length == 2 && !exp[1].trim().isEmpty() && !exp[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                                                price1 = Utils.zeroIfNullOrEmpty(exp[1]);
                                                prezzo = price1;
                                                percentualeSconto = 0.0;
                                            }
                                        } else if (!this.getDigits().isEmpty() && !(this.getDigits().contains(getResources().getString(R.string.resto)))  && !(this.getDigits().equalsIgnoreCase(barcodeListener.getText().toString().trim()))) {
                                            try {
                                                price1 = Utils.zeroIfNullOrEmpty(this.getDigits());
                                                price1 = Precision.round(price1, getDecimali(), 4);
                                                prezzo = price1;
                                                percentualeSconto = 0.0;
                                            } catch (Exception e) {
                                                MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "ERROR - IMPOSED PRICE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                                            }
                                        }
                                        // When the weighed quantity is exactly 1, the dialog's
                                        // total becomes the unit price. Otherwise the list or
                                        // typed price is used. The dialog's total is also passed
                                        // as the row total.
                                        double price = productPesoImportDialog.getQtyTot() == 1 ? productPesoImportDialog.getPrezzoTot() : prezzo;
                                        price1 = Precision.round(price1, this.getDecimali(), 4);
                                        String idCliente = this.getNumCardFidelity();
                                        this.dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), idCliente);
                                        MovimentoRisto mov = this.createMovimento(prod, 0, 0, 0, tipoOfferta, "", percentualeSconto, productPesoImportDialog.getQtyTot(), price, price1, productPesoImportDialog.getPrezzoTot(), this.getTaraByTaraObj(), 0, false);
                                        if (this.dbHandler.newMovimentoRisto(mov) != -1L) {
                                            aggiornaListViewMovimenti(true, true);
                                            WriteOnPresentationDisplay(mov, pc, mov.getPrezzoScontato(), productPesoImportDialog.getQtyTot());
                                            manageDisplayNewRow(mov);
                                        } else {
                                            this.showErrorDialogAndBarcodeFocus();
                                        }
                                    } else {
                                        this.barcodeRequestFocus();
                                    }
                                });
                                productPesoImportDialog.show();
                            }
                        }
                        break;
                    case LISTINO:
                        String tipo = "P";
                        boolean aggiornaQuantita = false;
                        if(reso.isActive()){
                            // A tobacco refund is refused for products that getEscludiByProductId
                            // does not mark, and no row is written.
                            if(reso.isTabacchi() && !dbHandler.getEscludiByProductId(prod.getId(), 0)){
                                showErrorResoNoFiscalAndBarcodeFocus();
                            } else {
                                tipo = "RE";
                                price = Precision.round(price, getDecimali(), 4);
                                double prezzoCalcolato = prod.getPrice();
                                price = prezzoCalcolato;
                                if (cassiere.getAllowPriceKeyboard()) {
                                    if (this.getDigits().contains("X")) {
                                        String[] exp = this.getDigits().split("X");
                                        if (exp.length == 2 && !exp[1].trim().isEmpty() && !exp[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                                            price = Utils.zeroIfNullOrEmpty(exp[1]);
                                            price = Precision.round(price, getDecimali(), 4);
                                            prezzoCalcolato = price;
                                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + price);
                                        }
                                    } else if (!this.getDigits().isEmpty() && !(this.getDigits().contains(getResources().getString(R.string.resto)))) {
                                        try {
                                            price = Utils.zeroIfNullOrEmpty(this.getDigits());
                                            price = Precision.round(price, getDecimali(), 4);
                                            prezzoCalcolato = price;
                                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + price);
                                        } catch (Exception e) {
                                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "ERROR - IMPOSED PRICE -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                                        }
                                    }
                                }
                                price = prezzoCalcolato;
                                // Refund rows store quantity, prices and total as negatives so
                                // they subtract from the bill. Promotions are not applied to
                                // refunds.
                                MovimentoRisto m =
                                        createMovimento(prod, 0, 0, 0, tipo, "", 0d, -qty, -price,
                                                -prezzoCalcolato, -qty * prezzoCalcolato, 0.0, 0, false);
                                // A manual refund copies the fiscal closure, the document number
                                // and either the refund type (XML 7.0) or the serial number onto
                                // the row. The document date is set only when an ECR model is
                                // configured.
                                if (manualRefund != null) {
                                    m.setzClosureReso(manualRefund.getChiusuraFiscale());
                                    m.setMatricolaReso(pc.isXml70() ? manualRefund.getTipoReso() : manualRefund.getMatricola());
                                    modelloEcr = pc.getModelloEcr();
                                    if(modelloEcr.isConfigured()){
                                        m.setDateReso(manualRefund.getDataDocumento(modelloEcr.getModello().getDescrizione()));
                                    }
                                    m.setNumeroReso(manualRefund.getNumeroDocumento());
                                }
                                if ((dbHandler.newMovimentoRisto(m)) != -1) {
                                    aggiornaListViewMovimenti(true, true);
                                    WriteOnPresentationDisplay(m, pc, 0.0, 0.0);
                                    setBottomStatusbar();
                                    manageDisplayNewRow(m);
                                } else {
                                    showErrorDialogAndBarcodeFocus();
                                }
                            }
                        } else {
                            price = prod.getPrice();
                            price = Precision.round(price, getDecimali(), 4);
                            double prezzoCalcolato = price;
                            double percentualeSconto = 0d;
                            PromozioneProdotto p = dbHandler.getPromozioniByIdProdotto(prod.getId());
                            if (p != null && (!p.isSoloFidelizzati() || (currentFidelitySaleObject != null))) {
                                tipo = "PR";
                                if (price > 0d) {
                                    switch (p.getTipoOfferta()) {
                                        case OFFERTAEURO:
                                            prezzoCalcolato = Math.min(p.getScontoEuro(), prezzoCalcolato);
                                            percentualeSconto = (price - prezzoCalcolato) * 100d / price;
                                            break;
                                        case OFFERTAPERCENTUALE:
                                            percentualeSconto = p.getPercentualeSconto();
                                            prezzoCalcolato = price - (price * percentualeSconto) / 100d;
                                            break;
                                    }
                                }
                            }
                            if (cassiere.getAllowPriceKeyboard()) {
                                if (this.getDigits().contains("X")) {
                                    String[] exp = this.getDigits().split("X");
                                    if (exp.length == 2 && !exp[1].trim().isEmpty() && !exp[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                                        price = Utils.zeroIfNullOrEmpty(exp[1]);
                                        price = Precision.round(price, getDecimali(), 4);
                                        prezzoCalcolato = price;
                                        percentualeSconto = 0d;
                                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + price);
                                    }
                                } else if (!this.getDigits().isEmpty() && !(this.getDigits().contains(getResources().getString(R.string.resto)))) {
                                    try {
                                        price = Utils.zeroIfNullOrEmpty(this.getDigits());
                                        price = Precision.round(price, getDecimali(), 4);
                                        prezzoCalcolato = price;
                                        percentualeSconto = 0d;
                                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + price);
                                        // aggiornaQuantita ends up true whenever no typed price
                                        // was applied: keyboard pricing is off, the digits are
                                        // empty, the digits hold the change marker, or parsing
                                        // failed. It stays false when a price was imposed,
                                        // including through the "X" form, and also when the "X"
                                        // form was malformed.
                                        aggiornaQuantita = true;
                                    } catch (Exception e) {
                                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "ERROR - IMPOSED PRICE -  " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                                        aggiornaQuantita = true;
                                    }
                                } else {
                                    aggiornaQuantita = true;
                                }
                            } else {
                                aggiornaQuantita = true;
                            }
                            // The discounted price is rounded to the till's decimals before the
                            // row is built, so percentage discounts do not leave extra digits.
                            prezzoCalcolato = Precision.round(prezzoCalcolato, getDecimali(), 4);
                            String idCliente = this.getNumCardFidelity();
                            this.dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), idCliente);
                            MovimentoRisto m = createMovimento(prod, 0, 0, 0, tipo, "", percentualeSconto, qty, price, prezzoCalcolato, getTaraByTaraObj(), 0, false);
                            long idOk = 0L;
                            if (pc.isRaggruppaMovimenti()) {
                                // A positive result is the id of an existing row that the new
                                // movement can be merged into. Zero means no merge, and a new row
                                // is inserted below.
                                idOk = dbHandler.checkNewMovimentoRistoRaggruppa(m);
                                // When a matching row exists and no price was typed, the increment
                                // becomes the product's multiple quantity and replaces whatever
                                // qty held. With a typed price, the current qty is added
                                // unchanged.
                                if (idOk > 0 && aggiornaQuantita) {
                                    qty = prod.getQtaMulty();
                                }
                            }
                            boolean newRow = true;
                            if (idOk > 0) {
                                long id = idOk;
                                // The grouped row is taken from the adapter's in-memory items by
                                // id. If it is missing, the quantity update is refused, or the
                                // database update fails, the error dialog is shown and no new row
                                // is inserted.
                                m = rowCustomAdapter.findItem(movimentoRisto -> movimentoRisto.getId() == id, true);
                                if (m == null || !m.updateQty(m.getQty() + qty) || !dbHandler.updateMovimentoRistoById(m, true)) {
                                    showErrorDialogAndBarcodeFocus();
                                } else {
                                    newRow = false;
                                }
                            } else {
                                // With a typed price the current qty is kept and checked against
                                // the minimum sale quantity. Without one, the new row's qty is
                                // forced to max(1, minimum); a minimum of 3 gives qty 3, a minimum
                                // of 0 gives 1.
                                if(!aggiornaQuantita) {
                                    if(prod.getQtaMinVendita() > 0 && prod.getQtaMinVendita() > qty) {
                                        resetDigits();
                                        MessageController.generateMessage(TavoloActivity.this, DialogType.WARNING, getString(R.string.insertQtaMinProdotto, prod.getQtaMinVendita()), view -> {
                                            rowCustomAdapter.notifyDataSetChanged();
                                        });
                                        // Leaves before any row is written. The digits are
                                        // cleared, and the list is redrawn only when the warning
                                        // is closed.
                                        return;
                                    }
                                } else {
                                    m.updateQty(Math.max(1, prod.getQtaMinVendita()));
                                }
                                idOk = dbHandler.newMovimentoRisto(m);
                            }
                            if ((idOk) != -1) {
                                // newRow tells the list refresh whether a row was added (true) or
                                // an existing one only had its quantity changed (false).
                                aggiornaListViewMovimenti(true, newRow);
                                WriteOnPresentationDisplay(m, pc, 0.0, 0.0);
                                if(pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()){
                                    // The scale display total is qty times price rounded to two
                                    // decimals; the quantity shown is truncated to an integer.
                                    new WriteOnWaageDisplay(TavoloActivity.this, String.valueOf((int) qty), (price), Precision.round(qty * price, 2, 4), prod.getDescrizioneScontrino(), pc, false).execute();
                                }
                                setBottomStatusbar();
                                manageDisplayNewRow(m);
                            } else {
                                showErrorDialogAndBarcodeFocus();
                            }
                        }
                        break;
                    case LIBERO:
                        String tipological = "P";
                        if(prod.isMenu() && prod.getMenu().getTipoMenu() == 0){
                            tipological = "ME";
                        }
                        if(reso.isActive()){
                            if(reso.isTabacchi() && !dbHandler.getEscludiByProductId(prod.getId(), 0)){
                                showErrorResoNoFiscalAndBarcodeFocus();
                                // Exits the switch without writing a row.
                                break;
                            }
                            tipological = "RE";
                        }
                        if (!this.getDigits().isEmpty() && qtaInput != 0 && !(this.getDigits().contains(getResources().getString(R.string.resto))) && !(this.getDigits().contains(getResources().getString(R.string.reso))) && !(this.getDigits().contains("X")) && cassiere.getAllowPriceKeyboard()) {
                            try {
                                price = 0;
                                price = Precision.round(price, getDecimali(), 4);
                                if (price != 0) {
                                    qty = Precision.round(qtaInput / (price), 3, 4);
                                } else {
                                    qty = 1;
                                    price = qtaInput;
                                }
                                MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "IMPOSED PRICE KEYBOARD " + qtaInput);
                                double totalrow = Precision.round(qty * price, 2, 4);
                                // For refunds, total, price and quantity are negated after the
                                // total is computed from the positive values.
                                if(tipological.equalsIgnoreCase("RE")){
                                    totalrow *= -1;
                                    price *= -1;
                                    qty *= -1;
                                }
                                double quantita = qty;
                                double prezzo = price;
                                double prezzoLordo = price;
                                double tara = getTaraByTaraObj();
                                long idMenu = (prod.isMenu() && prod.getMenu().getTipoMenu() == 0) ? -1L : 0L;
                                MovimentoRisto m = createMovimento(prod, 0, 0, 0, tipological, "", 0d, quantita, prezzo, prezzoLordo, totalrow, tara, idMenu, false);
                                if (manualRefund != null) {
                                    m.setzClosureReso(manualRefund.getChiusuraFiscale());
                                    m.setMatricolaReso(pc.isXml70() ? manualRefund.getTipoReso() : manualRefund.getMatricola());
                                    modelloEcr = pc.getModelloEcr();
                                    if(modelloEcr.isConfigured()){
                                        m.setDateReso(manualRefund.getDataDocumento(modelloEcr.getModello().getDescrizione()));
                                    }
                                    m.setNumeroReso(manualRefund.getNumeroDocumento());
                                }
                                if ((dbHandler.newMovimentoRisto(m)) != -1) {
                                    aggiornaListViewMovimenti(true, true);
                                    WriteOnPresentationDisplay(m, pc, 0.0, 0.0);
                                    if(pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()){
                                        new WriteOnWaageDisplay(TavoloActivity.this, String.valueOf((int) qty), (price), m.getTotale(), prod.getDescrizioneScontrino(), pc, false).execute();
                                    }
                                    setBottomStatusbar();
                                    manageDisplayNewRow(m);
                                } else {
                                    showErrorDialogAndBarcodeFocus();
                                }
                            } catch (Exception ex) {
                                MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "ERROR - IMPOSED PRICE -  " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
                            }
                        } else {
                            ProductLiberoDialog liberoDialog = new ProductLiberoDialog(TavoloActivity.this, prod, listinoSelected);
                            String tipoRiga = tipological;
                            liberoDialog.setOnDismissListener(dialogInterface -> {
                                // Only a positive amount from the dialog creates a row. The
                                // quantity is always 1 and the amount is used as price, discounted
                                // price and total, all negated for refunds.
                                if (liberoDialog.getPrezzoTot() > 0) {
                                    double prezzoTot = liberoDialog.getPrezzoTot();
                                    qty = 1;
                                    if (tipoRiga.equalsIgnoreCase("RE")) {
                                        prezzoTot *= -1;
                                        qty *= -1;
                                    }
                                    String idCliente = this.getNumCardFidelity();
                                    this.dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), idCliente);
                                    MovimentoRisto m =
                                            createMovimento(prod, 0, 0, 0, tipoRiga, "", 0d, qty, prezzoTot, prezzoTot, prezzoTot, getTaraByTaraObj(), 0, false);
                                    if (manualRefund != null) {
                                        m.setzClosureReso(manualRefund.getChiusuraFiscale());
                                        m.setMatricolaReso(pc.isXml70() ? manualRefund.getTipoReso() : manualRefund.getMatricola());
                                        modelloEcr = pc.getModelloEcr();
                                        if(modelloEcr.isConfigured()){
                                            m.setDateReso(manualRefund.getDataDocumento(modelloEcr.getModello().getDescrizione()));
                                        }
                                        m.setNumeroReso(manualRefund.getNumeroDocumento());
                                    }
                                    if ((dbHandler.newMovimentoRisto(m)) != -1) {
                                        WriteOnPresentationDisplay(m, pc, price, prod.getQty());
                                        aggiornaListViewMovimenti(true, true);
                                        WriteOnPresentationDisplay(m, pc, m.getPrezzoScontato(), 1.0);
                                        manageDisplayNewRow(m);
                                    } else {
                                        showErrorDialogAndBarcodeFocus();
                                    }
                                } else {
                                    barcodeRequestFocus();
                                }
                            });
                            liberoDialog.show();
                        }
                        break;
                }
            }
        }
    }
}
