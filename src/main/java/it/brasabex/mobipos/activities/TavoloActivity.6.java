package it.brasabex.mobipos.activities;

import android.text.Html;
import android.view.View;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.OperatorePasswordDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.Turno;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.anagrafica.booking.UpdateStateBookingWorker;
import it.brasabex.mobipos.workers.risto.UpdateStatoAsportoWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.LinkedList;

public class TavoloActivity extends BancoAbstractActivity {

    private Sala thisSala;
    private Tavolo thisTavolo;
    private RowRistoCustomAdapter rowCustomAdapter;
    private int nTurno;

    private long numeroTicket = 0;

    enum OperationType{
        GOTOGESTIONESALE, NOTHING, LOGOUT, SUBTOTALE, CONTANTI, DIVCONTO, CARTE, BANCO, ASPORTO;

        /**
         * Any close operation without its own value, including cash, maps to CONTANTI.
         */
        static OperationType getByCloseOperation(CloseOperation closeOperation){
            return switch (closeOperation) {
                case SUBTOTAL -> SUBTOTALE;
                case DIVCONTO -> DIVCONTO;
                case CARTE -> CARTE;
                default -> CONTANTI;
            };
        }
    }

    private void startToCompleteOperation(CloseOperation closeOperation) {
        double imp = getTotaleBanco();
        double digitato = -1;
        // The automatic service charge is added only once per bill, and only when the room has a
        // positive percentage and the bill is above zero. The total is then read again so that the
        // cash check below includes the service.
        if (thisSala.isServizioAutomatico() && thisSala.getServizioPerc() > 0 && imp > 0) { //Ho il servizio automatico su questa sala
            if (!dbHandler.containsServizio(thisTavolo, FilterMovTavolo.ALL)) { //Verifico che il servizio sia presente nel conto
                doTastoFuzioneOperation(TastoFunzione.Operazione.SERVIZIO_PERC);
                imp = getTotaleBanco();
            }
        }

        // digitato stays -1 unless cash was typed in. Less than the total stops the closing and
        // clears the typed digits.
        if (closeOperation.ordinal() == CloseOperation.CONTANTI.ordinal() && imp > 0 && getTotaleByDigits() > 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "CONTANTI DIGITATI " + digits.getText().toString().trim() + " | Totale " + imp);
            digitato = getTotaleByDigits();
            if (digitato < imp) {
                MessageController.generateMessage(this, DialogType.WARNING, R.string.totalDigit, v -> resetDigits());
                return;
            }
        }
        // && binds tighter than ||, so the bill is closed here directly when the table id is not
        // positive with the comanda print method on, when the cashier has no automatic comanda
        // print, or when nothing is left to send to the bar or the kitchen; otherwise the comanda
        // is sent first.
        if (pc.getMetodoStampaComanda() && thisTavolo.getId() <= 0 || !cassiere.isStampaComandaAutomatica()
                || !dbHandler.checkMovimentiRistoToTrasmit(thisTavolo) && !dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
            setLockedMovimentiRisto(true);
            // When the thermal stub is launched, the receipt is printed and the chosen operation
            // is skipped.
            if (launchTallonTermica()) {
                stampaScontrinoContanti(-1);
                return;
            }

            switch (closeOperation) {
                case SUBTOTAL -> {
                    // A subtotal on a bill of zero or less prints the receipt straight away
                    // instead of opening the subtotal.
                    if (getTotaleBanco() <= 0) {
                        stampaScontrinoContanti(-1);
                        return;
                    }
                    // Rows are marked as in the bill before the list is refreshed, so the subtotal
                    // reflects them.
                    dbHandler.updateMovimentiRistoInConto(thisTavolo, true);
                    aggiornaListViewMovimenti(true);
                    openSubTotal();
                }
                case CONTANTI -> {
                    if (imp > 0 && checkDrawerIsActive()) {
                        pagamentoContantiCassetto(false);
                    } else {
                        stampaScontrinoContanti(digitato);
                    }
                }
                case DIVCONTO -> openDivisioneConto();
                case CARTE -> {
                    if (activeElettronics()) {
                        progressPos = new CustomProgressDialog(this, R.string.waiting, R.string.startPosPayment);
                        progressPos.show();
                        launchPaymentPos(imp);
                    } else {
                        stampaScontrinoCarte();
                    }
                }
            }
        } else if (pc.getInfoComandaAggiuntiva() && thisSala.getId() == 0 && thisTavolo.getId() == 0) {
            openTipoServizioDialog(OperationType.getByCloseOperation(closeOperation));
        } else {
            launchComanda(OperationType.getByCloseOperation(closeOperation));
        }
    }

    private void checkPrintValoriNutrizionali(CloseOperation operation) {
        // Asks only when the setting is 2, the module is active and no cloud order is open. The
        // answer is stored as a temporary 1 or 0, and the closing goes on either way.
        if (MobiPOSApplication.getPc(this).getReportValoriNutrizionaliCassa() == 2 && MobiPOSApplication.getAo(this).isModuloValoriNutrizionali() && cloudOrdini == null) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.reportTileValoriNutrizionali);
            dialog.setSubtitle(R.string.requestReportValoriNutrizionali);
            dialog.setPositiveButton(R.string.yes, v -> {
                MobiPOSApplication.getPc(this).setTempReportValoriNutrizionaliCassa(1);
                startToCompleteOperation(operation);
            });
            dialog.setNegativeButton(R.string.no, v -> {
                MobiPOSApplication.getPc(this).setTempReportValoriNutrizionaliCassa(0);
                startToCompleteOperation(operation);
            });
            dialog.show();
        } else {
            startToCompleteOperation(operation);
        }
    }

    private void updateTurnoBottomStatus() {
        if (ao.isModuloRistorazione()) {
            labelTurno.setText(Html.fromHtml(getString(R.string.infoBancoTurno, nTurno)));
        }
    }

    @Override
    public void setBottomStatusbar() {
        labelBancoInfo.setText("");
        if (ao.isModuloRistorazione()) {
            labelBancoInfo.setText(Html.fromHtml(getString(R.string.infoBancoRisto, thisTavolo.getDescrizione(), thisSala.getDescrizione())));
        }else{
            labelVendita.setText(Html.fromHtml(getString(R.string.infoBancoVendita, dbHandler.getLastVenbanNumber() + 1),63));
        }
        // Runs after the room text so take-away orders show their own line instead.
        if (thisTavolo instanceof Asporto){
            labelBancoInfo.setText(Html.fromHtml(getString(R.string.infoBancoAsporto, thisTavolo.getDescrizione())));
        }
        if (listinoSelected != null) {
            labelListino.setText(Html.fromHtml(getString(R.string.infoBancoListino, Utils.substring(listinoSelected.getDescrizione(), 16))));
        }
        if (cassiere != null && !cassiere.getNominativo().isEmpty()) {
            labelCassiere.setText(Html.fromHtml(getString(R.string.infoBancoCassiere, Utils.substring(cassiere.getNominativo(), 16))));
        }
        Tavolo bancoByTavoloAndSala = dbHandler.getTavoloById(thisTavolo.getId());
        labelConto.setVisibility(View.GONE);
        // The conto label is always shown on the banco, and on other tables only when they hold
        // more than one conto.
        if (thisTavolo.getId() == 0 || (bancoByTavoloAndSala != null && bancoByTavoloAndSala.getnConto() > 1)){
            labelConto.setVisibility(View.VISIBLE);
            labelConto.setText(("C" + thisTavolo.getDescrizioneConto()));
        }
        updateTurnoBottomStatus();
    }

    @Override
    public RigaVenditaAbstract newRigaVendita(long idGiacenza, int idIva, int idCategoria, int idStampante, long idArticolo, int idAdd, String codice, String codiceAlfa, String descrizione, String note, String unitaM, double prezzo, double qta, double sconto, double prezzoScontato, double prezzoTotale, int typR, long idScontoObj, boolean isPrintable, boolean isEsternalNumberOfDish) {
        int aliquotaIva = idIva;

        // An id of 0 means no VAT was given, so the last VAT id used on this table, room, conto
        // and idAdd is reused.
        if (idIva == 0)
            aliquotaIva = dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), idAdd);

        String cardFidelityString = getNumCardFidelity();

        return new MovimentoRisto(
                    idGiacenza,
                    aliquotaIva,
                    idCategoria,
                    getIdListino(),
                    cassiere.getId(),
                    idStampante,
                    idArticolo,
                    idAdd,
                    thisTavolo.getId(),
                    thisSala.getId(),
                    codice,
                    codiceAlfa,
                    descrizione,
                    "",
                    unitaM,
                    prezzo,
                    qta,
                    sconto,
                    prezzoScontato,
                    prezzoTotale,
                    DateController.internToday(),
                    DateController.internToday(),
                    cardFidelityString,
                    thisTavolo.getnConto(),
                    isEsternalNumberOfDish ? 0 : nTurno,
                    typR,
                    getTotaleBanco(),
                    0,
                    0,
                    "",
                    0,
                    "",
                    0,
                    0,
                    idScontoObj,
                    isPrintable,
                    0);
        }

    @Override
    public double getTotaleImponibile(FilterMovTavolo filter) {
        double imponibile = 0;
        AliquotaIva aliquotaIva = null;
        for (MovimentoRisto movimentoRisto : dbHandler.getMovimentBy(thisTavolo, filter, false).toValueList()) {
            // Only consecutive rows with the same VAT id reuse the looked-up rate; a change of id
            // triggers a fresh lookup.
            if (aliquotaIva == null || aliquotaIva.getId() != movimentoRisto.getIdIva())
                aliquotaIva = dbHandler.getAliquotaIvaById(movimentoRisto.getIdIva());
            // Takes the VAT out of a VAT-included total: 12.20 at 22% gives 12.20 / 122 * 100 =
            // 10.00. Each row is rounded before it is added, so the sum can differ slightly from
            // rounding the grand total once.
            imponibile += Precision.round(movimentoRisto.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, 4);
        }
        return imponibile;
    }

    @Override
    public long saveRiga(RigaVenditaAbstract row){
        return dbHandler.newMovimentoRisto((MovimentoRisto) row);
    }

    @Override
    public double getTotaleBanco(){
        return dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
    }

    @Override
    public double getTotaleBancoNotInconto(){
        return dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO, false);
    }

    @Override
    public double getTotaleBancoMenoMance(){
        return dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), true);
    }

    @Override
    public double getTotaleBancoInConto(){
        return dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.INCONTO);
    }

    @Override
    public double getTotaleBancoInContoMenoMance(){
        return dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.INCONTO, true);
    }

    @Override
    public boolean prodottoEsclusoFiscale(boolean escludiFiscale){
        return dbHandler.thereAreProductsEscludiFiscale(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), escludiFiscale);
    }

    @Override
    public int getCoperti(boolean contaPrecedenti){
        return dbHandler.getCopertiFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), contaPrecedenti);
    }

    @Override
    public boolean haveReso(){
        return dbHandler.isTavoloHaveReso(thisTavolo);
    }

    @Override
    public boolean onlyReso(){
        return dbHandler.isTavoloOnlyReso(thisTavolo);
    }

    @Override
    public boolean completeOperation(Venban venban, OpCashierType oct){
        // Rows are erased before the cloud order and the booking are cleared, and the result is
        // returned on every path.
        boolean isDelete = ereaseMovimentiAndReloadData(this, venban);
        if (cloudOrdini != null) {
            dbHandler.deleteOrdiniCloud(cloudOrdini);
            cloudOrdini = null;
        }
        // A booking linked to the table has its state updated in the background. The conto's
        // booking id is cleared whether or not one was set.
        if (thisTavolo.currentBooking() > 0) {
            new UpdateStateBookingWorker(this, cassiere, dbHandler.getBooking(thisTavolo.currentBooking()), (progress, message) -> {
                MessageController.generateMessage(this, true, message);
            }).execute();
        }
        thisTavolo.getContoSelected().setIdBooking(0);
        // Tables other than the banco (id 0) go back to room management unless the operation logs
        // the operator out. The banco stays on this screen.
        if (thisTavolo.getId() != 0) {
            // Only take-away orders with no room are marked as receipted.
            if (thisTavolo.getIdSala() == 0 && thisTavolo instanceof Asporto) {
                new UpdateStatoAsportoWorker(this, (Asporto) thisTavolo, Asporto.Stato.SCONTRINATO, venban, null).execute();
            }
            if (!logOutOperatoreByOperation(oct)) {
                resetFidelityCard();
                goToGestioneSale();
                return isDelete;
            }
        }
        resetFidelityCard();
        unLockProduct();
        logOutOperatoreByOperation(oct);
        return isDelete;
    }

    @Override
    public Venban getCurrentVenban(){
        int nScontrino = dbHandler.getLastVenbanNumber();
        double totaleBanco = 0;
        double totaleBancoScontato = 0;
        double qtyTotal = 0;
        TreeNode<MovimentoRisto> dataBaseRowTree = dbHandler.getMovimentBy(thisTavolo, FilterMovTavolo.INCONTO, false);
        dataBaseRowTree = MobiposController.raggruppaMovimenti(dataBaseRowTree, false, getDecimali());
        for (MovimentoRisto mC : dataBaseRowTree.toValueList()) {
            // Quantity counts only sale rows with positive quantity. Both totals are summed from
            // the grouped rows and rounded to 2 decimals.
            if (mC.getQty() > 0 && mC.isRowVendita()) qtyTotal += mC.getQty();
            totaleBancoScontato += (mC.getPrezzoScontato() * mC.getQty());
            totaleBanco += mC.getTotale();
        }
        totaleBanco = Precision.round(totaleBanco, 2, 4);
        totaleBancoScontato = Precision.round(totaleBancoScontato, 2, 4);
        VenbanFidelity venbanFidelity = new VenbanFidelity();
        if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
            venbanFidelity = new VenbanFidelity(currentFidelitySaleObject.getFidelity().getId(), currentFidelitySaleObject.getFidelity().getNumCard(), currentFidelitySaleObject.getPuntiGuadagniati(), currentFidelitySaleObject.getPuntiUsati());
        }
        // Receipt number is the last stored number as read, not incremented here. The status bar
        // shows that number plus one.
        Venban venban = new Venban(0L, pv.getId(), pc.getId(), nScontrino, 1, 0d, 0d, 0d, 0d, 0d, 0d, cassiere.getId(), DateController.internToday(), DateController.internToday(), DateController.internToday(), qtyTotal, totaleBanco, 0, thisTavolo.getnConto(), 0, "PR", "", totaleBancoScontato, 0, 0, thisTavolo.getId(), thisSala.getId(), numeroTicket, 0, 0, 0, "", 0, 0, "", 0, 0d, new ArrayList<>(), 0, 0L, false, 0L, "", DateController.internToday(), venbanFidelity, 0L, 0, thisTavolo.currentBooking());
        long idVenban = dbHandler.newVenban(venban);
        // The ticket counter advances even if the insert failed. Rows are written only for a valid
        // id.
        incrementaNumeroTicket();
        venban.setId(idVenban);
        if (idVenban > 0)
            MobiposController.writeVenbanMovRisto(this, venban, pc, pv, getIdListino(), getTaraByTaraObj(), dataBaseRowTree);
        return venban;
    }

    private void updateActionItemAvanzaTurno(boolean add){
        // Only applies when turns are not advanced by the comanda and the cashier manages turns.
        if (!pc.isAvanzaTurnoComanda() && cassiere.getGestioneTurni()){
            ActionItem toChange;
            int turnoAttuale = dbHandler.getCurrentTurnoByTavoloAndSalaAndNConto(thisTavolo);
            int turnoSuccessivo = dbHandler.getNextTurnoByTavoloAndSalaAndNConto(thisTavolo, turnoAttuale);
            int turnoMassimo = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
            toChange = funzioniQuickAction.getActionItemByOperation("AVT");
            String toPrint = getResources().getString(R.string.fAvanzaturno) + " ";
            // Title shows the turn after the one being launched, capped at the maximum. With
            // current 1, next 2 and max 4, the title reads 3 and turn 2 is launched. Once the
            // maximum is reached, only the title changes.
            if (turnoAttuale < turnoMassimo && add) {
                if ((turnoSuccessivo + 1) >= turnoMassimo) {
                    toPrint = toPrint + turnoMassimo;
                } else if (turnoSuccessivo >= 1) {
                    toPrint = toPrint + (turnoSuccessivo + 1);
                }
                if (toChange != null) {
                    toChange.setTitle(toPrint);
                    funzioniQuickAction.setActionItemWithId(toChange);
                }
                launchAvanzaTurno(new Turno(turnoSuccessivo, "Turno " + turnoSuccessivo));
            } else {
                toPrint += turnoSuccessivo;
                if (toChange != null) {
                    toChange.setTitle(toPrint);
                    funzioniQuickAction.setActionItemWithId(toChange);
                }
            }
            // With no rows left, the stored turn advances are dropped and numbering starts again
            // at 1.
            if (rowCustomAdapter.isEmpty()){
                dbHandler.deleteAvanzaTurni(thisTavolo);
                nTurno = 1;
            }
            updateTotalImport();
        }
    }

    @Override
    public void resetMovimentiLoaded(){
        if (dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())){
            // The turn is read again after deletion, so it reflects whatever turns remain stored.
            nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
            rowCustomAdapter.resetMovimentiRisto(new TreeNode<>(), false);
            WriteOnPresentationDisplay(pc, 0, 0);
            resetFidelityCard();
            updateTotalImport();
            manageDisplayOpen();
        }else{
            showErrorDialogAndBarcodeFocus();
        }
    }

    @Override
    protected void deleteOperation(String title, DialogType dialogType, View.OnClickListener listener){
        super.deleteOperation(title, dialogType, listener);
        // Rows are unlocked after any delete. A removed rounding row needs a list refresh.
        setLockedMovimentiRisto(false);
        if (removeArrotondamento())
            aggiornaListViewMovimenti(true);
        if (dialogType != null) {
            try {
                // A failure while showing the message is only printed and never stops the delete.
                MessageController.generateMessage(this, dialogType, title, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateSelected() {
        listview.scrollToPosition(rowCustomAdapter.getListViewPosition());
    }

    @Override
    public void changeOperatorRequest(Cassiere cassiere){
        MainLogger.getInstance(getMContext()).writeLog(thisTavolo, "CAMBIO OPERATORE : " + this.cassiere.getNominativo() + " -> " + cassiere.getNominativo());
        removeGiftCardInVendita();
        // Gift cards and prepaid rows are removed before the operator check, so they are dropped
        // even if the change is cancelled.
        dbHandler.removePrepagateTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        // An operator already logged in takes over the bills without a password.
        if (dbHandler.getLoggedInCassiere(cassiere.getId())){
            if (operatoriChoiceDialog != null && operatoriChoiceDialog.isShowing())
                operatoriChoiceDialog.dismiss();
            new SpostaContiOperatoreWorker(this, cassiere).execute();
        }else {
            // An open password dialog is reused. The dismiss listener is set again each time,
            // replacing the previous one.
            if (operatorePasswordDialog == null || !operatorePasswordDialog.isShowing()){
                operatorePasswordDialog = new OperatorePasswordDialog(this, true);
                operatorePasswordDialog.show();
            }
            operatorePasswordDialog.setOnDismissListener(dialog -> {
                if (operatorePasswordDialog.getCassiere() != null){
                    if (operatoriChoiceDialog != null && operatoriChoiceDialog.isShowing())
                        operatoriChoiceDialog.dismiss();
                    // Choosing the same operator again does nothing. Pending messages for the new
                    // operator are shown first, and the bills move when that dialog closes.
                    if (this.cassiere.getId() != operatorePasswordDialog.getCassiere().getId()){
                        LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(operatorePasswordDialog.getCassiere().getId());
                        if (comunicazioni != null) {
                            if (!comunicazioni.isEmpty()) {
                                ComunicazioniDialog dialogC = new ComunicazioniDialog(this, comunicazioni, operatorePasswordDialog.getCassiere(), true);
                                dialogC.setOnDismissListener(dialog1 -> new SpostaContiOperatoreWorker(this, operatorePasswordDialog.getCassiere()).execute());
                                dialogC.show();
                            } else {
                                new SpostaContiOperatoreWorker(this, operatorePasswordDialog.getCassiere()).execute();
                            }
                        } else {
                            new SpostaContiOperatoreWorker(this, operatorePasswordDialog.getCassiere()).execute();
                        }
                    }
                }else{
                    MainLogger.getInstance(getMContext()).writeLog(thisTavolo, "CAMBIO OPERATORE (ANNULLATA) : " + this.cassiere.getNominativo() + " -> " + cassiere.getNominativo());
                }
            });
        }
    }

}
