package it.brasabex.mobipos.activities;
import android.os.Bundle;
import android.text.Html;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.ComandaErrorDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.OPComandaType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AnnulloConto;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.ItemStampaTurno;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.Turno;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.MenuEsplosioneComposizione;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.risto.AnnullaComandaWorker;
import it.brasabex.mobipos.workers.risto.AnnullaComandeWorker;
import it.brasabex.mobipos.workers.risto.EditPietanzaWorker;
import it.brasabex.mobipos.workers.risto.EliminaProdottoWorker;
import it.brasabex.mobipos.workers.risto.StampaTurnoWorker;
import it.brasabex.mobipos.workers.risto.TrasmettiComandaWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class TavoloActivity extends BancoAbstractActivity {

    private Tavolo thisTavolo;
    private Sala thisSala;
    private int nTurno;
    private RowRistoCustomAdapter rowCustomAdapter;
    /**
     * Snapshot of the table rows. It is cleared after any cancellation and reloaded after a
     * comanda is sent.
     */
    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;
    private long numeroTicket = 0;

    private void esplosioneMenu(Prodotto prodotto, double priceNetto) {
        if (prodotto.getQtaMinVendita() > 0) {
            // A quantity left at 1 is raised to the product minimum. A quantity typed explicitly
            // below the minimum is rejected and the digits are cleared.
            if (qty != 1 && prodotto.getQtaMinVendita() > qty) {
                resetDigits();
                // The list is redrawn when the warning is closed, so the row display matches the
                // unchanged data.
                MessageController.generateMessage(this, DialogType.WARNING, getString(R.string.insertQtaMinProdotto, prodotto.getQtaMinVendita()), view -> rowCustomAdapter.notifyDataSetChanged());
                return;
            }
            qty = prodotto.getQtaMinVendita();
        }

        priceNetto = Precision.round(priceNetto, this.getDecimali(), 4);

        /* Let's check if there's some digit to consider as price */
        double prezzo = getTotaleDigit() > 0 ? getTotaleDigit() : priceNetto;

        /* Create the menu MovimentoRisto */
        MovimentoRisto movimentoRisto = this.createMovimento(prodotto, 0, 0, 0, "ME", "", 0.0, qty, prezzo, prezzo, 0.0, -1, false);

        /* Carry on only if movimentoRisto is successfully saved in the database */
        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
            /* I need to extract the array with the sub-products from the MenuEsplosione */
            MenuEsplosioneComposizione menuEsplosione = (MenuEsplosioneComposizione) prodotto.getMenu();
            List<Prodotto> prodotti = menuEsplosione.getMenuProdotti(TavoloActivity.this);

            /* For each sub-product let's create another MovimentoRisto... */
            for (Prodotto subProdotto : prodotti) {
                /* .. but check if the product is enabled */
                if (subProdotto.getAbilitato()) {
                    /* Create the new MovimentoRisto (prezzo is 0.00) linked to the menu MovimentoRisto created above */
                    MovimentoRisto movimentoRistoUnder = this.createMovimento(subProdotto, 0, movimentoRisto.getId(), 0, "MR", "", 0.0, qty, 0.0, 0.0, 0.00, -1, false);
                    /* Save this MovimentoRisto in the database */
                    dbHandler.newMovimentoRisto(movimentoRistoUnder);
                }
            }

            /* Refresh the rows in the GUI */
            aggiornaListViewMovimenti(true);
            WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
            manageDisplayProdEPrezzo(movimentoRisto.getDescrizioneProdottoEcr(), movimentoRisto.getTotale());
        }
    }

    private void updateTotalImport() {
        updateTotalImport(true);
    }

    private void updateTotalImport(boolean withFidelity) {
        try {
            // The fidelity total is computed only when requested and a fidelity sale is active,
            // otherwise 0. updateFidelity is skipped entirely when withFidelity is false.
            final double fidelity = withFidelity ? (currentFidelitySaleObject != null ? dbHandler.getTotaleMovimentiRistoForCalcPunti(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo()) : 0) : 0;
            if (withFidelity)
                updateFidelity(fidelity);
            double totaleBanco = getTotaleBanco();
            importo_totale.setText(Utils.decimalFormat(totaleBanco));
            WriteTotaleVenditaOnPresentationDisplay(totaleBanco, pc, getTotaleRestoFromDigit());
            // Only sale rows with a positive quantity are counted as pieces. Returned or zero rows
            // do not add to the piece label.
            double nPezzi = Precision.round(rowCustomAdapter.getItems().stream().filter(movimentoRisto -> movimentoRisto.getQty() > 0 && movimentoRisto.isRowVendita()).mapToDouble(MovimentoRisto::getQty).sum(), 3, RoundingMode.HALF_UP.ordinal());
            // The number of shown decimals comes from the fractional digits once zeros are
            // stripped. For example, 3.5 gives "5", so one decimal, and 3.0 gives "", so zero
            // decimals.
            int decimali = Double.toString(Math.abs(nPezzi)).split("\\.")[1].replaceAll("0", "").trim().length();
            labelPezzi.setText(Html.fromHtml(getString(R.string.infoBancoPezzi, Utils.customDecimalFormat(nPezzi, decimali))));
            updateTurnoBottomStatus();
        } catch (Exception e) {
            // Any failure while refreshing the labels is only logged, so the totals shown may stay
            // stale.
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "ERROR - UPDATE TOTAL LABEL - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
    }

    private void launchEliminaMovimento(final MovimentoRisto movimentoRisto, final boolean withNotify) {
        new EliminaProdottoWorker(TavoloActivity.this, movimentoRisto, withNotify, new ItemStampaComanda(pc, pv, thisTavolo, thisSala, cassiere, ao, response -> {
            // Here -4 counts as done only when no response items came back. The row is removed
            // locally in both branches, after the error dialog closes if there was one.
            if (response.getResponseItems().isEmpty() && (response.getErrorCode() == 0 || response.getErrorCode() == -4)) {
                TavoloActivity.this.deleteMovimento(movimentoRisto);
            } else {
                ComandaErrorDialog comandaErrorDialog = new ComandaErrorDialog(TavoloActivity.this, response, OPComandaType.CANCELMOV);
                comandaErrorDialog.setOnDismissListener(dialog -> TavoloActivity.this.deleteMovimento(movimentoRisto));
                comandaErrorDialog.show();
            }
        })).execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getIntent().putExtra("SRZ_OBJ_TAVOLO", thisTavolo);
    }

    private void launchEditMovimento(final MovimentoRisto movimentoRisto, boolean withNotify, double new_qty) {
        new EditPietanzaWorker(TavoloActivity.this, movimentoRisto, withNotify, new_qty, new ItemStampaComanda(pc, pv, thisTavolo, thisSala, cassiere, ao, response -> {
            // Unlike the delete path, -4 counts as done even when response items exist. Both
            // branches end with the same refresh.
            if ((response.getErrorCode() == 0 && response.getResponseItems().isEmpty()) || response.getErrorCode() == -4) {
                aggiornaListViewMovimenti(true);
                WriteOnPresentationDisplay(pc, 0, 0);
                manageDisplayNewRow(movimentoRisto);
            } else {
                ComandaErrorDialog comandaErrorDialog = new ComandaErrorDialog(TavoloActivity.this, response, OPComandaType.CANCELALLCONTI);
                comandaErrorDialog.setOnDismissListener(dialogInterface -> {
                    aggiornaListViewMovimenti(true);
                    WriteOnPresentationDisplay(pc, 0, 0);
                    manageDisplayNewRow(movimentoRisto);
                });
                comandaErrorDialog.show();
            }
        })).execute();
    }

    private void launchAvanzaTurno(final Turno thisTurno) {
        new StampaTurnoWorker(TavoloActivity.this, new ItemStampaTurno(pc, pv, ao, thisTavolo, thisSala, cassiere, thisTurno, true, response -> {
            // -4 is reported as a success dialog with the not-found message. Only other codes open
            // the error dialog.
            switch (response.getErrorCode()) {
                case 0:
                    MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.AVANZATURNO.getSuccessMessage(TavoloActivity.this));
                    break;
                case -4:
                    MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.AVANZATURNO.getNotFoundMessage(TavoloActivity.this));
                    break;
                default:
                    new ComandaErrorDialog(TavoloActivity.this, response, OPComandaType.AVANZATURNO).show();
                    break;
            }
        })).execute();
    }

    private void launchAnnullaConti(final boolean withEC) {
        new AnnullaComandeWorker(TavoloActivity.this, thisTavolo, cassiere, withEC, new ItemStampaComanda(pc, pv, thisTavolo, thisSala, cassiere, ao, response -> {
            if ((response.getErrorCode() == 0 && response.getResponseItems().isEmpty()) || response.getErrorCode() == -4) {
                MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.CANCELALLCONTI.getSuccessMessage(TavoloActivity.this));
                onCompleteContiDelete(response.getErrorCode());
            } else {
                ComandaErrorDialog comandaErrorDialog = new ComandaErrorDialog(TavoloActivity.this, response, OPComandaType.CANCELALLCONTI);
                // The completion step still runs after the dialog. Only its conditional block
                // depends on the code, while the snapshot, display, fidelity and turn resets
                // always happen.
                comandaErrorDialog.setOnDismissListener(dialogInterface -> onCompleteContiDelete(response.getErrorCode()));
                comandaErrorDialog.show();
            }
        })).execute();
    }

    /**
     * Runs after cancelling all accounts. State tied to the old order (booking, containers, cloud
     * orders) is reset only on 0 or -4. The turn number is then reloaded from the database and the
     * totals recomputed.
     */
    private void onCompleteContiDelete(int errorCode) {
        if (errorCode == 0 || errorCode == -4) {
            if (cloudOrdini != null && cloudOrdini.hasOrdineDelivery())
                dbHandler.updateOrderPrintedComanda(cloudOrdini.getIdOrdine(), cloudOrdini.getOrdineTipo());
            thisTavolo.getContoSelected().setIdBooking(0);
            if (contenitoriWork != null) {
                for (Contenitore contenitore : contenitoriWork) {
                    // Containers touched by this sale go back to the state they had before it.
                    contenitore.setStato(contenitore.getOldStato());
                    dbHandler.updateContenitore(contenitore);
                }
            }
            // Cloud orders are reloaded for the account now open, after the delivery order was
            // marked printed.
            cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
            checkScontrinoEnabled();
            checkListinoPianificazione(false);
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Annullati conti completata");
            aggiornaListViewMovimenti(true);
            updateActionItemAvanzaTurno(false);
            unsetRefund();
        }
        copyOfMovimentiRisto = null;
        WriteOnPresentationDisplay(pc, 0, 0);
        removeGiftCardInVendita();
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, thisTavolo, thisTavolo.getnConto()));
        resetFidelityCard();
        nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
        updateTotalImport();
        manageDisplayOpen();
        barcodeRequestFocus();
        checkAddCopertiOnLoad(true);
    }

    private void launchAnnullaConto(final AnnulloConto annulloConto, final boolean withEC) {
        new AnnullaComandaWorker(TavoloActivity.this, thisTavolo, annulloConto, withEC, new ItemStampaComanda(pc, pv, thisTavolo, thisSala, cassiere, ao, response -> {
            if ((response.getErrorCode() == 0 && response.getResponseItems().isEmpty()) || response.getErrorCode() == -4) {
                // Without the restaurant module, a plain "all accounts cancelled" message is
                // shown. With it, a separate message is shown for success and for not found (-4).
                if (ao.isModuloRistorazione()) {
                    if (response.getErrorCode() == 0 && response.getResponseItems().isEmpty())
                        MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.CANCELCOMANDA.getSuccessMessage(TavoloActivity.this));
                    else if (response.getErrorCode() == -4)
                        MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.CANCELCOMANDA.getNotFoundMessage(TavoloActivity.this));
                } else {
                    MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.CANCELALLCONTI.getSuccessMessage(TavoloActivity.this));
                }
                onCompleteAnnulloComanda(response.getErrorCode(), annulloConto);
            } else {
                ComandaErrorDialog comandaErrorDialog = new ComandaErrorDialog(TavoloActivity.this, response, OPComandaType.CANCELCOMANDA);
                comandaErrorDialog.setOnDismissListener(dialogInterface -> onCompleteAnnulloComanda(response.getErrorCode(), annulloConto));
                comandaErrorDialog.show();
            }
        })).execute();
    }

    /**
     * Same cleanup as onCompleteContiDelete. However, cloud orders and the unique table reference
     * use the cancelled account number rather than thisTavolo.getnConto().
     */
    private void onCompleteAnnulloComanda(int errorCode, AnnulloConto annulloConto) {
        if (errorCode == 0 || errorCode == -4) {
            if (cloudOrdini != null && cloudOrdini.hasOrdineDelivery())
                dbHandler.updateOrderPrintedComanda(cloudOrdini.getIdOrdine(), cloudOrdini.getOrdineTipo());
            thisTavolo.getContoSelected().setIdBooking(0);
            if (contenitoriWork != null) {
                for (Contenitore contenitore : contenitoriWork) {
                    contenitore.setStato(contenitore.getOldStato());
                    dbHandler.updateContenitore(contenitore);
                }
            }
            cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), annulloConto.getNumeroConto());
            checkScontrinoEnabled();
            checkListinoPianificazione(false);
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Annullata operazione (rimozione di tutti i righi)");
            aggiornaListViewMovimenti(true);
            updateActionItemAvanzaTurno(false);
            unsetRefund();
        }
        copyOfMovimentiRisto = null;
        removeGiftCardInVendita();
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(TavoloActivity.this, thisTavolo, annulloConto.getNumeroConto()));
        resetFidelityCard();
        nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
        updateTotalImport();
        manageDisplayOpen();
        barcodeRequestFocus();
        WriteOnPresentationDisplay(pc, 0, 0);
        checkAddCopertiOnLoad(true);
    }

    /**
     * Runs after a comanda is sent, in both the success path and the error-dialog path. It decides
     * what to do next from ope.
     */
    private void onCompleteOperation(int errorCode, OperationType ope) {
        if (errorCode == 0 || errorCode == -4) {
            if (cloudOrdini != null && cloudOrdini.hasOrdineDelivery()) {
                dbHandler.updateOrderPrintedComanda(cloudOrdini.getIdOrdine(), cloudOrdini.getOrdineTipo());
                MobiPOSApplication.removeOrdineByIDTipo(cloudOrdini.getIdOrdine(), cloudOrdini.getOrdineTipo());
            }
            // The flag passed here is true only for GOTOGESTIONESALE, NOTHING, LOGOUT or BANCO,
            // and only when pc.isAvanzaTurnoComanda() is set. Every later step, including
            // navigation, runs only if this update returns true.
            if (dbHandler.updateStampatoComandaByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), (ope != null && (ope == OperationType.GOTOGESTIONESALE || ope == OperationType.NOTHING || ope == OperationType.LOGOUT || ope == OperationType.BANCO) && pc.isAvanzaTurnoComanda()))) {
                aggiornaListViewMovimenti(true);
                // The snapshot is taken after the rows are marked printed, so it reflects the
                // post-send state.
                copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo);
                if (ope != null) {
                    switch (ope) {
                        case GOTOGESTIONESALE:
                            goToGestioneSale();
                            break;
                        case NOTHING:
                            // No automatic navigation on -4 or when the operator is logged out by
                            // this operation. pc.getOpStampaComanda() chooses room management (1),
                            // counter (2), or staying on the table.
                            if (!logOutOperatoreByOperation(OpCashierType.COMANDA) && (errorCode != -4)) {
                                // 1: back to room management, 2: open the counter, otherwise stay on the table
                                switch (pc.getOpStampaComanda()) {
                                    case 1:
                                        goToGestioneSale();
                                        break;
                                    case 2:
                                        openBanco();
                                        break;
                                    default:
                                        // Table and account state are re-checked only for a real
                                        // table with both ids non-zero.
                                        if (thisTavolo.getId() != 0 && thisTavolo.getIdSala() != 0) {
                                            dbHandler.checkStatoTavolo(thisTavolo, false, false);
                                            dbHandler.checkValueConti(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.currentBooking());
                                        }
                                        break;
                                }
                            }
                            break;
                        case LOGOUT:
                            actionLogout();
                            break;
                        case SUBTOTALE:
                            // When the snapshot is empty, it is replaced with the rows read with
                            // FilterMovTavolo.INCONTO. The in-conto flag is inverted and the rows
                            // reloaded before the nutrition check.
                            if (copyOfMovimentiRisto.isEmpty()) {
                                copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo, FilterMovTavolo.INCONTO, false);
                                dbHandler.invertInContoBy(thisTavolo, true);
                                reloadRows();
                            }
                            checkPrintValoriNutrizionali(CloseOperation.SUBTOTAL);
                            break;
                        case DIVCONTO:
                            if (copyOfMovimentiRisto.isEmpty()) {
                                copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo, FilterMovTavolo.INCONTO, false);
                                dbHandler.invertInContoBy(thisTavolo, true);
                                reloadRows();
                            }
                            checkPrintValoriNutrizionali(CloseOperation.DIVCONTO);
                            break;
                        case CARTE:
                            checkPrintValoriNutrizionali(CloseOperation.CARTE);
                            break;
                        case CONTANTI:
                            checkPrintValoriNutrizionali(CloseOperation.CONTANTI);
                            break;
                        case BANCO:
                            openBanco();
                            break;
                        // Takeaway needs nothing here; its stamped state is written after the
                        // switch.
                        case ASPORTO:
                            break;
                    }
                }
            }
        }
        // This runs for every outcome, even when ope is null or the update above failed. The
        // takeaway record gets 1 on code 0 or -4, otherwise -1.
        if (thisTavolo instanceof Asporto) {
            dbHandler.updateStampatoAsporto((Asporto) thisTavolo, errorCode == 0 || errorCode == -4 ? 1 : -1);
        }
    }

    /**
     * With a null operation, onCompleteOperation does no navigation. The printed-flag update still
     * runs, with the turn flag false.
     */
    private void launchReprintComanda() {
        launchComanda(null, true);
    }

    private void launchComanda(OperationType ope) {
        launchComanda(ope, false);
    }

    private void launchComanda(OperationType ope, boolean isReprint) {
        new TrasmettiComandaWorker(TavoloActivity.this, new ItemStampaComanda(pc, pv, thisTavolo, thisSala, cassiere, ao, numeroTicket, isReprint, response -> {
            if ((response.getErrorCode() == 0 && response.getResponseItems().isEmpty()) || response.getErrorCode() == -4) {
                // Both outcomes call onCompleteOperation with their code. They differ only in the
                // message shown.
                if (response.getErrorCode() == 0 && response.getResponseItems().isEmpty()) {
                    MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.SENDCOMANDA.getSuccessMessage(TavoloActivity.this));
                    onCompleteOperation(response.getErrorCode(), ope);
                } else if (response.getErrorCode() == -4) {
                    MessageController.generateMessage(TavoloActivity.this, true, DialogType.SUCCESS, OPComandaType.SENDCOMANDA.getNotFoundMessage(TavoloActivity.this));
                    onCompleteOperation(response.getErrorCode(), ope);
                }
            } else {
                ComandaErrorDialog comandaErrorDialog = new ComandaErrorDialog(TavoloActivity.this, response, OPComandaType.SENDCOMANDA);
                comandaErrorDialog.setOnDismissListener(dialogInterface -> onCompleteOperation(response.getErrorCode(), ope));
                comandaErrorDialog.show();
            }
        })).execute();
    }

    private void launchStampaPreconto() {
        // The pre-bill prints the tree currently held by the adapter, not a fresh database read.
        launchStampaPreconto(new ItemPrecontoStampa(null, rowCustomAdapter.getTree(), numeroTicket, thisTavolo.getnConto(), cassiere, thisTavolo, thisSala, 0));
    }

    /**
     * What to do after a comanda has been sent successfully or with code -4.
     */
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
         * CONTANTI is also the fallback for any close operation not listed. A null operation
         * throws NullPointerException from the switch.
         */
        static OperationType getByCloseOperation(CloseOperation operation) {
            switch (operation) {
                case SUBTOTAL:
                    return SUBTOTALE;
                case DIVCONTO:
                    return DIVCONTO;
                case CARTE:
                    return CARTE;
                case CONTANTI:
                default:
                    return CONTANTI;
            }
        }
    }
}
