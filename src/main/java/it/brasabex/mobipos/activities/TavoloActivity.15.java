package it.brasabex.mobipos.activities;

import android.content.Intent;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.CambioContiBancoDialog;
import it.brasabex.mobipos.dialogs.CopertiDialog;
import it.brasabex.mobipos.dialogs.ManceDialog;
import it.brasabex.mobipos.dialogs.RichiamaContoDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditAsportoDialog;
import it.brasabex.mobipos.dialogs.asporto.AsportoCalendarDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeBilanceWorker;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.HashMap;

public class TavoloActivity extends BancoAbstractActivity {

    private Tavolo thisTavolo;
    private Sala thisSala;
    private RowRistoCustomAdapter rowCustomAdapter;

    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;

    private CopertiDialog copertiDialog;

    private int nTurno;

    @Override
    protected Intent createIntent(Class<?> cls) {
        Intent intent = super.createIntent(cls);
        intent.putExtra("SRZ_OBJ_TAVOLO", thisTavolo);
        intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
        intent.putExtra("COME_FROM_TAVOLO", true);
        return intent;
    }

    @Override
    public Venban getLastVenban() {
        return dbHandler.getLastVenbanByTavoloAndSalaAndConto(thisTavolo.getId(), thisSala.getId());
    }

    @Override
    public void startBillAndReload() {
        retryLastBillOrCreateNew();
        new TotalWorker(this, true, true, true).execute();
    }

    @Override
    public boolean removeArrotondamento() {
        // Only the rounding row of the current account is removed.
        return dbHandler.checkAndDeleteMovimentoRistoArrotondamento(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
    }

    @Override
    public ItemFiscaleStampa getItemFiscaleStampa(Venban venban, String cliente, double importo, double daIncassare, double importoFiscale, double attualeContoCliente, double resto, int statoBTR, HashMap<String, ElectronicPaymentStructure> paymentMap, VenditaVoceGenerica vociIngressoUscita, String formState) {
        // Fidelity is null when no card object is set.
        Fidelity fidelity = getFidelityObj() != null ? getFidelityObj().getFidelity() : null;
        return new ItemFiscaleStampa(cassiere, pc, pv, venban, thisTavolo, thisSala, dbHandler.getVenbanRowsBy(venban.getId(), 0L, false),
                cliente, fidelity, importo, daIncassare, attualeContoCliente, importoFiscale, resto, statoBTR, paymentMap, cloudOrdini, vociIngressoUscita, formState, cardBasicInserted);
    }

    private void checkPrintComanda(OperationType ope) {
        // ASPORTO skips the whole comanda check and never reaches the print prompt.
        if (ope.equals(OperationType.ASPORTO)) {
            openAsporto();
            return;
        }

        // For a table that is not asporto/domicilio, on a pc with no kitchen or comanda printing,
        // the printed flag for this table and account is updated with false before checking what
        // is left to transmit.
        if (!thisTavolo.isTipoAspDom() && !dbHandler.haveKitchenOrStpComande(pc.getId()))
            dbHandler.updateStampatoComandaByTavoloAndSala(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false);

        // No prompt is shown when avanza turno is set on the pc or nothing is left to send to
        // comande or kitchen. Otherwise the user is asked whether to print before leaving.
        if (pc.isAvanzaTurnoComanda() || (!dbHandler.checkMovimentiRistoToTrasmit(thisTavolo) && !dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo))) {
            //Has already been printed by movements or avanza turno has been checked
            switch (ope) {
                case GOTOGESTIONESALE:
                    // Table state is only updated for a real table; banco (id 0 or sala 0) is left
                    // as it is.
                    if (thisTavolo.getId() != 0 && thisTavolo.getIdSala() != 0)
                        dbHandler.checkStatoTavolo(thisTavolo, pc.getAggiornaStatoTavoloChiusuraConto(), true);
                    goToGestioneSale();
                    break;
                case LOGOUT:
                    actionLogout();
                    break;
                case BANCO:
                    // Pressing BANCO while already on banco (id 0) does nothing.
                    if (thisTavolo.getId() != 0)
                        openBanco();
                    break;
            }
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.notPrintMovmentPrint);
        // Yes hands the same operation to printComandaHandler. No repeats the switch above, so
        // both branches must be kept in step.
        dialog.setPositiveButton(R.string.yes, view -> printComandaHandler(ope));
        dialog.setNegativeButton(R.string.no, view -> {
            switch (ope) {
                case GOTOGESTIONESALE:
                    if (thisTavolo.getId() != 0 && thisTavolo.getIdSala() != 0)
                        dbHandler.checkStatoTavolo(thisTavolo, pc.getAggiornaStatoTavoloChiusuraConto(), true);
                    goToGestioneSale();
                    break;
                case LOGOUT:
                    actionLogout();
                    break;
                case BANCO:
                    if (thisTavolo.getId() != 0)
                        openBanco();
                    break;
            }
        });
        dialog.show();
    }

    /**
     * Method invoked for the new movement inserted from listener
     *
     * @param rivVen New Movement
     */
    @Override
    public void updateRighi(RigaVenditaAbstract rivVen, boolean hasExtraData) {
        // A null row still refreshes the list and the status bar.
        if (rivVen != null) {
            // Rows with extra data are not added to the adapter here; the refresh with
            // hasExtraData set is relied on to show them.
            if (!hasExtraData)
                rowCustomAdapter.add((MovimentoRisto) rivVen);
            manageDisplayNewRow(rivVen);
        }
        aggiornaListViewMovimenti(hasExtraData, true);
        setBottomStatusbar();
    }

    private void goToGestioneSale() {
        // Without the restaurant module there is no room view: an asporto returns to banco,
        // anything else just reloads.
        if (ao.isModuloRistorazione()) {
            Intent intent = new Intent(TavoloActivity.this, GestioneSaleActivity.class);
            if (thisTavolo instanceof Asporto)
                intent.putExtra("SRZ_OPEN_ASPORTO", true);
            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            ActivityController.goTo(TavoloActivity.this, intent);
        } else {
            if (thisTavolo instanceof Asporto) {
                openBanco();
            } else {
                reloadTavolo();
            }
        }
    }

    private void actionLogout() {
        // The display is closed and the cashier marked logged out before the login screen opens.
        manageDisplayClose();
        dbHandler.setLoggedOutCassiere(cassiere.getId());
        ActivityController.goTo(TavoloActivity.this, LoginActivity.class);
    }

    private void openAsporto() {
        if (thisTavolo instanceof Asporto) {
            if (ao.isModuloRistorazione())
                goToGestioneSale();
            else
                asportoCalendarNew(false);
        } else {
            // Only when leaving banco with movements already on its account is the user asked to
            // move that account into the new asporto.
            if (thisTavolo.getId() == 0 && thisSala.getId() == 0 && dbHandler.containsMovements(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.newAsporto, R.string.newAsportoFromTavolo);
                dialog.setPositiveButton(R.string.confirm, view -> asportoCalendarNew(true));
                dialog.setNegativeButton(R.string.no, view -> asportoCalendarNew(false));
                dialog.show();
            } else
                asportoCalendarNew(false);
        }
    }

    @Override
    protected void checkAsportoCall(String riferimento, Cliente clienteObj) {
        // Same rule as openAsporto: the move is offered only from banco with existing movements.
        if (thisTavolo.getId() == 0 && thisSala.getId() == 0 && dbHandler.containsMovements(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
            ConfirmDialog dialog = new ConfirmDialog(this, R.string.newAsporto, R.string.newAsportoFromTavolo);
            dialog.setPositiveButton(R.string.confirm, view -> openAsportoFromCall(riferimento, clienteObj, true));
            dialog.setNegativeButton(R.string.no, view -> openAsportoFromCall(riferimento, clienteObj, false));
            dialog.show();
        } else
            openAsportoFromCall(riferimento, clienteObj, false);
    }

    private void openAsportoFromCall(String riferimento, Cliente clienteObj, boolean isDefaultConto) {
        NewOrEditAsportoDialog dialog = NewOrEditAsportoDialog.instance(cassiere, clienteObj, riferimento, isDefaultConto ? thisTavolo : null);
        dialog.setOnDismissListener(dialogInterface -> {
            // Dismissing without an asporto stays on this activity.
            if (dialog.getAsporto() != null) {
                Asporto asporto = dialog.getAsporto();
                // The reference is recomputed for the asporto's own account number before any move
                // or launch.
                asporto.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, asporto, asporto.getnConto()));
                if (isDefaultConto)
                    dbHandler.spostaContoBancoNelTavolo(thisTavolo.getnConto(), asporto, asporto.getnConto());
                Intent intent = new Intent(TavoloActivity.this, TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                intent.putExtra("SRZ_OBJ_TAVOLO", asporto);
                ActivityController.goTo(TavoloActivity.this, intent);
            }
        });
        dialog.show(getSupportFragmentManager());
    }

    private void asportoCalendarNew(boolean isDefaultConto) {
        AsportoCalendarDialog dialog = AsportoCalendarDialog.instance(cassiere, isDefaultConto ? thisTavolo : null);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.getSelectedAsporto() != null) {
                Asporto asporto = dialog.getSelectedAsporto();
                asporto.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, asporto, asporto.getnConto()));
                // Here the banco account is moved whenever the dialog reports a created asporto,
                // independent of isDefaultConto.
                if (dialog.isCreateAsporto())
                    dbHandler.spostaContoBancoNelTavolo(thisTavolo.getnConto(), asporto, asporto.getnConto());
                Intent intent = new Intent(TavoloActivity.this, TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                intent.putExtra("SRZ_OBJ_TAVOLO", asporto);
                ActivityController.goTo(TavoloActivity.this, intent);
            }
        });
        dialog.show(getSupportFragmentManager());
    }

    private void openBanco() {
        // The current table is released before the banco activity is opened; thisTavolo is still
        // read afterwards for the log and the sala id.
        destroyTavolo();
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "CLICCATO TASTO BANCO");
        // Banco is a Tavolo with id 0. Elsewhere in this class, id 0 with sala 0 is what
        // identifies banco.
        Tavolo tavoloBanco = new Tavolo(0, getResources().getString(R.string.banco), 0, 0, 0, 1, 0, 0, 0, 0, 0);
        Intent intent = createIntent(TavoloActivity.class);
        // The command reference is built for the new banco's nConto before the object is put in
        // the intent.
        tavoloBanco.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(TavoloActivity.this, tavoloBanco, tavoloBanco.getnConto()));
        intent.putExtra("SRZ_OBJ_TAVOLO", tavoloBanco);
        // Carries the sala id of the table being left.
        intent.putExtra("SRZ_COME_FROM_ANOTHER_TAVOLO", thisTavolo.getIdSala());
        intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
        ActivityController.goTo(TavoloActivity.this, intent);
    }

    /**
     * Without the restaurant module every row gets turn 1. With it, turn 0 is given only to a
     * product marked immediate on a table whose id and sala are both non-zero. Everything else,
     * including banco and a null product, gets nTurno.
     */
    private int getTurnoByProd(Prodotto pr) {
        if (ao.isModuloRistorazione()) {
            if (thisTavolo.getId() != 0 && thisTavolo.getIdSala() != 0) {
                if (pr == null) {
                    return nTurno;
                } else {
                    if (pr.isTurnoImmediato()) {
                        return 0;
                    } else {
                        return nTurno;
                    }
                }
            }
            return nTurno;
        }
        return 1;
    }

    private void checkAddCopertiOnLoad(boolean checkAcconto) {
        // Covers are forced only if the sala requires them, the cashier may not skip them and the
        // account has none yet.
        if (thisSala.getCopertoObbligatorio() && !cassiere.getSaltaCoperto() && dbHandler.getCopertiFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false) == 0) {
            // Prevents a second covers dialog on top of one already showing.
            if (copertiDialog == null || !copertiDialog.isShowing()) {
                copertiDialog = new CopertiDialog(this, pc, getIdListino(), cassiere, thisTavolo, thisSala);
                copertiDialog.setOnDismissListener(dialogInterface -> {
                    // Closing the dialog without inserting covers leaves the table for the room
                    // view.
                    if (!copertiDialog.isIserted())
                        goToGestioneSale();
                    else {
                        // Load order is covers, then deposit, then bill; without the deposit step
                        // only the rows reload.
                        if (checkAcconto)
                            checkAddAccontoOnLoad();
                        else
                            reloadRows();
                    }
                });
                copertiDialog.show();
            }
        } else {
            if (checkAcconto)
                checkAddAccontoOnLoad();
            else
                reloadRows();
        }
    }

    @Override
    protected void checkListinoPianificazione(boolean isClient) {
        // The listino is taken from the last movement on this table, sala and account.
        super.checkListinoPianificazione(isClient, dbHandler.getLastIdListinoByMovment(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()), thisSala.getId());
    }

    @Override
    public void launchBarcodeBilance(Barcode bar) {
        new BarcodeBilanceWorker(this, bar, (resultState, metaData) -> {
            // A result state of 0 is treated as success; any other value shows the error and
            // refocuses the barcode field.
            if (resultState == 0) {
                reloadRows();
            } else {
                showErrorDialogAndBarcodeFocus();
            }
        }).execute();
    }

    @Override
    public ArrayList<? extends RigaVenditaAbstract> getRows() {
        return rowCustomAdapter.getItems();
    }

    private void selectContoDialog() {
        removeGiftCardInVendita();
        // Gift cards and prepaid entries are cleared from the current account before switching.
        dbHandler.removePrepagateTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        // Banco recalls a stored account; a real table switches between its numbered accounts
        // instead.
        if (thisTavolo.getId() == 0 && thisSala.getId() == 0) {
            RichiamaContoDialog dialog = new RichiamaContoDialog(this, cassiere, thisTavolo.getConto());
            dialog.setOnDismissListener(di -> completeLoadConto(dialog.getSelectedConto()));
            dialog.show();
        } else {
            CambioContiBancoDialog dialog = new CambioContiBancoDialog(this, thisTavolo.getnConto());
            dialog.setOnDismissListener(di -> {
                // The new account number must be set first, since every following step reads
                // thisTavolo.getnConto().
                thisTavolo.setnConto(dialog.getSelectedConto());
                cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);
                checkScontrinoEnabled();
                checkListinoPianificazione(false);
                thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, thisTavolo, thisTavolo.getnConto()));
                aggiornaListViewMovimenti(true);
                retryLastBillOrCreateNew();
            });
            dialog.show();
        }
    }

    @Override
    public Tavolo getCurrentTavolo() {
        return thisTavolo;
    }

    @Override
    public Cliente getClienteByConto() {
        // Only a positive booking id is looked up, and its customer is returned only when it has a
        // tax code or VAT number.
        if (thisTavolo.currentBooking() > 0) {
            Cliente clienteByConto = dbHandler.getBooking(thisTavolo.currentBooking()).getCliente();
            if (!clienteByConto.getCf().isEmpty() || !clienteByConto.getPiva().isEmpty()) {
                return clienteByConto;
            }
        }
        return null;
    }

    private void checkAddAccontoOnLoad() {
        // An account that already holds a deposit is not offered a second one.
        if (dbHandler.containsAcconto(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())) {
            startBillAndReload();
        } else {
            BookingOnline booking = dbHandler.getBooking(thisTavolo.currentBooking());
            if (booking != null && booking.getAcconto() != 0) {
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.addAccontoTitle, R.string.addAccontoBookingMessage);
                dialog.setPositiveButton(R.string.yesInsert, view -> {
                    // The deposit is written as a negative row, e.g. a booking deposit of 20.00
                    // gives unit price and amounts of -20.00 with quantity 1.
                    RigaVenditaAbstract rivVen = newRigaVendita(0L, 0, 0, 1, 0L, 0, "AC", pv.getDescAcconto(), pv.getDescAcconto(), "", "", 0.0, 1.0, -booking.getAcconto(), -booking.getAcconto(), -booking.getAcconto(), 1, 0L, false, false);
                    rivVen.setId(saveRiga(rivVen));
                    MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "AGGIUNTO ACCONTO TAVOLO EURO : " + booking.getAcconto());
                    // An id of 0 or less means the row was not saved; the bill is still reloaded
                    // afterwards.
                    if (rivVen.getId() > 0)
                        dbHandler.writeVenbanAcconto(rivVen);
                    else
                        showErrorDialogAndBarcodeFocus();
                    startBillAndReload();
                });
                dialog.setNegativeButton(R.string.no, view -> startBillAndReload());
                dialog.show();
            } else {
                startBillAndReload();
            }
        }
    }

    @Override
    protected void checkInsertMance(final CloseOperation operation) {
        // The tip prompt needs all of: tips at closing enabled, a positive total, the MANCE key
        // for the cashier, and at least one configured tip. Every path then ends in
        // checkPagamenti.
        if (pv.isManciaAChiusura() && getTotaleBanco() > 0 && dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.MANCE, cassiere.getId())) {
            ArrayList<Mancia> myMance = dbHandler.getMance();
            if (!myMance.isEmpty()) {
                // The last argument is the tip already on the bill, e.g. 52.00 total minus 50.00
                // without tips gives 2.00.
                ManceDialog dialog = new ManceDialog(this, myMance, getTotaleBancoMenoMance(), Utils.substract(getTotaleBanco(), getTotaleBancoMenoMance()));
                dialog.setOnDismissListener(di -> {
                    if (dialog.getSelect() != null) {
                        double importo = addMancia(0, dialog.getSelect(), operation);
                        // Rows are reloaded only when a positive tip was actually added.
                        if (importo > 0)
                            reloadRows();
                        checkPagamenti(operation);
                    } else
                        checkPagamenti(operation);
                });
                dialog.show();
                return;
            }
        }
        checkPagamenti(operation);
    }

    @Override
    public boolean canCloseNegative() {
        // Returned products that are not excluded from fiscal printing allow a negative close only
        // when the return total is 0 and a withdrawal payment is present. Without such products it
        // is always allowed.
        if (dbHandler.thereAreProductsResoNotEscludiFiscale(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false)) {
            if (dbHandler.getTotaleReso(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()) == 0) {
                //Allowed only when a withdrawal payment is present
                if (dbHandler.getTotalePagamentoPrelievo(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()) > 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean haveResoEscludiFiscali() {
        return dbHandler.thereAreProductsResoEscludiFiscale(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false);
    }

    @Override
    public Sala getCurrentSala() {
        return thisSala;
    }

    @Override
    public MovimentoRisto getServizio(FilterMovTavolo filter) {
        return dbHandler.getServizioBy(thisTavolo, filter);
    }

    @Override
    public boolean removeMovimento(MovimentoRisto movimentoRisto) {
        return dbHandler.deleteMovimentoRistoById(movimentoRisto, "RemoveMovimento", cassiere);
    }

    @Override
    public boolean havePrelievi() {
        return dbHandler.getTotalePagamentoPrelievo(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()) > 0;
    }

    @Override
    public void addRowToCopy(RigaVenditaAbstract prodRow) {
        // Rows are copied only while a copy tree exists; otherwise the call does nothing.
        if (copyOfMovimentiRisto != null)
            copyOfMovimentiRisto.addChild((MovimentoRisto) prodRow);
    }

    protected MovimentoRisto createMovimento(Prodotto prodObj, int rowType, long rowId, int idListino, String unitaBase, String unitaRow, double qty, double weightRow, double discount, double priceRow, double importoRow, long idUtente, boolean cassiereMode) {
        // The amount argument is recomputed as priceRow * weightRow (e.g. 2.50 × 3 = 7.50). The
        // caller's importoRow is passed on in the ricarico position of the longer overload.
        return createMovimento(prodObj, rowType, rowId, idListino, unitaBase, unitaRow, qty, weightRow, discount, priceRow, priceRow * weightRow, importoRow, idUtente, cassiereMode);
    }

    protected MovimentoRisto createMovimento(Prodotto prodObj, int rowType, long rowId, int idListino, String unitaBase, String unitaRow, double qty, double weightRow, double discount, double priceRow, double importoRow, double ricarico, long idUtente, boolean cassiereMode) {
        // The turn comes from getTurnoByProd rather than from the caller. The first listino
        // argument is always getIdListino(); the idListino parameter travels separately.
        return createMovimento(prodObj.getId(), prodObj.getIdIva(), getIdListino(), rowType, rowId, idListino, unitaBase, prodObj.getDescrizione(), prodObj.getDescrizioneScontrino(), "", unitaRow, qty, weightRow, discount, priceRow, importoRow, getTurnoByProd(prodObj), ricarico, idUtente, cassiereMode);
    }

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

        static OperationType getByCloseOperation(CloseOperation operation) {
            // Any close operation other than SUBTOTAL, DIVCONTO or CARTE maps to CONTANTI.
            switch (operation) {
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
}
