package it.brasabex.mobipos.activities;
import android.view.Gravity;
import android.widget.Toast;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.banco.ContoDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.anagrafica.booking.UpdateStateBookingWorker;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.mobipos.workers.risto.UpdateStatoAsportoWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Table screen: turns the current bill's rows into a receipt and cleans up the table once it is
 * paid. The card and cash receipt methods follow the same steps and differ only where their
 * comments say.
 */
public class TavoloActivity extends BancoAbstractActivity {

    private ContoDialog contoDialog;

    private Tavolo thisTavolo;
    private Sala thisSala;

    private int nTurno;

    private RowRistoCustomAdapter rowCustomAdapter;

    private int inConto;

    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;
    private long numeroTicket = 0L;

    /**
     * Applies the fidelity profile's percentage as one "SCF" row with a negative price. The base
     * is importoNetto plus importoExtra. Example: 10% of (45.00 + 5.00) gives 5.00, stored as
     * -5.00. Nothing happens when the profile's percentage is zero or less.
     */
    protected void calculateScontoPercFidelity(final double importoSconti, final double importoNetto, final double importoExtra) {
        if (currentFidelitySaleObject.getProfiloFidelity().getScontoApplicato() > 0D){
            MovimentoRisto mr = rowCustomAdapter.findItem(movimentoRisto -> movimentoRisto.getTipo().equals("SCF"), false);
            final double netto = importoNetto + importoExtra;
            double nettoSconto = Precision.round((currentFidelitySaleObject.getProfiloFidelity().getScontoApplicato() * netto) / 100D, 2, BigDecimal.ROUND_HALF_UP);
            // The discount can exceed its base only when the percentage is over 100. The bill is
            // then left unchanged, and the fidelity points used and earned are reset once the
            // warning is closed.
            if (nettoSconto > netto){
                MessageController.generateMessage(this, DialogType.WARNING, Utils.substract(importoNetto, importoSconti) == 0 ? R.string.scontoOverTotal : R.string.scontoOverTotalEslusi, view -> {
                    currentFidelitySaleObject.setPuntiUsati(0);
                    currentFidelitySaleObject.setPuntiGuadagnati(0);
                    unLockProduct();
                });
            }else {
                // Runs before the SCF row is inserted or updated. The existing SCF row id is
                // passed, or 0 when there is none. The result is used only when a new row is
                // inserted.
                boolean scontiPresenti = dbHandler.deleteScontoFind(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), mr == null ? 0L : mr.getId());
                if (mr == null) {
                    // The new discount row takes the last VAT id found among this bill's rows,
                    // with quantity 1 and price, discounted price and total all equal to
                    // -nettoSconto.
                    int iva = dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto);
                    MovimentoRisto movimento = createMovimento(
                            -1L,
                            iva,
                            1,
                            0L,
                            inConto,
                            "SCF",
                            currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                            currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                            "",
                            0D,
                            1D,
                            -nettoSconto,
                            -nettoSconto,
                            nTurno,
                            0D, 0L,
                            false
                    );

                    // Rows are refreshed only if the insert did not return -1.
                    if (dbHandler.newMovimentoRisto(movimento) != -1L)
                        updateRighi(movimento, scontiPresenti);
                } else {
                    // Exact comparison: the row is rewritten only when the rounded amount changed.
                    // Totals are recomputed in both cases.
                    boolean compare = Double.compare(mr.getPrezzo(), -nettoSconto) != 0;

                    if (compare) {
                        mr.setPrezzo(-nettoSconto);
                        mr.setPrezzoScontato(-nettoSconto);
                        mr.setTotale(-nettoSconto);

                        dbHandler.updateMovimentoRistoById(mr);
                        updateTotalImport(false);
                    } else {
                        updateTotalImport(false);
                    }
                }
            }
        }
    }

    @Override
    protected void stampaScontrinoCarte() {
        super.stampaScontrinoCarte();

        // -1 leads to the error dialog. The printed flag is still cleared first, and unLockProduct
        // still runs at the end.
        int nScontrino = dbHandler.getLastVenbanNumber();

        dbHandler.updateContoStampato(thisTavolo.getnConto(), false);

        if (nScontrino != -1) {
            // The same grouped tree is both summed here and written as receipt rows, so header
            // totals match the rows.
            TreeNode<MovimentoRisto> tree = MobiposController.raggruppaMovimenti(rowCustomAdapter.getTree(), false, getDecimali());

            double totGennerale = 0d;
            double quantita = 0d;
            double importo = 0d;
            for (MovimentoRisto m : tree.toValueList()) {
                // Quantity counts only positive sale rows. Amount and total include every row,
                // discounts too. Example: sale rows of qty 2 and 1 plus a qty -1 row give quantita
                // 3.
                if(m.getQty() > 0 && m.isRowVendita())
                    quantita += m.getQty();
                importo += m.getPrezzoScontato() * m.getQty();
                totGennerale += m.getTotale();
            }

            // Rounded half up to 2 decimals once, after summing. Example: three rows of 3.335 sum
            // to 10.005, which becomes 10.01.
            importo = Precision.round(importo, 2, BigDecimal.ROUND_HALF_UP);
            totGennerale = Precision.round(totGennerale, 2, BigDecimal.ROUND_HALF_UP);

            long idFid = 0L;
            String nCardFid = "";
            int puntiGuadagnati = 0;
            int puntiUsati = 0;
            // Without a card, the fidelity fields stay at 0 and "".
            if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
                idFid = currentFidelitySaleObject.getFidelity().getId();
                nCardFid = currentFidelitySaleObject.getFidelity().getNumCard();
                puntiGuadagnati = currentFidelitySaleObject.getPuntiGuadagniati();
                puntiUsati = currentFidelitySaleObject.getPuntiUsati();
            }

            // The scale display is written only when codiciBilancia is 2 and its display is
            // enabled.
            if (pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()) {
                new WriteOnWaageDisplay(
                        this,
                        "",
                        0D,
                        totGennerale,
                        "",
                        pc,
                        true
                ).execute();
            }

            // Differs from the cash receipt only in the fifth to seventh arguments: 2 instead of
            // 1, zero instead of the amount received, and the total in the seventh slot.
            Venban venban = new Venban(
                    0L,
                    ao.getIdPuntoVendita(),
                    ao.getIdPuntoCassa(),
                    nScontrino,
                    2,
                    0D,
                    totGennerale,
                    0D,
                    0D,
                    0D,
                    0D,
                    cassiere.getId(),
                    DateController.internToday(),
                    DateController.internToday(),
                    DateController.internToday(),
                    quantita,
                    totGennerale,
                    0,
                    thisTavolo.getnConto(),
                    0,
                    "SC",
                    "",
                    importo,
                    0,
                    0,
                    thisTavolo.getId(),
                    thisSala.getId(),
                    numeroTicket,
                    0,
                    0,
                    0,
                    "",
                    0,
                    0,
                    "",
                    0,
                    0D,
                    new ArrayList<>(),
                    0,
                    0L,
                    false,
                    0L,
                    "",
                    DateController.internToday(),
                    new VenbanFidelity(idFid, nCardFid, puntiGuadagnati, puntiUsati),
                    0L,
                    0,
                    thisTavolo.currentBooking()
            );

            // numeroTicket advances as soon as the insert succeeds, before the locked flag is
            // saved by the second write.
            long id = dbHandler.newVenban(venban);
            if (id != -1L) {
                incrementaNumeroTicket();
                venban.setId(id);
                venban.setLocked(true);
                if (dbHandler.updateVenbanById(venban)) {
                    // Rows must be written before getVenbanRowsBy reads them back for the fiscal
                    // item.
                    MobiposController.writeVenbanMovRisto(this, venban, pc, pv, getIdListino(), getTaraByTaraObj(), tree);
                    ItemFiscaleStampa ifs = new ItemFiscaleStampa(
                            cassiere,
                            pc,
                            pv,
                            venban,
                            thisTavolo,
                            thisSala,
                            dbHandler.getVenbanRowsBy(id, 0L, false),
                            currentFidelitySaleObject != null ? currentFidelitySaleObject.getFidelity() : null,
                            totGennerale,
                            cloudOrdini,
                            dbHandler.getCopertiFromTavoloAndSala(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false),
                            electronicPaymentsPaid,
                            cardBasicInserted
                    );

                    // Re-read on every receipt. Without a configured fiscal printer, the receipt
                    // is completed directly.
                    modelloEcr = pc.getModelloEcr();

                    if (modelloEcr.isConfigured()) {
                        FiscalController fc = new FiscalController(this, modelloEcr);

                        fc.stampaFiscaleSingolo(ifs, new FiscalController.IStampaFiscale() {
                            @Override
                            public void SuccessOperation(double nuovoImportoFiscale, boolean errore, String errorMessage) {
                                // Card payments close with zero change. The warning and the error
                                // popup are independent, so both can appear.
                                dbHandler.deleteOnCompleteContoRomana(thisTavolo);
                                closeOperation(venban, 0, false, OpCashierType.SCONTRINO_FATT);
                                cassaSpenta = false;
                                checkStatusCassa();
                                if (errore) {
                                    new CustomPopupWindow(TavoloActivity.this, R.string.warning, R.string.errorEliminaCode, 5000, null, DialogType.WARNING).showAtLocation(anchorCustomPop, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                }
                                if (!errorMessage.isEmpty()) {
                                    new CustomPopupWindow(TavoloActivity.this, getString(R.string.warning), errorMessage, 15000, DialogType.ERROR).showAtLocation(anchorCustomPop, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                }
                            }

                            @Override
                            public void ErrorOperation(int idErrore, String errorMessage) {
                                // errorOperationDialog also deletes the table's last incomplete
                                // receipt, so a failed print leaves no open receipt behind.
                                errorOperationDialog(idErrore, errorMessage);
                                cassaSpenta = true;
                                checkStatusCassa();
                            }
                        });
                    } else {
                        completeOperationContanti(venban, 0D, "SC");
                    }
                } else {
                    showErrorDialogAndBarcodeFocus();
                }
            } else {
                showErrorDialogAndBarcodeFocus();
            }
        } else {
            showErrorDialogAndBarcodeFocus();
        }

        unLockProduct();
    }

    @Override
    protected void stampaScontrinoContanti(double importoIncassato) {
        super.stampaScontrinoContanti(importoIncassato);

        int nScontrino = dbHandler.getLastVenbanNumber();
        dbHandler.updateContoStampato(thisTavolo.getnConto(), false);
        if (nScontrino != -1) {
            TreeNode<MovimentoRisto> tree = MobiposController.raggruppaMovimenti(rowCustomAdapter.getTree(), false, getDecimali());

            double importo = 0D;
            double quantita = 0D;
            double totale = 0D;
            for (MovimentoRisto m : tree.toValueList()) {
                if(m.getQty() > 0 && m.isRowVendita())
                    quantita += m.getQty();
                importo += m.getPrezzoScontato() * m.getQty();
                totale += m.getTotale();
            }

            importo = Precision.round(importo, 2, BigDecimal.ROUND_HALF_UP);
            double finalTotale = Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP);

            long idFid = 0L;
            String nCardFid = "";
            int puntiGuadagnati = 0;
            int puntiUsati = 0;
            if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
                idFid = currentFidelitySaleObject.getFidelity().getId();
                nCardFid = currentFidelitySaleObject.getFidelity().getNumCard();
                puntiGuadagnati = currentFidelitySaleObject.getPuntiGuadagniati();
                puntiUsati = currentFidelitySaleObject.getPuntiUsati();
            }

            // -1 means "amount received equals the rounded total". openDivisioneConto passes it
            // when the total is zero or less.
            importoIncassato = importoIncassato == -1 ? finalTotale : importoIncassato;

            if (pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia()) {
                new WriteOnWaageDisplay(
                        this,
                        "",
                        0D,
                        importoIncassato,
                        "",
                        pc,
                        true
                ).execute();
            }

            Venban venban = new Venban(
                    0L,
                    ao.getIdPuntoVendita(),
                    ao.getIdPuntoCassa(),
                    nScontrino,
                    1,
                    importoIncassato,
                    0D,
                    0D,
                    0D,
                    0D,
                    0D,
                    cassiere.getId(),
                    DateController.internToday(),
                    DateController.internToday(),
                    DateController.internToday(),
                    quantita,
                    finalTotale,
                    0,
                    thisTavolo.getnConto(),
                    0,
                    "SC",
                    "",
                    importo,
                    0,
                    0,
                    thisTavolo.getId(),
                    thisSala.getId(),
                    numeroTicket,
                    0,
                    0,
                    0,
                    "",
                    0,
                    0,
                    "",
                    0,
                    0D,
                    new ArrayList<>(),
                    0,
                    0L,
                    false,
                    0L,
                    "",
                    DateController.internToday(),
                    new VenbanFidelity(idFid, nCardFid, puntiGuadagnati, puntiUsati),
                    0L,
                    0,
                    thisTavolo.currentBooking()
            );

            long id = dbHandler.newVenban(venban);
            if (id != -1L) {
                incrementaNumeroTicket();
                venban.setId(id);
                venban.setLocked(true);
                if (dbHandler.updateVenbanById(venban)) {
                    MobiposController.writeVenbanMovRisto(this, venban, pc, pv, getIdListino(), getTaraByTaraObj(), tree);
                    ItemFiscaleStampa ifs = new ItemFiscaleStampa(
                            cassiere,
                            pc,
                            pv,
                            venban,
                            thisTavolo,
                            thisSala,
                            dbHandler.getVenbanRowsBy(id, 0L, false),
                            currentFidelitySaleObject != null ? currentFidelitySaleObject.getFidelity() : null,
                            importoIncassato,
                            0D,
                            cloudOrdini,
                            dbHandler.getCopertiFromTavoloAndSala(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false),
                            cardBasicInserted
                    );
                    // importoIncassato is reassigned above, so it is not effectively final. This
                    // copy is what the anonymous callback captures.
                    double finalTotalAmount = importoIncassato;

                    modelloEcr = pc.getModelloEcr();

                    if (modelloEcr.isConfigured()) {
                        FiscalController fc = new FiscalController(this, modelloEcr);

                        fc.stampaFiscaleSingolo(ifs, new FiscalController.IStampaFiscale() {
                            @Override
                            public void SuccessOperation(double nuovoImportoFiscale, boolean errore, String errorMessage) {
                                dbHandler.deleteOnCompleteContoRomana(thisTavolo);
                                // Change is amount received minus total. Example: 50.00 received
                                // on 42.30 gives 7.70, which closeOperation shows because it is
                                // above zero.
                                closeOperation(venban, Utils.substract(finalTotalAmount, finalTotale), false, OpCashierType.SCONTRINO_FATT);
                                cassaSpenta = false;
                                checkStatusCassa();
                                if (errore) {
                                    new CustomPopupWindow(TavoloActivity.this, R.string.warning, R.string.errorEliminaCode, 5000, null, DialogType.WARNING).showAtLocation(anchorCustomPop, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                }
                                if (!errorMessage.isEmpty()) {
                                    new CustomPopupWindow(TavoloActivity.this, getString(R.string.warning), errorMessage, 15000, DialogType.ERROR).showAtLocation(anchorCustomPop, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                }
                            }

                            @Override
                            public void ErrorOperation(int idErrore, String errorMessage) {
                                errorOperationDialog(idErrore, errorMessage);
                                cassaSpenta = true;
                                checkStatusCassa();
                            }
                        });
                    } else {
                        // Cash passes the amount received here, while the card path passes 0.
                        completeOperationContanti(venban, finalTotalAmount, "SC");
                    }
                } else {
                    showErrorDialogAndBarcodeFocus();
                }
            } else {
                showErrorDialogAndBarcodeFocus();
            }
        } else {
            showErrorDialogAndBarcodeFocus();
        }

        unLockProduct();
    }

    private void completeOperationContanti(Venban venban, double nuovoImportoFiscale, String tipoDocumento) {
        completeVenban(venban, nuovoImportoFiscale, tipoDocumento, false, OpCashierType.SCONTRINO_FATT);
        dbHandler.deleteOnCompleteContoRomana(thisTavolo);
        // Only a takeaway order with room id 0 is marked SCONTRINATO.
        if(thisTavolo.getIdSala() == 0 && thisTavolo instanceof Asporto){
            UpdateStatoAsportoWorker uasw = new UpdateStatoAsportoWorker(this, (Asporto) thisTavolo, Asporto.Stato.SCONTRINATO, venban, null);
            uasw.execute();
        }
    }

    @Override
    public void errorOperationDialog(int easyjetCodErrore, String easyjetMess) {
        super.errorOperationDialog(easyjetCodErrore, easyjetMess);

        // Runs after the base handling and removes the newest incomplete receipt for this table
        // and room.
        long venbanId = dbHandler.getLastVenbanByTavoloAndSalaAndContoNotComplete(thisTavolo.getId(), thisSala.getId());

        dbHandler.deleteVenbanById(venbanId, "TavoloActivity", cassiere);
    }

    @Override
    public void closeOperation(Venban venban, double importoResto, boolean importoInserito, OpCashierType opCashierType) {
        super.closeOperation(venban, importoResto, importoInserito, opCashierType);
        // Order matters. The rows are erased before a new comanda reference is computed and before
        // the adapter reloads from the database.
        copyOfMovimentiRisto = null;
        dbHandler.ereaseMovimentiRistoFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), importoInserito);
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, thisTavolo, thisTavolo.getnConto()));
        resetFidelityCard();
        setBottomStatusbar();
        rowCustomAdapter.resetMovimentiRisto(dbHandler.getMovimentBy(thisTavolo), dbHandler.haveTurni(thisTavolo));
        // The booking state is updated only once no rows remain. The selected bill then drops its
        // booking id.
        if(thisTavolo.currentBooking() > 0 && rowCustomAdapter.isEmpty()) {
            new UpdateStateBookingWorker(this, cassiere, dbHandler.getBooking(thisTavolo.currentBooking()), (code, message) -> MessageController.generateMessage(this, true, message)).execute();
            thisTavolo.getContoSelected().setIdBooking(0);
        }
        if(thisTavolo.getIdSala() == 0 && thisTavolo instanceof Asporto){
            UpdateStatoAsportoWorker uasw = new UpdateStatoAsportoWorker(this, (Asporto) thisTavolo, Asporto.Stato.SCONTRINATO, venban, null);
            uasw.execute();
        }

        // When the table is emptied and no logout happened, a table with a nonzero id returns to
        // room management at once. The turn refresh and the change display are skipped.
        if (rowCustomAdapter.isEmpty()) {
            if (contoDialog != null && contoDialog.isShowing())
                contoDialog.dismiss();
            dbHandler.deleteOnCompleteContoRomana(thisTavolo);
            if (!logOutOperatoreByOperation(opCashierType) && thisTavolo.getId() != 0) {
                goToGestioneSale();
                return;
            }
        }
        // Recomputed from the database after the erase, so new rows use the remaining maximum
        // turn.
        nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
        aggiornaListViewMovimenti(true);

        if (importoResto > 0)
            digits.setText(getResources().getString(R.string.resto) + " " + Utils.decimalFormat(importoResto));

        WriteLastOperationOnClose();
        checkListinoPianificazione(false);

        if (rowCustomAdapter.isEmpty())
            logOutOperatoreByOperation(opCashierType);
    }

    private void openDivisioneConto() {
        // A zero or negative total skips splitting and prints a cash receipt directly.
        if (getTotaleBanco() <= 0D) {
            stampaScontrinoContanti(-1D);
        } else {
            // While an existing dialog reports isLoaded, a second open only logs and shows a
            // toast.
            if (contoDialog != null && ContoDialog.isLoaded()) {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "CONTODIALOG CARICAMENTO IN CORSO");
                Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG).show();
            } else {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Divisione conto.");
                // Products stay locked while the split dialog is open. Dismissing it refreshes the
                // rows, unlocks, and recomputes totals according to isRewrite.
                lockProdotti = true;
                contoDialog = ContoDialog.instance(this, thisTavolo, thisSala);
                contoDialog.setOnDismissListener(dialogInterface -> {
                    aggiornaListViewMovimenti(true);
                    unLockProduct();
                    TotalWorker worker = new TotalWorker(this, false, true, contoDialog.isRewrite());
                    worker.execute();
                });
                contoDialog.show(getSupportFragmentManager());
            }
        }
    }

    /**
     * No database write when the adapter is null or has no rows.
     */
    void setLockedMovimentiRisto(boolean locked){
        if(rowCustomAdapter != null && !rowCustomAdapter.isEmpty())
            dbHandler.updateLockedFlagMovimentiRisto(thisTavolo, cassiere, locked);
    }

}
