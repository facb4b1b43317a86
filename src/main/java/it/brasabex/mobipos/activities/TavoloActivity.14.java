package it.brasabex.mobipos.activities;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.dialogs.ChangeFasciaAsportoDialog;
import it.brasabex.mobipos.dialogs.StatusCasseDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.AsportoOrdinabileType;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.FasceAsporto;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyVarianteDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.MenuEsplosioneComposizione;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.workers.risto.SincronizzaAsportiWorker;
import java.util.HashMap;

/**
 * Activity showing and editing the rows of one table or take-away order. Each row it creates
 * carries the current nTurno.
 */
public class TavoloActivity extends BancoAbstractActivity {

    private Tavolo thisTavolo;
    private RowRistoCustomAdapter rowCustomAdapter;
    private int nTurno;

    enum OperationType {
        GOTOGESTIONESALE,
        NOTHING,
        LOGOUT,
        SUBTOTALE,
        CONTANTI,
        DIVCONTO,
        CARTE,
        BANCO,
        ASPORTO;

        /**
         * Only SUBTOTAL, DIVCONTO and CARTE have their own mapping. Every other close operation,
         * including any added later, becomes CONTANTI unless a case is added here.
         */
        static OperationType getByCloseOperation(CloseOperation closeOperation) {
            switch (closeOperation) {
                case SUBTOTAL:
                    return SUBTOTALE;
                case DIVCONTO:
                    return DIVCONTO;
                case CARTE:
                    return CARTE;
                default:
                    return CONTANTI;
            }
        }
    }

    @Override
    protected void TrasferisciOrdineInVendita(OrdineDeliverect ordine) {
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA DELL'ORDINE DELIVERECT " + ordine.getChannelOrderDisplayId());

        cloudOrdini = new CloudOrdini(ordine.getId(),
                TipoOrdineCloud.DELIVERECT,
                thisTavolo.getId(),
                thisTavolo.getnConto(), 0,
                ordine.getOrderType() != 2 ?
                        ordine.getPickupTime() : ordine.getDeliveryTime(), //tipo ordine 2: orario di consegna, altrimenti orario di ritiro
                ordine.getCustomerDeliverect().getName(),
                ordine.getNote(),
                ordine.getPaymentDeliverect().getPaymentType(),
                ordine.getId(),
                1,
                ordine.isAlreadyPaid() ? 1 : 0,
                ordine.getOrderType());
        // The cloud-order record is saved before any row is written and before the receipt check
        // below.
        dbHandler.updateOrdiniCloud(cloudOrdini);

        checkScontrinoEnabled();

        RiferimentoComanda riferimento = new RiferimentoComanda("",
                SorgenteTipo.DELIVERY_OTHER,
                ServizioTipo.MANGIAQUI,
                cloudOrdini.getNominativoOrdine());
        // The table keeps the reference returned by the database, not the one built above.
        thisTavolo.setRiferimentoComanda(dbHandler.updateRiferimentoTavolo(riferimento,
                thisTavolo.getId(),
                thisTavolo.getIdSala(),
                thisTavolo.getnConto()));

        // Holds the last top-level row written, either a "P" or an "ME" row. Section rows and
        // explosion rows attach to it, and it is what the presentation display shows at the end.
        // It stays null when no top-level row is created, and then the display is not updated.
        MovimentoRisto rigaAdd = null;
        for (OrdineBodyDeliverect prodotto : ordine.getProdotti()) {
            // Items of product type 3 are skipped entirely: no row is written and nothing is
            // logged.
            if (prodotto.getProductType() != 3) {
                long idFiscale = prodotto.getIdProdotto();
                // The product is looked up with the order's id and the order price list. When it
                // is not found, the item is only logged (see the else branch) and the loop goes
                // on.
                Prodotto p = dbHandler.getProductById(idFiscale,
                        getContryID(),
                        pv.getidListinoDeliverect());

                if (p != null) {
                    // Non-menu products, and menus whose type is neither 0 nor 1, take the plain
                    // path. Menu types 0 and 1 are written as an "ME" row.
                    if (!p.isMenu() || p.getMenu().getTipoMenu() != 1 && p.getMenu().getTipoMenu() != 0) {
                        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA DEL PRODOTTO " + idFiscale + " - " + prodotto.getDescrizioneProdotto());
                        // A section item becomes an "MR" child of rigaAdd, so it requires an
                        // earlier top-level item in the same order. Its parent is whichever
                        // top-level item came last before it.
                        if (prodotto.getIdSezione() > 0) {
                            //Prodotto di una sezione: collegato all'ultima riga inserita
                            MovimentoRisto rigaSezione = createMovimento(idFiscale,
                                    p.getIdIva(),
                                    pv.getidListinoDeliverect(),
                                    ordine.isPrintedComanda(),
                                    rigaAdd.getId(), 0, "MR",
                                    prodotto.getDescrizioneProdotto(),
                                    prodotto.getDescrizioneProdotto(),
                                    "",
                                    0.0,
                                    prodotto.getQty(),
                                    prodotto.getPrice(),
                                    prodotto.getPrice(),
                                    prodotto.getQty() * prodotto.getPrice(),
                                    nTurno, 0.0,
                                    prodotto.getIdSezione(),
                                    false);
                            // Variants are written only when the parent insert did not return -1.
                            // Each variant takes the parent's VAT id and links to the parent's id.
                            if (dbHandler.newMovimentoRisto(rigaSezione) != -1) {
                                if (!prodotto.getVarianti().isEmpty()) {
                                    for (OrdineBodyVarianteDeliverect variante : prodotto.getVarianti()) {
                                        // In this path the variant quantity is the product's
                                        // quantity. Example: product qty 2 with a variant at 0.50
                                        // gives a variant total of 2 × 0.50 = 1.00.
                                        MovimentoRisto rigaVar = createMovimento(variante.getIdVariante(),
                                                rigaSezione.getIdIva(),
                                                pv.getidListinoDeliverect(),
                                                ordine.isPrintedComanda(),
                                                rigaSezione.getId(),
                                                0,
                                                "V",
                                                variante.getDescrizioneMov(),
                                                variante.getDescrizioneMov(),
                                                "",
                                                0.0,
                                                prodotto.getQty(),
                                                variante.getPrezzo(),
                                                variante.getPrezzo(),
                                                prodotto.getQty() * variante.getPrezzo(),
                                                nTurno,
                                                0.0,
                                                0, false);
                                        dbHandler.newMovimentoRisto(rigaVar);
                                    }
                                }
                            }
                        } else {
                            // A top-level product row with no parent (parent id 0). Its total is
                            // qty × price, so 3 × 4.00 = 12.00.
                            rigaAdd = createMovimento(idFiscale,
                                    p.getIdIva(),
                                    pv.getidListinoDeliverect(),
                                    ordine.isPrintedComanda(),
                                    0, 0, "P",
                                    prodotto.getDescrizioneProdotto(),
                                    prodotto.getDescrizioneProdotto(),
                                    "",
                                    0.0,
                                    prodotto.getQty(),
                                    prodotto.getPrice(),
                                    prodotto.getPrice(),
                                    prodotto.getQty() * prodotto.getPrice(),
                                    nTurno, 0.0,
                                    prodotto.getIdSezione(),
                                    false);
                            if (dbHandler.newMovimentoRisto(rigaAdd) != -1) {
                                if (!prodotto.getVarianti().isEmpty()) {
                                    for (OrdineBodyVarianteDeliverect variante : prodotto.getVarianti()) {
                                        MovimentoRisto rigaVar = createMovimento(variante.getIdVariante(),
                                                rigaAdd.getIdIva(),
                                                pv.getidListinoDeliverect(),
                                                ordine.isPrintedComanda(),
                                                rigaAdd.getId(),
                                                0,
                                                "V",
                                                variante.getDescrizioneMov(),
                                                variante.getDescrizioneMov(),
                                                "",
                                                0.0,
                                                prodotto.getQty(),
                                                variante.getPrezzo(),
                                                variante.getPrezzo(),
                                                prodotto.getQty() * variante.getPrezzo(),
                                                nTurno,
                                                0.0,
                                                0, false);
                                        dbHandler.newMovimentoRisto(rigaVar);
                                    }
                                }
                            }
                        }
                    } else {
                        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA DEL PRODOTTO " + idFiscale + " - " + prodotto.getDescrizioneProdotto());
                        // The section of the menu row comes from the product via
                        // getSezioneMenuEsplosione, not straight from the order item.
                        rigaAdd = createMovimento(idFiscale,
                                p.getIdIva(),
                                pv.getidListinoDeliverect(),
                                ordine.isPrintedComanda(),
                                0, 0, "ME",
                                prodotto.getDescrizioneProdotto(),
                                prodotto.getDescrizioneProdotto(),
                                "",
                                0.0,
                                prodotto.getQty(),
                                prodotto.getPrice(),
                                prodotto.getPrice(),
                                prodotto.getQty() * prodotto.getPrice(),
                                nTurno, 0.0,
                                p.getSezioneMenuEsplosione(prodotto.getIdSezione()), false);
                        if (dbHandler.newMovimentoRisto(rigaAdd) != -1) {
                            if (!prodotto.getVarianti().isEmpty()) {
                                for (OrdineBodyVarianteDeliverect variante : prodotto.getVarianti()) {
                                    // Unlike the plain path, menu variants use their own quantity.
                                    // Example: variant qty 3 at 0.20 gives 0.60, whatever the menu
                                    // quantity is.
                                    MovimentoRisto rigaVar = createMovimento(variante.getIdVariante(),
                                            rigaAdd.getIdIva(),
                                            pv.getidListinoDeliverect(),
                                            ordine.isPrintedComanda(),
                                            rigaAdd.getId(),
                                            0,
                                            "V",
                                            variante.getDescrizioneMov(),
                                            variante.getDescrizioneMov(),
                                            "",
                                            0.0,
                                            variante.getQty(),
                                            variante.getPrezzo(),
                                            variante.getPrezzo(),
                                            variante.getPrezzo() * variante.getQty(),
                                            nTurno, 0.0,
                                            0, false);
                                    dbHandler.newMovimentoRisto(rigaVar);
                                }
                            }
                        }

                        // Only menu type 0 is exploded into component rows, and only when the menu
                        // row got a valid id.
                        if (p.getMenu().getTipoMenu() == 0) {
                            if(rigaAdd.getId() != -1) {

                                //Gestisco l'esplosione del menù
                                MenuEsplosioneComposizione menuComp = (MenuEsplosioneComposizione) p.getMenu();
                                for (Prodotto prodottoEspoApp : menuComp.getMenuProdotti(this)) {
                                    if (prodottoEspoApp.getAbilitato()) {
                                        // One "MR" row is written per enabled component, priced
                                        // 0.0 so the menu total stays on the "ME" row. It uses the
                                        // menu's quantity.
                                        MovimentoRisto rigaEspoApp = createMovimento(idFiscale,
                                                p.getIdIva(),
                                                pv.getidListinoDeliverect(),
                                                ordine.isPrintedComanda(),
                                                rigaAdd.getId(), 0, "MR",
                                                prodotto.getDescrizioneProdotto(),
                                                prodotto.getDescrizioneProdotto(),
                                                "",
                                                0.0,
                                                prodotto.getQty(),
                                                0.0,
                                                0.0,
                                                0.0,
                                                nTurno,
                                                0.0, 0, false);
                                        dbHandler.newMovimentoRisto(rigaEspoApp);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA - PRODOTTO NON TROVATO " + idFiscale + " - " + prodotto.getDescrizioneProdotto());
                }
            }
        }

        // Each payment amount that is not zero becomes a service row of quantity 1. A zero amount
        // adds nothing. The discount uses type "SC" and the other charges use "P".
        if (ordine.getPaymentDeliverect().getDiscountTotal() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO DI EURO " + ordine.getPaymentDeliverect().getDiscountTotal());
            addRowServizioFromOrdine(getString(R.string.p_04), 1, ordine.getPaymentDeliverect().getDiscountTotal(), ordine.getPaymentDeliverect().getDiscountTotal(), "SC", ordine.isPrintedComanda());
        }

        if (ordine.getPaymentDeliverect().getServiceCharge() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SPESE DI SERVIZIO " + ordine.getPaymentDeliverect().getServiceCharge());
            addRowServizioFromOrdine(getString(R.string.serviceAmount), 1, ordine.getPaymentDeliverect().getServiceCharge(), ordine.getPaymentDeliverect().getServiceCharge(), "P", ordine.isPrintedComanda());
        }

        if (ordine.getPaymentDeliverect().getDeliveryCost() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SPESE DI CONSEGNA " + ordine.getPaymentDeliverect().getDeliveryCost());
            addRowServizioFromOrdine(getString(R.string.consegnaAmount), 1, ordine.getPaymentDeliverect().getDeliveryCost(), ordine.getPaymentDeliverect().getDeliveryCost(), "P", ordine.isPrintedComanda());
        }

        if (ordine.getPaymentDeliverect().getTip() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA MANCIA " + ordine.getPaymentDeliverect().getTip());
            addRowServizioFromOrdine(getString(R.string.mancia), 1, ordine.getPaymentDeliverect().getTip(), ordine.getPaymentDeliverect().getTip(), "P", ordine.isPrintedComanda());
        }

        if (ordine.getPaymentDeliverect().getDriverTip() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA MANCIA AUTISTA " + ordine.getPaymentDeliverect().getDriverTip());
            addRowServizioFromOrdine(getString(R.string.manciaRider), 1, ordine.getPaymentDeliverect().getDriverTip(), ordine.getPaymentDeliverect().getDriverTip(), "P", ordine.isPrintedComanda());
        }

        if (ordine.getPaymentDeliverect().getBagFee() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SPESE DI TRASPORTO " + ordine.getPaymentDeliverect().getBagFee());
            addRowServizioFromOrdine(getString(R.string.transportAmount), 1, ordine.getPaymentDeliverect().getBagFee(), ordine.getPaymentDeliverect().getBagFee(), "P", ordine.isPrintedComanda());
        }

        if (ordine.getPaymentDeliverect().getTaxTotal() != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA IMPOSTE " + ordine.getPaymentDeliverect().getTaxTotal());
            addRowServizioFromOrdine(getString(R.string.imposte).toUpperCase(), 1, ordine.getPaymentDeliverect().getTaxTotal(), ordine.getPaymentDeliverect().getTaxTotal(), "P", ordine.isPrintedComanda());
        }

        // Shows the last top-level row, not the last charge row added above.
        if (rigaAdd != null) {
            WriteOnPresentationDisplay(rigaAdd, pc, 0d, 0d);
        }
        // Reloads the rows from the database and scrolls to the last one.
        aggiornaListViewMovimenti(true, true);
        setBottomStatusbar();
    }

    @Override
    public void reloadRows() {
        // Rebuilds the rows from the database. It resets the entry to quantity 1 and price 0 and
        // scrolls to the last item.
        rowCustomAdapter.resetMovimentiRisto(dbHandler.getMovimentBy(thisTavolo), dbHandler.haveTurni(thisTavolo));
        resetDigits();
        qty = 1;
        price = 0.00;
        updateTotalImport();
        listview.scrollToPosition(rowCustomAdapter.getItemCount() - 1);
        barcodeRequestFocus();
    }

    /**
     * Same refresh without moving the list to the last row.
     */
    private void aggiornaListViewMovimenti(boolean refreshRow) {
        aggiornaListViewMovimenti(refreshRow, false);
    }

    /**
     * refreshRow reloads the rows and the presentation display, and refreshLast moves to the last
     * row. Both flags may be false, yet the entry is always reset to quantity 1 and price 0.
     */
    private void aggiornaListViewMovimenti(boolean refreshRow, boolean refreshLast) {
        if (refreshRow) {
            rowCustomAdapter.resetMovimentiRisto(dbHandler.getMovimentBy(thisTavolo), dbHandler.haveTurni(thisTavolo));
            WriteOnPresentationDisplay(pc, 0d, 0d);
        }

        if (refreshLast) {
            rowCustomAdapter.listViewPostionToLast();
            listview.scrollToPosition(rowCustomAdapter.getListViewPosition());
        }

        resetDigits();
        qty = 1;
        price = 0.00;
        updateTotalImport();
        barcodeRequestFocus();
    }

    private void checkProdottoAsporto(final OperationType operationType) {
        checkProdottoAsporto(operationType, true);
    }

    /**
     * The quota check runs only for an Asporto when the point of sale caps production products and
     * this order still has production products to print. In every other case it goes straight on
     * to the operation. checkPrintQueue picks checkPrintComanda when true and printComandaHandler
     * when false.
     */
    private void checkProdottoAsporto(final OperationType operationType, final boolean checkPrintQueue) {
        if ((thisTavolo instanceof Asporto)
                && pc.getTipoMaxAsportoOrdinabile().equals(AsportoOrdinabileType.PRODOTTI_PRODUZIONE)
                && dbHandler.haveProductProductionToPrintBy(thisTavolo.getId())) {

            final FasceAsporto fasciaAsporto = dbHandler.getFasciaAsportoBy((Asporto) thisTavolo);
            // With no time slot, or a slot quantity of 0 or less, there is no cap to check.
            if (fasciaAsporto != null && fasciaAsporto.getQty() > 0) {
                // The worker syncs first, so the counts below are read only after syncing
                // completes.
                SincronizzaAsportiWorker worker = new SincronizzaAsportiWorker(this, new IClickCondSaleHandler() {
                    @Override
                    public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
                        // Any non-empty status text counts as a sync error. The counts are then
                        // not checked and the operation does not continue.
                        if (!SaleController.concactStatusComSale(TavoloActivity.this, status).isEmpty()) {
                            checkErrorSale(status);
                        } else {
                            int qtyProdottiInAttesaInvio = dbHandler.getQtaProductProductionBy(thisTavolo.getId(), thisTavolo.getIdSala());
                            int qtyInviate = dbHandler.getQtaProdottoProduzioneBy(fasciaAsporto, ((Asporto) thisTavolo).getDataConsegna(), thisTavolo.getId());
                            // Already-sent plus pending must not exceed the slot quantity.
                            // Example: a limit of 20 with 15 sent and 8 pending gives 23 > 20, so
                            // a warning is shown. Exactly 20 passes with no warning.
                            if (qtyInviate + qtyProdottiInAttesaInvio > fasciaAsporto.getQty()) {
                                ConfirmDialog messageDialog = new ConfirmDialog(TavoloActivity.this, getString(R.string.warning), getString(R.string.maxAsportoProductCloseOp, fasciaAsporto.getOraInizio(), fasciaAsporto.getOraFine()));
                                messageDialog.setPositiveButton(R.string.confirm, view -> {
                                    if (checkPrintQueue)
                                        checkPrintComanda(operationType);
                                    else
                                        printComandaHandler(operationType);
                                });
                                // Cancel closes the dialog and the operation is dropped.
                                messageDialog.setNegativeButton(R.string.cancel, null);
                                messageDialog.setCancelButton(R.string.changeFascia, view -> {
                                    ChangeFasciaAsportoDialog changeFasciaAsportoDialog = new ChangeFasciaAsportoDialog(TavoloActivity.this, (Asporto) thisTavolo, fasciaAsporto, qtyProdottiInAttesaInvio);
                                    changeFasciaAsportoDialog.setOnDismissListener(dialogInterface -> {
                                        // If the dialog closes without a new Asporto, the
                                        // operation is dropped. Otherwise thisTavolo is replaced,
                                        // so the following steps act on the new order.
                                        if (changeFasciaAsportoDialog.getNewAsporto() != null) {
                                            thisTavolo = changeFasciaAsportoDialog.getNewAsporto();

                                            if (checkPrintQueue)
                                                checkPrintComanda(operationType);
                                            else
                                                printComandaHandler(operationType);
                                        }
                                    });
                                    changeFasciaAsportoDialog.show();
                                });
                                messageDialog.show();
                            } else {
                                if (checkPrintQueue)
                                    checkPrintComanda(operationType);
                                else
                                    printComandaHandler(operationType);
                            }
                        }
                    }

                    @Override
                    public void errorOperation(String status) {
                        // A worker error only shows a message and the operation is not continued.
                        MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.warning), status);
                    }
                });
                worker.execute();
            } else {
                if (checkPrintQueue)
                    checkPrintComanda(operationType);
                else
                    printComandaHandler(operationType);
            }
        } else {
            if (checkPrintQueue)
                checkPrintComanda(operationType);
            else
                printComandaHandler(operationType);
        }
    }

    /**
     * When the statuses contain an error that requires locking and getDisabilitaCondivisioneSale
     * is set for the cashier, the user is offered the StatusCasseDialog. In every other case only
     * the combined error text is shown.
     */
    private void checkErrorSale(HashMap<PuntoCassa, StatoComunicazioneSale> allStatus) {
        String errorMessageUI = SaleController.concactStatusComSale(TavoloActivity.this, allStatus);
        boolean haveErrorDoLock = SaleController.haveErrorToLock(allStatus);
        if (haveErrorDoLock && cassiere.getDisabilitaCondivisioneSale()) {
            ConfirmDialog messageDialog = new ConfirmDialog(TavoloActivity.this, getResources().getString(R.string.warning), getString(R.string.disableSharedSale));
            messageDialog.setPositiveButton(R.string.yesDisable, view -> {
                StatusCasseDialog statusCasseDialog = new StatusCasseDialog(TavoloActivity.this, pc, allStatus);
                statusCasseDialog.show();
            });
            messageDialog.setNegativeButton(R.string.cancel, null);
            messageDialog.show();
        } else {
            MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.warning), errorMessageUI);
        }
    }
}
