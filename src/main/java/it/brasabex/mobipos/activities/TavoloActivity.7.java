package it.brasabex.mobipos.activities;
import android.content.Intent;
import android.view.View;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.CalculatorDialog;
import it.brasabex.mobipos.dialogs.ContenitoriDialog;
import it.brasabex.mobipos.dialogs.ElencoDocumentiCommercialiDialog;
import it.brasabex.mobipos.dialogs.ListiniDialog;
import it.brasabex.mobipos.dialogs.ManceDialog;
import it.brasabex.mobipos.dialogs.ManualRefundDialog;
import it.brasabex.mobipos.dialogs.MobiOrdineBarcodeDialog;
import it.brasabex.mobipos.dialogs.PulsantiScontiDialog;
import it.brasabex.mobipos.dialogs.RefundDialog;
import it.brasabex.mobipos.dialogs.RistampaComandaCentriProduzioneDialog;
import it.brasabex.mobipos.dialogs.SpostaContoTavoloDialog;
import it.brasabex.mobipos.dialogs.TurniDialog;
import it.brasabex.mobipos.dialogs.coupons.CouponsDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialog;
import it.brasabex.mobipos.dialogs.estore.menudigitale.OrdiniDialog;
import it.brasabex.mobipos.dialogs.fiscal.OperazioniCassaDialog;
import it.brasabex.mobipos.dialogs.magazzino.CausaliScartoDialog;
import it.brasabex.mobipos.dialogs.today.TodayRilevatoreDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.ResoType;
import it.brasabex.mobipos.evalue.RichiestaOpType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PulsantiSconti;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.barcodelistner.MobiBarcodeOrderWorker;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

/**
 * This class will manage all the operations of a given table
 */

public class TavoloActivity extends BancoAbstractActivity {
    /* adapter of the table movements */
    private RowRistoCustomAdapter rowCustomAdapter;

    /* Current table and room instance */
    private Sala thisSala;
    private Tavolo thisTavolo;

    /**
     * The turn number written on the refund, rounding and service rows created here; the promo row
     * takes its turn from the product instead.
     */
    private int nTurno;

    /**
     * Runs the function key pressed on this table. Most cases act on the current room, table and
     * conto of thisTavolo, and many finish inside a dialog's dismiss listener, not when this
     * method returns.
     */
    @Override
    public void doTastoFuzioneOperation(TastoFunzione.Operazione operation) {
        // The refund total is sign-flipped once, before the switch, and then added to the table
        // total in the discount checks and coupon amounts. Because it is assigned once it is
        // effectively final, so the dismiss listeners below use this value from when the key was
        // pressed, not one recomputed after their dialog closes.
        double importo_reso = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;
        double importoSenzaMance = getTotaleBanco();
        // valore is assigned in several cases, so it is not effectively final and no dismiss
        // listener below can read it.
        double valore;
        switch (operation) {
            //Cambio listino
            case CAMBIO_LISTINO:
                // Changing the price list is refused when takeaway handling is on, the current
                // list is the takeaway list and rows already exist.
                if (pc.getGestioneAsporto(pv, this) && pc.getIdListinoAsporto() == getIdListino() && !rowCustomAdapter.isEmpty()) {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Operazione di cambio listino non effettuata. Sono presenti movimenti che utilizzano il listino asporto");
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.isPresentListinoAsporto, view -> barcodeRequestFocus());
                } else {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Operazione di cambio listino.");
                    // With rows on the table the dialog opens in the mode that also applies to the
                    // existing sales.
                    ListiniDialog listiniDialog = new ListiniDialog(this, cassiere, getIdListino(), rowCustomAdapter.isEmpty() ? ListiniDialog.ListiniOp.CHANGE_LISTINO : ListiniDialog.ListiniOp.CHANGE_LISTINO_SALES);
                    listiniDialog.setOnDismissListener(dialogInterface -> {
                        // A null selection means the dialog was closed without a choice, so the
                        // list stays as it is.
                        if (listiniDialog.getSelectedListino() != null)
                            updateListino(listiniDialog.getSelectedListino().getId(), true);
                    });
                    listiniDialog.show();
                }
                break;
            //Reso
            case RESO:
                // The ECR model is re-read from the configuration on every press, so later code in
                // this class sees the current one.
                modelloEcr = pc.getModelloEcr();
                //se avevo attivo un reso, disattivalo
                if (reso.isActive()) {
                    unsetRefund();
                } else {
                    //altrimenti apri la dialog per l'input del tipo di reso
                    if (!modelloEcr.isConfigured() || modelloEcr.isTermic()) {
                        setRefund(ResoType.RESO);
                        barcodeRequestFocus();
                    } else {
                        RefundDialog refundDialog = new RefundDialog(this, cassiere, pc);
                        refundDialog.setOnDismissListener(dialog -> {
                            switch (refundDialog.getResoType()) {
                                case RESO_TABACCHI:
                                    setRefund(refundDialog.getResoType());
                                    break;
                                case RESO:
                                    // With a configured non-thermal ECR, a plain refund needs
                                    // manual refund data. The refund is armed only when that
                                    // dialog returns data, so cancelling leaves refund mode off.
                                    ManualRefundDialog registraResoDialog = new ManualRefundDialog(this, (ModelloEcr) modelloEcr.getModello());
                                    registraResoDialog.setOnDismissListener(dialog1 -> {
                                        if (registraResoDialog.getManualRefund() != null) {
                                            manualRefund = registraResoDialog.getManualRefund();
                                            setRefund(refundDialog.getResoType());
                                        }
                                        barcodeRequestFocus();
                                    });
                                    registraResoDialog.show();
                                    break;
                                // Refund rows chosen from earlier sales each become an "RE"
                                // movement with quantity, prices and total negated so they
                                // subtract from the table. For example, qty 2, price 5.00, total
                                // 10.00 becomes qty -2, price -5.00, total -10.00. The total is
                                // rounded to two decimals.
                                case DISATTIVO:
                                    ArrayList<VenbanRow> selectedResos = refundDialog.getResi();
                                    if (!selectedResos.isEmpty()) {
                                        // Only the last inserted movement survives the loop, so
                                        // manageDisplayNewRow shows just that row. An empty
                                        // selection inserts nothing and leaves the refund state as
                                        // it is.
                                        MovimentoRisto movimentoRistoReso = null;
                                        for (VenbanRow row : selectedResos) {
                                            movimentoRistoReso = new MovimentoRisto(
                                                    row.getIdProdotto(),
                                                    row.getIdIva(),
                                                    0,
                                                    getIdListino(),
                                                    cassiere.getId(),
                                                    0,
                                                    0,
                                                    0,
                                                    thisTavolo.getId(),
                                                    thisSala.getId(),
                                                    "RE",
                                                    row.getDescrizioneProdotto(),
                                                    row.getDescrizioneProdottoEcr(),
                                                    "",
                                                    row.getBarcode(),
                                                    row.getSconto(),
                                                    -row.getQty(),
                                                    -row.getPrezzo(),
                                                    -row.getPrezzoScontato(),
                                                    -Precision.round(row.getTotale(), 2, 4),
                                                    DateController.internToday(),
                                                    DateController.internToday(),
                                                    getNumCardFidelity(),
                                                    thisTavolo.getnConto(),
                                                    nTurno,
                                                    1,
                                                    getTaraByTaraObj(),
                                                    row.getRemoteVenbanRowId(),
                                                    row.getRemoteVenbanId(),
                                                    row.getMatricolaReso(),
                                                    row.getzClosureReso(),
                                                    row.getDateReso(),
                                                    row.getNumeroReso(),
                                                    row.getRefundedVid(),
                                                    0L,
                                                    false,
                                                    0);
                                            dbHandler.newMovimentoRisto(movimentoRistoReso);
                                        }
                                        // The rows just written carry their own "RE" type, so
                                        // refund mode is switched off once they are in place.
                                        unsetRefund();
                                        aggiornaListViewMovimenti(true, true);
                                        manageDisplayNewRow(movimentoRistoReso);
                                        setBottomStatusbar();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Focus is requested after any choice. In the RESO case the
                            // manual-refund dialog is still open at this point and requests focus
                            // again when it closes.
                            barcodeRequestFocus();
                        });
                        refundDialog.show();
                    }
                }
                break;
            //annulla operazione
            case ANNULLA_OPERAZIONE:
                annullaOperazione();
                break;
            //Sconto % sul totale di vendita
            case SCONTO_PERC_TOTALE:
                try {
                    // A percentage discount is refused when the unbilled table total plus the
                    // refund total is zero.
                    if (dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO) + importo_reso == 0) {
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.totaleVenditaEqualZero, view -> barcodeRequestFocus());
                    } else {
                        // An empty entry or one containing "x" opens the wrong-function dialog
                        // instead of applying the discount.
                        if (getDigits().isEmpty() || getDigits().contains("x")) {
                            showDialogWrongFunction();
                        } else {
                            // The entry is rounded to two decimals and passed as a percentage,
                            // shown by the true flag.
                            valore = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 2, 4);
                            aggiungiScontoSulTotale(valore, importo_reso, true);
                        }
                    }
                } catch (Exception e) {
                    catchExceptionAndShow("SCONTO % TOTALE", e);
                }
                break;
            //Sconto in euro sul totale di vendita
            case SCONTO_EURO_TOTALE:
                // Unlike the percentage key, the euro discount does not check for a zero table
                // total first.
                try {
                    if (getDigits().isEmpty() || getDigits().contains("X")) {
                        showDialogWrongFunction();
                    } else {
                        valore = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 2, 4);
                        aggiungiScontoSulTotale(valore, importo_reso, false);
                    }
                } catch (Exception e) {
                    catchExceptionAndShow("SCONTO EURO TOTALE", e);
                }
                break;
            case MAGGIORAZ_PERC_TOTALE:
                try {
                    // The surcharge base is parsed from the total label as currently shown, not
                    // read from the database; an empty label counts as 0. It is read before the
                    // entry is checked, so a parse failure lands in the catch.
                    double importoTotale = Utils.zeroIfNullOrEmpty(importo_totale.getText().toString().trim());
                    if (getDigits().isEmpty() || getDigits().contains("X")) {
                        showErrorDialogAndBarcodeFocus();
                    } else {
                        valore = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 2, 4);
                        aggiungiMaggiorazioneSulTotale(valore, importoTotale, importo_reso, true);
                    }
                } catch (Exception e) {
                    catchExceptionAndShow("MAGGIORAZIONE % TOTALE", e);
                }
                break;
            case MAGGIORAZ_EURO_TOTALE:
                try {
                    if (getDigits().isEmpty() || getDigits().contains("X")) {
                        showDialogWrongFunction();
                    } else {
                        valore = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 2, 4);
                        double importoTotale = Utils.zeroIfNullOrEmpty(importo_totale.getText().toString().trim());
                        aggiungiMaggiorazioneSulTotale(valore, importoTotale, importo_reso, false);
                    }
                } catch (Exception e) {
                    catchExceptionAndShow("MAGGIORAZIONE EURO TOTALE", e);
                }
                break;
            //ristampa comanda
            case REPRINT_COMANDA:
                // A reprint is offered only when the table has rows and none of them is still
                // waiting to be sent to production. Otherwise the same notPrintMovment message is
                // shown.
                if (!rowCustomAdapter.isEmpty()) {
                    if (!dbHandler.thereAreMovimentiRistoByTavoloAndSalaToPrint(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                        RistampaComandaCentriProduzioneDialog ristampaComandaCentriProduzioneDialog = new RistampaComandaCentriProduzioneDialog(this);
                        ristampaComandaCentriProduzioneDialog.setOnDismissListener(dialog -> {
                            ArrayList<StpComanda> stpSelected = ristampaComandaCentriProduzioneDialog.getStpCheck();
                            // A null or empty selection does nothing and does not return focus to
                            // the barcode field.
                            if (stpSelected != null && !stpSelected.isEmpty()) {
                                int result = 0, resultZone = 0;
                                //id delle comande già sbloccate per la zona del tavolo
                                ArrayList<Long> ids = new ArrayList<>();
                                //sblocca prima le comande della zona del tavolo
                                if (thisTavolo.getIdZona() != 0) {
                                    ArrayList<StpComanda> elenco = dbHandler.getStpComandeByIdZona(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), thisTavolo.getIdZona(), false);
                                    ArrayList<StpComanda> stps = new ArrayList<>();
                                    // Tickets are matched by id, one by one against the selection.
                                    // An id that appears twice in the selection is added twice.
                                    for (StpComanda stp : elenco) {
                                        for (StpComanda selStp : stpSelected) {
                                            if (selStp.getId() == stp.getId()) {
                                                stps.add(stp);
                                                ids.add(stp.getId());
                                            }
                                        }
                                    }
                                    resultZone = dbHandler.sbloccaComanda(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), stps, null, thisTavolo.getIdZona());
                                    // Only -4, -2 and 0 are handled; any other result shows
                                    // nothing.
                                    switch (resultZone) {
                                        case -4:
                                            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.noMoviment, view -> barcodeRequestFocus());
                                            break;
                                        case -2: //errore
                                            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.errorDuringUnlockComanda, view -> barcodeRequestFocus());
                                            break;
                                        case 0:
                                            launchReprintComanda();
                                            break;
                                    }
                                }
                                //sblocca comanda
                                result = dbHandler.sbloccaComanda(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), stpSelected, ids, thisTavolo.getIdZona());
                                // The -4 and -2 messages of this call are shown only when
                                // resultZone is not 0. Each call that returns 0 starts a reprint
                                // on its own.
                                switch (result) {
                                    case -4:
                                        if (resultZone != 0) {
                                            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.noMoviment, view -> barcodeRequestFocus());
                                        }
                                        break;
                                    case -2: //errore
                                        if (resultZone != 0) {
                                            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.errorDuringUnlockComanda, view -> barcodeRequestFocus());
                                        }
                                        break;
                                    case 0:
                                        launchReprintComanda();
                                        break;
                                }
                                barcodeRequestFocus();
                            }
                        });
                        ristampaComandaCentriProduzioneDialog.show();
                    } else {
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.notPrintMovment, view -> barcodeRequestFocus());
                    }
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.notPrintMovment, view -> barcodeRequestFocus());
                }
                break;
            //Inserimento coupons
            case COUPONS:
                // Only one coupon is accepted per conto.
                if (!dbHandler.isPresentCouponByVenbanRisto(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())) {
                    CouponsDialog couponsDialog = new CouponsDialog(this, cassiere, getNumCardFidelity(), importoSenzaMance, false);
                    couponsDialog.setOnDismissListener(dialogInterface -> {
                        Coupon coupon = couponsDialog.getCoupon();
                        if (coupon != null) {
                            // The description reads "COUPON <value> % " for percentage coupons and
                            // ends with the currency symbol for value coupons.
                            String descrizioneCoupon = "COUPON " + Utils.decimalFormat(coupon.getValore()) + (coupon.getUseType() == 1 ? " % " : DigitUtils.currencySymbol());
                            // The coupon amount is stored as a negative price. Use type 1 is a
                            // percentage of the unbilled table total plus the refund total;
                            // otherwise it is the coupon's face value. Example: 40.00 at 10 %
                            // gives -4.00, and a 5.00 coupon gives -5.00.
                            double importoSconto = -(coupon.getUseType() == 1 ? Precision.round((dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO) + importo_reso) * coupon.getValore() / 100, 2, 4) : coupon.getValore());
                            // The coupon goes in as an "SCC" service row. The coupon link is
                            // written only when that row got an id above 0.
                            long modRow = addRowServizioFromOrdine(descrizioneCoupon, 1, importoSconto, importoSconto, "SCC", 0);
                            if (modRow > 0) {
                                dbHandler.writeVenbanCouponRisto(coupon, modRow);
                            }
                        }
                    });
                    couponsDialog.show();
                } else {
                    MessageController.generateMessage(this, DialogType.WARNING, R.string.alreadyInsertCoupon);
                }
                break;
            //Promo Lasagna Marketing
            case LASAGNA_MARKETING:
                // This promo needs at least one movement on the table.
                if (rowCustomAdapter.isEmpty()) {
                    MessageController.generateMessage(this, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.ma_str57), view -> barcodeRequestFocus());
                } else {
                    CouponsDialog lasagnaMarketingDialog = new CouponsDialog(this, cassiere, getNumCardFidelity(), importoSenzaMance, true);
                    lasagnaMarketingDialog.setOnDismissListener(dialogInterface -> {
                        try {
                            // A null promo means the dialog was closed without a choice.
                            if (lasagnaMarketingDialog.getjCoupon() == null) {
                                barcodeRequestFocus();
                                return;
                            }
                            //prodotto associato alla promo, se presente
                            Prodotto prodotto;
                            // A promo linked to a product needs WYCASH.ID_PRODOTTO to be present
                            // and not null. If that product is not in the local archive the promo
                            // is refused with an error.
                            if (lasagnaMarketingDialog.getjCoupon().has("WYCASH") && !lasagnaMarketingDialog.getjCoupon().getJSONObject("WYCASH").isNull("ID_PRODOTTO")) {
                                prodotto = dbHandler.getProductById(lasagnaMarketingDialog.getjCoupon().getJSONObject("WYCASH").getLong("ID_PRODOTTO"), pv.getCountryId(), 0);
                                if (prodotto == null) {
                                    MessageController.generateMessage(this, DialogType.ERROR, getResources().getString(R.string.warning),
                                            "Si \u00e8 verificato un errore grave. Il prodotto con identificativo "
                                                    + lasagnaMarketingDialog.getjCoupon().getJSONObject("WYCASH").getLong("ID_PRODOTTO")
                                                    + " non \u00e8 presente in archivio.\nLa promo Lasagna Marketing non pu\u00f2 essere applicata.\nVerificare la distribuzione cloud.",
                                            view -> barcodeRequestFocus());
                                    return;
                                }
                            } else {
                                prodotto = null;
                            }
                            //1 = valore, 2 e 3 = percentuale
                            int tipoPromo = lasagnaMarketingDialog.getjCoupon().getJSONObject("PROMOZIONE").getJSONObject("TIPOLOGIA").getInt("ID");
                            if (prodotto != null) {
                                double percentualeSconto = 0.0;
                                // For promo type 1 the promo value replaces the product price. For
                                // other types the product price stays and the value is applied as
                                // a percentage. Example: price 8.00 at 25 gives 6.00 with discount
                                // 25; type 1 with value 5.00 gives price 5.00 and discount 0. This
                                // sets the price field, which keeps the promo price afterwards.
                                this.price = prodotto.getPrice();
                                if (tipoPromo == 1) {
                                    this.price = lasagnaMarketingDialog.getjCoupon().getJSONObject("PROMOZIONE").getJSONObject("TIPOLOGIA").getDouble("VALORE");
                                }
                                this.price = Precision.round(this.price, getDecimali(), 4);
                                double prezzoScontato = this.price;
                                // Type 3 with a product uses VALORE as its percentage; only the
                                // branch without a product treats type 3 as 100 %.
                                if (tipoPromo != 1) {
                                    percentualeSconto = lasagnaMarketingDialog.getjCoupon().getJSONObject("PROMOZIONE").getJSONObject("TIPOLOGIA").getDouble("VALORE");
                                    prezzoScontato = this.price - this.price * percentualeSconto / 100;
                                }
                                String numCardFidelity = getNumCardFidelity();
                                double prezzoPromo = Precision.round(prezzoScontato, getDecimali(), 4);
                                // The fidelity card number is written to every movement of this
                                // conto before the promo row is added.
                                dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), numCardFidelity);
                                // The quantity comes from the current qty field, not from the
                                // promo data.
                                MovimentoRisto movimentoPromo = createMovimento(prodotto.getId(), prodotto.getIdIva(), 0, 0L, 0, "P", prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), "", percentualeSconto, qty, this.price, prezzoPromo, getTurnoByProd(prodotto), getTaraByTaraObj(), 0L, false);
                                long idRow;
                                boolean reloadAll;
                                // The assignment to idRow happens inside the condition, so it only
                                // runs when grouping is enabled. A positive id means a matching
                                // row already exists and its quantity is raised instead of
                                // inserting a new row.
                                if (pc.isRaggruppaMovimenti() && (idRow = dbHandler.checkNewMovimentoRistoRaggruppa(movimentoPromo)) > 0) {
                                    //raggruppa con il movimento già presente
                                    long idRaggruppato = idRow;
                                    movimentoPromo = rowCustomAdapter.findItem(movimento -> movimento.getId() == idRaggruppato, true);
                                    // The three steps short-circuit, and reloadAll stays false
                                    // only when the row is found in the adapter, its quantity
                                    // update is accepted and the database update succeeds.
                                    if (movimentoPromo != null && movimentoPromo.updateQty(movimentoPromo.getQty() + qty) && dbHandler.updateMovimentoRistoById(movimentoPromo, true)) {
                                        reloadAll = false;
                                    } else {
                                        showErrorDialogAndBarcodeFocus();
                                        reloadAll = true;
                                    }
                                } else {
                                    idRow = dbHandler.newMovimentoRisto(movimentoPromo);
                                    reloadAll = true;
                                }
                                if (idRow != -1) {
                                    MainLogger.getInstance(this).writeLog(cassiere, "Lasagna Marketing Promo " + (tipoPromo == 1 ? " Valore " : " Percentuale ") + " - Applicata promo sul prodotto " + prodotto.getCodice() + " - " + prodotto.getDescrizione() + " importo " + prezzoPromo);
                                    aggiornaListViewMovimenti(true, reloadAll);
                                    WriteOnPresentationDisplay(movimentoPromo, pc, 0, 0);
                                    // The scale display is written only when scale codes are mode
                                    // 2 and its display is enabled; the quantity is truncated to
                                    // an int for it.
                                    if (pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()) {
                                        new WriteOnWaageDisplay(this, String.valueOf((int) qty), this.price, Precision.round(qty * this.price, 2, 4), prodotto.getDescrizioneScontrino(), pc, false).execute();
                                    }
                                    setBottomStatusbar();
                                    // movimentoPromo is null when the grouped row was not found in
                                    // the adapter.
                                    if (movimentoPromo != null) {
                                        manageDisplayNewRow(movimentoPromo);
                                    }
                                } else {
                                    showErrorDialogAndBarcodeFocus();
                                }
                            } else {
                                // Without a product the promo becomes a discount on the total.
                                // Type 1 is a euro amount, type 2 is VALORE per cent, type 3 is
                                // 100 %, and any other type does nothing.
                                switch (tipoPromo) {
                                    case 1:
                                        try {
                                            double scontoValore = Precision.round(lasagnaMarketingDialog.getjCoupon().getJSONObject("PROMOZIONE").getJSONObject("TIPOLOGIA").getDouble("VALORE"), 2, 4);
                                            MainLogger.getInstance(this).writeLog(cassiere, "Lasagna Marketing Promo Valore : applico sconto " + scontoValore + " \u20ac");
                                            aggiungiScontoSulTotale(scontoValore, importo_reso, false);
                                        } catch (Exception e) {
                                            catchExceptionAndShow("Lasagna Marketing Promo Valore", e);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        try {
                                            // A percentage promo is refused when the unbilled
                                            // table total plus the refund total is zero, as with
                                            // the percent key.
                                            if (dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO) + importo_reso == 0) {
                                                MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.totaleVenditaEqualZero, view -> barcodeRequestFocus());
                                            } else {
                                                double scontoPercentuale = Precision.round(tipoPromo == 2 ? lasagnaMarketingDialog.getjCoupon().getJSONObject("PROMOZIONE").getJSONObject("TIPOLOGIA").getDouble("VALORE") : 100.0, 2, 4);
                                                MainLogger.getInstance(this).writeLog(cassiere, "Lasagna Marketing Promo % : applico sconto " + scontoPercentuale + " %");
                                                aggiungiScontoSulTotale(scontoPercentuale, importo_reso, true);
                                            }
                                        } catch (Exception e) {
                                            catchExceptionAndShow("Lasagna Marketing Promo %", e);
                                        }
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            catchExceptionAndShow("Lasagna Marketing", e);
                        }
                    });
                    lasagnaMarketingDialog.show();
                }
                break;
            //aggiungi mancia
            case MANCE:
                // A tip is offered only when the total is above zero; otherwise the key does
                // nothing and shows no message.
                if (getTotaleBanco() > 0) {
                    ArrayList<Mancia> mance = dbHandler.getMance();
                    if (mance.isEmpty()) {
                        MessageController.generateMessage(this, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.manceNotFound), view -> barcodeRequestFocus());
                    } else {
                        if (mance.size() > 1) {
                            // The chooser gets the total without tips and the tips already
                            // present. Example: total 55.00 and 50.00 without tips gives 5.00
                            // already added.
                            ManceDialog manceDialog = new ManceDialog(this, mance, getTotaleBancoMenoMance(), Utils.substract(getTotaleBanco(), getTotaleBancoMenoMance()));
                            manceDialog.setOnDismissListener(i -> {
                                if (manceDialog.getSelect() != null) {
                                    if (addMancia(0, manceDialog.getSelect(), null) > 0) {
                                        aggiornaListViewMovimenti(true, true);
                                    }
                                }
                            });
                            manceDialog.show();
                        } else {
                            // A single custom tip takes its amount from the calculator. Only a
                            // positive value is stored into that tip object before it is added.
                            if (mance.get(0).getType().equals(Mancia.TypeInserimento.PERSONALIZZATO)) {
                                CalculatorDialog calculatorDialog = new CalculatorDialog(this, 0, CalculatorDialog.TypeCalculator.MANCIA);
                                calculatorDialog.setOnDismissListener(i -> {
                                    if (calculatorDialog.getPreviousValue() > 0.0) {
                                        if (calculatorDialog.getPreviousValue() > 0.0) {
                                            mance.get(0).setValore(calculatorDialog.getPreviousValue());
                                            if (addMancia(0, mance.get(0), null) > 0) {
                                                aggiornaListViewMovimenti(true, true);
                                            }
                                        }
                                    }
                                });
                                calculatorDialog.show();
                            } else {
                                // A single fixed tip is added straight away without any dialog.
                                if (addMancia(0, mance.get(0), null) > 0) {
                                    aggiornaListViewMovimenti(true, true);
                                }
                            }
                        }
                    }
                }
                break;
            case ANNULLA_CONTI:
                // This check covers the whole table and room, not only the current conto, since
                // every open conto is cancelled.
                boolean isTrasmit = dbHandler.checkMovimentiRistoIsTrasmit(thisTavolo.getId(), thisSala.getId());
                boolean goToComanda = cassiere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
                ConfirmDialog annullaContiDialog = new ConfirmDialog(this);
                annullaContiDialog.setTitle(R.string.cancelConti);
                annullaContiDialog.setSubtitle(R.string.deleteAllContiOpen);
                // When rows were already sent, launchAnnullaConti receives true from this button
                // only if the operator's setting is SEMPRE. Rows not yet sent always get false.
                annullaContiDialog.setPositiveButton(R.string.yesDelete, view -> {
                    MainLogger.getInstance(this).writeLog(cassiere, "AVVIATA PROCEDURA RIMOZIONE PRODOTTI SU TUTTI I CONTI");
                    if (isTrasmit) {
                        switch (cassiere.getOpAnnullaComanda()) {
                            case MAI:
                            case A_RICHIESTA:
                                launchAnnullaConti(false);
                                break;
                            case SEMPRE:
                                launchAnnullaConti(true);
                                break;
                        }
                    } else {
                        launchAnnullaConti(false);
                    }
                });
                // The extra button appears only when rows were sent and the operator's setting is
                // A_RICHIESTA. Cancel then moves to a third button.
                if (isTrasmit && goToComanda) {
                    annullaContiDialog.setNegativeButton(R.string.yesDeletePrint, view -> {
                        MainLogger.getInstance(this).writeLog(cassiere, "AVVIATA PROCEDURA RIMOZIONE PRODOTTI SU TUTTI I CONTI");
                        launchAnnullaConti(true);
                    }, R.drawable.accent_button_selector);
                    annullaContiDialog.setCancelButton(R.string.cancel, view -> barcodeRequestFocus());
                } else {
                    annullaContiDialog.setNegativeButton(R.string.cancel, view -> barcodeRequestFocus());
                }
                annullaContiDialog.show();
                break;
            case CONTI:
                // With a card inserted, changing conto needs a confirmation, with its own text for
                // gift cards. The negative button has no listener, so focus is not requested.
                if (cardBasicInserted != null) {
                    //Return dialog type of card warning
                    int warnStrResult = cardBasicInserted instanceof GiftCard ? R.string.warningChangeContoWithGiftCard : R.string.warningChangeContoWithPrepagata;
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setTitle(R.string.warning);
                    confirmDialog.setSubtitle(warnStrResult);
                    confirmDialog.setPositiveButton(R.string.confirm, view -> selectContoDialog());
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                } else {
                    selectContoDialog();
                }
                break;
            case SCONTI:
                PulsantiScontiDialog pulsantiScontiDialog = new PulsantiScontiDialog(this);
                pulsantiScontiDialog.setOnDismissListener(dialogInterface -> {
                    PulsantiSconti pulsantiSconti = pulsantiScontiDialog.getSelectdPulsanteSconto();
                    if (pulsantiSconti != null) {
                        // Type 0 discounts a single row, type 1 the total; any other type does
                        // nothing.
                        switch (pulsantiSconti.getTipo()) {
                            //sconto sulla riga
                            case 0:
                                try {
                                    if (!rowCustomAdapter.isEmpty()) {
                                        MovimentoRisto movSelezionato = rowCustomAdapter.getMovimentoSelect();
                                        // With no row selected the discount goes to the last row.
                                        if (movSelezionato == null) {
                                            movSelezionato = rowCustomAdapter.getLast();
                                        }
                                        // Rows with a negative total, such as discounts or
                                        // refunds, cannot be discounted again.
                                        if (movSelezionato.getTotale() < 0.0) {
                                            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ma_str34, view -> barcodeRequestFocus());
                                        } else {
                                            double percentuale_sconto = Precision.round(pulsantiSconti.getSconto(), 2, 4);
                                            // Over 100 % is refused, and a zero price is refused
                                            // with its own message.
                                            if (percentuale_sconto > 100 || movSelezionato.getPrezzo() == 0) {
                                                MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, (movSelezionato.getPrezzo() == 0 ? R.string.cantUseScontoVendt0 : R.string.ma_str2), view -> barcodeRequestFocus());
                                            } else {

                                                // Example: price 10.00 at 15 % gives 8.50, and qty 2
                                                // gives total 17.00. The price is rounded to the
                                                // configured decimals, the total to two.
                                                double prezzoScontato = movSelezionato.getPrezzo() - movSelezionato.getPrezzo() * percentuale_sconto / 100;
                                                movSelezionato.setPrezzoScontato(Precision.round(prezzoScontato, getDecimali(), 4));
                                                movSelezionato.setTotale(Precision.round(movSelezionato.getQty() * movSelezionato.getPrezzoScontato(), 2, 4));
                                                movSelezionato.setSconto(percentuale_sconto);
                                                //update value
                                                if (dbHandler.updateMovimentoRistoById(movSelezionato)) {
                                                    //applica lo sconto anche al menu
                                                    if (movSelezionato.getTipo().equalsIgnoreCase("ME"))
                                                        dbHandler.addScontoMenu(movSelezionato);
                                                    // The row keeps its id, so a full reload is not
                                                    // requested.
                                                    aggiornaListViewMovimenti(true, false);
                                                    manageDisplayNewRow(movSelezionato);
                                                } else {
                                                    resetDigits();
                                                    showErrorDialogAndBarcodeFocus();
                                                }
                                            }
                                        }
                                    } else {
                                        showDialogWrongFunction();
                                    }
                                } catch (Exception e) {
                                    catchExceptionAndShow("DISCOUNT FUNCTION", e);
                                }
                                break;
                            //sconto sul totale
                            case 1:
                                try {
                                    double percentualeScontoGenerale = Precision.round(pulsantiSconti.getSconto(), 2, 4);
                                    aggiungiScontoSulTotale(percentualeScontoGenerale, importo_reso, pulsantiSconti.getDescrizione(), true);
                                } catch (Exception e) {
                                    catchExceptionAndShow("SCONTO % TOTALE ", e);
                                }
                                break;
                        }
                    } else {
                        barcodeRequestFocus();
                    }
                });
                pulsantiScontiDialog.show();
                break;
            case RILEVAZIONI:
                MainLogger.getInstance(this).writeLog(cassiere, "Avviato Today Rilevazione Presenze ...");
                TodayRilevatoreDialog todayRilevatoreDialog = new TodayRilevatoreDialog(this);
                todayRilevatoreDialog.setOnDismissListener(dialogInterface -> {
                    MainLogger.getInstance(this).writeLog(cassiere, "Chiusura Today Rilevazione Presenze.");
                    barcodeRequestFocus();
                });
                todayRilevatoreDialog.show();
                break;
            case SCARTO:
                if (rowCustomAdapter.isEmpty()) {
                    MessageController.generateMessage(this, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.scarto1), view -> barcodeRequestFocus());
                } else {
                    ArrayList<ScartoCausale> causali = dbHandler.getCausaliScarto();
                    // A null list shows a generic error. Exactly one reason asks only for
                    // confirmation; any other count, including zero, opens the chooser.
                    if (causali != null) {
                        if (causali.size() == 1) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(this);
                            confirmDialog.setTitle(R.string.warning);
                            confirmDialog.setSubtitle(R.string.scarto2);
                            confirmDialog.setPositiveButton(R.string.scarto3, view -> generaScarto(causali.get(0)));
                            confirmDialog.setNegativeButton(R.string.cancel, null);
                            confirmDialog.show();
                        } else {
                            CausaliScartoDialog dialog = new CausaliScartoDialog(this);
                            dialog.setOnDismissListener(interfaces -> {
                                if (dialog.getScartoCausale() != null) {
                                    generaScarto(dialog.getScartoCausale());
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.generic_error, view -> barcodeRequestFocus());
                    }
                }
                break;
            case IMPORT_DOC_COMMERCIALE:
                ElencoDocumentiCommercialiDialog elencoDocumentiCommercialiDialog = new ElencoDocumentiCommercialiDialog(this, cassiere);
                elencoDocumentiCommercialiDialog.setOnDismissListener(dialog -> {
                    if (elencoDocumentiCommercialiDialog.getVenban() != null) {
                        // The id written back with setId is what a child row reads through
                        // parent.getId(), so children are linked to the new movement of their
                        // parent, not to the source document row. A child gets its parent's new id
                        // only if the parent was inserted before it; a root row gets parent id 0.
                        TreeNode<VenbanRow> root = dbHandler.getVenbanRowsBy(elencoDocumentiCommercialiDialog.getVenban().getId());
                        if (root != null) {
                            root.doOperationTree((venbanRow, parent) -> {
                                //insert movimento to risto
                                venbanRow.setId(
                                        dbHandler.newMovimentoRisto(
                                                createMovimento(
                                                        venbanRow.getIdProdotto(),
                                                        venbanRow.getIdIva(),
                                                        0,
                                                        parent != null ? parent.getId() : 0,
                                                        0,
                                                        venbanRow.getTipoVenToRisto(this),
                                                        venbanRow.getDescrizioneProdotto(),
                                                        venbanRow.getDescrizioneProdottoEcr(),
                                                        venbanRow.getFrazioneMix(),
                                                        venbanRow.getBarcode(),
                                                        venbanRow.getSconto(),
                                                        venbanRow.getQty(),
                                                        venbanRow.getPrezzo(),
                                                        venbanRow.getPrezzoScontato(),
                                                        venbanRow.getTotale(),
                                                        nTurno,
                                                        getTaraByTaraObj(),
                                                        venbanRow.getIdSezioneMenu(),
                                                        venbanRow.isExtraMenu()
                                                )
                                        )
                                );
                            });
                            // The list position is reset before refreshing, so the view is not
                            // left at the old scroll point.
                            rowCustomAdapter.resetListViewPosition();
                            aggiornaListViewMovimenti(true);
                        }
                    } else {
                        barcodeRequestFocus();
                    }
                });
                elencoDocumentiCommercialiDialog.show();
                break;
            // The amount typed is taken off the selected row's total and stored as a percentage
            // discount on the unit price. Example: price 10.00, qty 3, total 30.00, deduct 6.00
            // gives 24.00, unit 8.00, discount 20.00 %, new total 24.00.
            case IMPORTO_A_DETRA: //importo a detrazione
                if (!rowCustomAdapter.isEmpty()) {
                    try {
                        if (getDigits().isEmpty() || getDigits().contains("X"))
                            showDialogWrongFunction();
                        else {
                            valore = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 2, 4);
                            MovimentoRisto movSelezionato = rowCustomAdapter.getMovimentoSelect();
                            if (movSelezionato == null) {
                                movSelezionato = rowCustomAdapter.getLast();
                            }
                            if (movSelezionato != null) {
                                // Only sale rows accept a deduction; discount, service and other
                                // rows open the wrong-function dialog.
                                if (movSelezionato.isRowVendita()) {
                                    double prezzoScontato = Utils.substract(movSelezionato.getTotale(), valore);
                                    // A deduction larger than the row total is rejected; one equal
                                    // to it leaves a row at zero.
                                    if (prezzoScontato < 0) {
                                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ma_str58, view -> barcodeRequestFocus());
                                    } else {
                                        double prezzoScontatoNuovo = prezzoScontato / movSelezionato.getQty();
                                        // The percentage is rounded to two decimals before the
                                        // price is rebuilt from it, so the new total can differ by
                                        // a cent from total minus amount. Example: price 3.00, qty
                                        // 1, deduct 1.00 gives 33.33 %, 2.0001, stored as 2.00.
                                        double percentuale_sconto_spesa_detrarre = Precision.round(((movSelezionato.getPrezzo() - prezzoScontatoNuovo) / movSelezionato.getPrezzo()) * 100, 2, 4);
                                        double prezzoScontoFinale = movSelezionato.getPrezzo() - movSelezionato.getPrezzo() * percentuale_sconto_spesa_detrarre / 100;
                                        movSelezionato.setPrezzoScontato(Precision.round(prezzoScontoFinale, getDecimali(), 4));
                                        movSelezionato.setSconto(percentuale_sconto_spesa_detrarre);
                                        movSelezionato.setTotale(Precision.round(movSelezionato.getPrezzoScontato() * movSelezionato.getQty(), 2, 4));
                                        dbHandler.updateMovimentoRistoById(movSelezionato);
                                        WriteOnPresentationDisplay(movSelezionato, pc, 0, 0);
                                        aggiornaListViewMovimenti(true);
                                    }
                                } else {
                                    showDialogWrongFunction();
                                }
                            } else {
                                showDialogWrongFunction();
                            }
                        }
                    } catch (Exception e) {
                        catchExceptionAndShow("IMPORTO A DETRAZIONE", e);
                    }
                } else {
                    MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.addProdutBefore, view -> barcodeRequestFocus());
                }

                break;
            case ARROTONDAMENTO:
                //totale del conto e totale arrotondato
                double totaleVendita = dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO);
                double totaleRiga = Utils.applyRounding(totaleVendita, cassiere.getMetodoArrotondamento());
                if (totaleRiga != totaleVendita) {
                    if (cassiere.getMetodoArrotondamento() == 2 || cassiere.getMetodoArrotondamento() == 1 || cassiere.getMetodoArrotondamento() == 4) {
                        if (totaleVendita > totaleRiga) {
                            double subtract = Utils.substract(totaleVendita, totaleRiga);
                            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Arrotondamento scontrino di euro " + subtract);
                            // The rounding row uses product id -1 and takes its VAT id from the
                            // last movement of this conto.
                            int lastIdIva = dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0);
                            MovimentoRisto movimentoRisto = createMovimento(-1, lastIdIva, 1, 0, 0, "SC", getString(R.string.arrotondamento), getString(R.string.arrotondamento), "", 0.0, 1, -subtract, -subtract, nTurno, 0, 0, false);
                            long newRow = dbHandler.newMovimentoRisto(movimentoRisto);
                            if (newRow != -1) {
                                resetDigits();
                                aggiornaListViewMovimenti(true, true);
                                manageDisplaySconto(movimentoRisto, 0);
                            } else {
                                showErrorDialogAndBarcodeFocus();
                            }
                        }
                    }
                    if (cassiere.getMetodoArrotondamento() == 3 || cassiere.getMetodoArrotondamento() == 5) {
                        if (totaleVendita < totaleRiga) {
                            double abs = Math.abs(Utils.substract(totaleRiga, totaleVendita));
                            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Arrotondamento scontrino di euro " + abs);
                            int lastIdIva = dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0);
                            MovimentoRisto movimentoRisto = createMovimento(-1, lastIdIva, 1, 0, 0, "MG", getString(R.string.arrotondamento), getString(R.string.arrotondamento), "", 0.0, 1, abs, abs, nTurno, 0, 0, false);
                            long newRow = dbHandler.newMovimentoRisto(movimentoRisto);
                            if (newRow != -1) {
                                resetDigits();
                                WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
                                aggiornaListViewMovimenti(true, true);
                                manageDisplaySconto(movimentoRisto, 0);
                            } else {
                                showErrorDialogAndBarcodeFocus();
                            }
                        }
                    }
                }
                break;
            case CONTENITORI:
                ContenitoriDialog contenitoriDialog = new ContenitoriDialog(this);
                contenitoriDialog.setOnDismissListener(dialog -> {
                    // The chosen containers are kept in contenitoriWork and each is inserted as
                    // its own row.
                    if (contenitoriDialog.getInVendita() != null && !contenitoriDialog.getInVendita().isEmpty()) {
                        contenitoriWork = contenitoriDialog.getInVendita();
                        if (contenitoriWork != null) {
                            for (Contenitore contenitore : contenitoriWork) {
                                insertContenitore(contenitore);
                            }
                        }
                    }
                });
                contenitoriDialog.show();
                break;
            case IMPORT_SELFORDER:
                MobiOrdineBarcodeDialog selfOrderBarcodeDialog = new MobiOrdineBarcodeDialog(this, TipoOrdineCloud.MENU_DIGITALE);
                selfOrderBarcodeDialog.setOnDismissListener(dialogInterface -> {
                    if (selfOrderBarcodeDialog.getRead() != null) {
                        // A scanned code starts the import worker. Otherwise the orders list opens
                        // only when the dialog asked for it.
                        new MobiBarcodeOrderWorker(this, selfOrderBarcodeDialog.getRead(), completeKiosk, TipoOrdineCloud.MENU_DIGITALE).execute();
                    } else if (selfOrderBarcodeDialog.isOpenOrdiniDialog()) {
                        OrdiniDialog ordiniDialog = new OrdiniDialog(this, cassiere, cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale(), pc);
                        ordiniDialog.setOnDismissListener(dialogInterface1 -> {
                            // An order is moved into the sale only when one was picked and a
                            // fiscal receipt was requested.
                            if (ordiniDialog.getSelectedOrdineMenuDigitale() != null && ordiniDialog.isEmettiScontrinoFiscale()) {
                                TrasferisciOrdineInVendita(ordiniDialog.getSelectedOrdineMenuDigitale());
                            }
                            barcodeRequestFocus();
                        });
                        ordiniDialog.show();
                    }
                });
                selfOrderBarcodeDialog.show();
                break;
            case IMPORT_KIOSK:
                MobiOrdineBarcodeDialog mobiOrdineBarcodeDialog = new MobiOrdineBarcodeDialog(this, TipoOrdineCloud.KIOSK);
                mobiOrdineBarcodeDialog.setOnDismissListener(dialogInterface -> {
                    if (mobiOrdineBarcodeDialog.getRead() != null) {
                        new MobiBarcodeOrderWorker(this, mobiOrdineBarcodeDialog.getRead(), completeKiosk, TipoOrdineCloud.KIOSK).execute();
                    }
                });
                mobiOrdineBarcodeDialog.show();
                break;
            case OP_CASSA:
                // With drawer features configured, the drawer inventory dialog is kept in
                // dialogDrawer. Otherwise the plain cash operations dialog is used.
                if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration().haveDrawerFeatures()) {
                    dialogDrawer = DrawerInventoryDialog.instance(cassiere, ValigiaType.NESSUNA);
                    dialogDrawer.show(getSupportFragmentManager());
                } else {
                    OperazioniCassaDialog operazioniCassaDialog = new OperazioniCassaDialog(getOpMovCassa(), cassiere);
                    operazioniCassaDialog.show();
                }
                break;
            case PAGA_PRELIEVO:
                // Payments and withdrawals are blocked while a refund is active.
                if (!reso.isActive()) {
                    OperazioniCassaDialog opCassaDialog = new OperazioniCassaDialog(getOpPagaPrelievo(), cassiere);
                    opCassaDialog.show();
                } else {
                    showDialogWrongFunction();
                }
                break;
            case ALIQUOTA_ASPORTO:
                //nessun movimento presente
                if (rowCustomAdapter.isEmpty()) {
                    MessageController.generateMessage(this, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.insertOneProduct), view -> barcodeRequestFocus());
                } else {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setTitle(R.string.aliquotaAsporto);
                    confirmDialog.setSubtitle(R.string.confirmAliquotaAsporto);
                    confirmDialog.setPositiveButton(R.string.yesUpdate, view -> {
                        //reload rows on message click
                        View.OnClickListener onClickListener = v -> reloadRows();
                        //update iva from asporto to rows
                        if (dbHandler.updateIvaAsportoMovimenti(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), pc)) {
                            MessageController.generateMessage(this, DialogType.SUCCESS, R.string.updatedMov, onClickListener);
                            //log
                            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Aggiornata IVA asporto");
                        } else {
                            MessageController.generateMessage(this, DialogType.ERROR, R.string.errorUpdateMov, onClickListener);
                            //log
                            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Errore durante l'aggiornamento dell'iva");
                        }
                    });
                    confirmDialog.setNegativeButton(R.string.cancel, null);
                    confirmDialog.show();
                }
                break;
            case AVANZA_TURNO:
                //first check all movimenti risto to transfer to printer is ok
                if (dbHandler.checkMovimentiRistoToTrasmit(thisTavolo)) {
                    MessageController.generateMessage(this, DialogType.WARNING, "Sono presenti movimenti non ancora stampati ai centri di produzione. Effettuare la stampa della comanda e riprovare.", view -> barcodeRequestFocus());
                } else {
                    //advance the turn unless the last one is already reached
                    if (dbHandler.getTurniByTavoloAndSala(thisTavolo).size() > 1) {
                        int maxTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
                        int currentTurno = dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(thisTavolo);
                        if (currentTurno == maxTurno) {
                            MessageController.generateMessage(this, true, DialogType.SUCCESS, R.string.completeAvanzaTurni, view -> barcodeRequestFocus());
                        } else {
                            updateActionItemAvanzaTurno(true);
                        }
                    } else {
                        MessageController.generateMessage(this, DialogType.INFO, R.string.noTurniPresenti, view -> barcodeRequestFocus());
                    }
                }
                break;
            case SPOSTA_CONTO_TAVOLO:
                if (!rowCustomAdapter.isEmpty()) {
                    // Choosing a destination opens a new instance of this activity for that table,
                    // carrying the cashier and the cassaSpenta flag.
                    SpostaContoTavoloDialog transferOnTavoloDialog = new SpostaContoTavoloDialog(this, thisTavolo.getnConto(), cassiere);
                    transferOnTavoloDialog.setOnDismissListener(v -> {
                        if (transferOnTavoloDialog.getTavoloDestinazione() != null) {
                            Intent intent = new Intent(this, TavoloActivity.class);
                            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                            intent.putExtra("SRZ_OBJ_TAVOLO", transferOnTavoloDialog.getTavoloDestinazione());
                            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                            ActivityController.goTo(this, intent);
                        }
                        barcodeRequestFocus();
                    });
                    transferOnTavoloDialog.show();
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.noMovimentTotrasnferOnTable, view -> barcodeRequestFocus());
                }
                break;
            case STAMPA_TURNO:
                TurniDialog turniDialog = new TurniDialog(this, thisTavolo, thisSala, pc, pv, thisTavolo.getnConto(), cassiere);
                turniDialog.setOnDismissListener(dialog -> barcodeRequestFocus());
                turniDialog.show();
                break;
            case SERVIZIO_PERC:
                if (!rowCustomAdapter.isEmpty()) {
                    // The service charge can be added only once per table, across all filters.
                    if (!dbHandler.containsServizio(thisTavolo, FilterMovTavolo.ALL)) {
                        double impSenzaServizio = getTotaleBanco();
                        // A zero total or a room percentage of zero opens the wrong-function
                        // dialog.
                        if (impSenzaServizio > 0 && thisSala.getServizioPerc() > 0) {
                            //Servizio percentuale
                            double servizio = Precision.round(impSenzaServizio * thisSala.getServizioPerc() / 100, 2, 4);
                            MovimentoRisto movimentoRisto = createMovimento(0, pc.getIdIvaServizio(), 0, 0, 0, "SRV", getString(R.string.servizio), getString(R.string.servizio), "", 0, 1, servizio, servizio, nTurno, 0, 0, false);
                            long newRow = dbHandler.newMovimentoRisto(movimentoRisto);
                            if (newRow != -1) {
                                resetDigits();
                                aggiornaListViewMovimenti(true, true);
                                WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
                                manageDisplayNewRow(movimentoRisto);
                            } else {
                                showErrorDialogAndBarcodeFocus();
                            }
                        } else {
                            showDialogWrongFunction();
                        }
                    } else {
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.servizioPresente, view -> barcodeRequestFocus());
                    }
                } else {
                    MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.noMoviment, view -> barcodeRequestFocus());
                }
                break;
            default:
                break;
        }
    }
}
