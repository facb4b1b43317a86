package it.brasabex.mobipos.activities;

import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.window.OnBackInvokedDispatcher;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.CallIncomingDialog;
import it.brasabex.mobipos.dialogs.PrecontoDialog;
import it.brasabex.mobipos.dialogs.cards.fidelity.FidelityCardListDialog;
import it.brasabex.mobipos.dialogs.choice.OperatoriChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.drawers.automaticcash.VersamentoAutomaticCash;
import it.brasabex.mobipos.workers.drawers.cashmatic.PagamentoCashMatic;
import it.brasabex.mobipos.workers.drawers.cima.VersamentoRequest;
import it.brasabex.mobipos.workers.drawers.glory.GloryInsertCoinStartWorker;
import it.brasabex.mobipos.workers.drawers.logy.CashLogyVersamento;
import it.brasabex.utilslibrary.Utils;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class TavoloActivity extends BancoAbstractActivity {

    private long numeroTicket;
    private Sala thisSala;
    private Tavolo thisTavolo;
    private RowRistoCustomAdapter rowCustomAdapter;
    private boolean CLICK_ON_BACK_TO_SALE = false;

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
         * Any CloseOperation other than SUBTOTAL, DIVCONTO and CARTE maps to CONTANTI. A null
         * argument throws NullPointerException at the switch.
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
                case CONTANTI:
                    return CONTANTI;
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tavolo_activity, menu);

        // Every optional item is hidden first, so each stays hidden unless a check below turns it
        // on. If ao or pc is null, the menu keeps only the default items.
        this.optionMenu = menu;
        // RESET GLI ITEM DI DEFAULT
        this.optionMenu.findItem(R.id.item_notification).setVisible(false);
        this.optionMenu
                .findItem(R.id.item_delivery_notification)
                .setVisible(false);
        this.optionMenu.findItem(R.id.action_gestione_sale).setVisible(false);
        this.optionMenu.findItem(R.id.action_gestione_asporto).setVisible(false);
        this.optionMenu.findItem(R.id.action_preconto).setVisible(false);


        if (ao != null && pc != null) {
            this.optionMenu.findItem(R.id.action_gestione_asporto).setVisible(pc.getGestioneAsporto(pv, this));
            this.optionMenu.findItem(R.id.action_preconto).setVisible(!(pc.getIdModelloPreconto() == 0));
            // Going to banco is offered unless both the table id and its room id are 0.
            this.optionMenu
                    .findItem(R.id.action_go_banco)
                    .setVisible(!(thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0));

            // The drawer item is hidden by default. It is shown when the cashier may open the
            // drawer on an ECR model other than NESSUNA, TERMICA80 and TERMICA57, or when the
            // drawer configuration is paired with the open-drawer function.
            this.optionMenu.findItem(R.id.action_apri_cassetto).setVisible(false);
            // With no cashier, the fidelity, gift card and room items keep the visibility set by
            // the menu resource.
            if (cassiere != null) {
                if ((cassiere.getAperturaCassetto() && pc.getIdModelloEcr() != ModelloEcr.NESSUNA.getId()
                        && pc.getIdModelloEcr() != ModelloEcr.TERMICA80.getId()
                        && pc.getIdModelloEcr() != ModelloEcr.TERMICA57.getId())
                        || (pc.getDrawerConfiguration() != null
                        && pc.getDrawerConfiguration().isAbbinaFunzioneApriCassetto())) {
                    this.optionMenu.findItem(R.id.action_apri_cassetto).setVisible(true);
                }
                // Fidelity needs the cashier permission, the fidelity module and at least one card
                // profile for the current price list. Otherwise the item is hidden and
                // updateFidelity is not called.
                if (!cassiere.getGestioneFidelity()
                        || !ao.isModuloFidelity() || dbHandler.getFidelityCardProfili(getIdListino()).isEmpty()) {
                    this.optionMenu.findItem(R.id.action_fidelity).setVisible(false);
                } else {
                    updateFidelity(0);
                }
                // Gift cards need the prepaid or gift permission, and the fidelity module as well.
                if ((!cassiere.getGestionePrepagate()
                        && !cassiere.getGestioneGift())
                        || !ao.isModuloFidelity()) {
                    this.optionMenu.findItem(R.id.action_gift_card).setVisible(false);
                }
                if (ao.isModuloRistorazione() && !dbHandler.getAllSale(ao.getIdPuntoVendita()).isEmpty()) {
                    this.optionMenu.findItem(R.id.action_gestione_sale).setVisible(true);
                }

            }
            this.optionMenu.findItem(R.id.action_search).setVisible(ao.isModuloRistorazione());
        }
        // Both ids 0 load the queue view; any other table hides the queue item. This test reads
        // the room id from thisSala, while the banco test above reads it from the table.
        if (thisTavolo.getId() == 0 && thisSala.getId() == 0) {
            loadEliminaCodeView();
        } else {
            this.optionMenu.findItem(R.id.item_code).setVisible(false);
        }
        checkPianificazioneActive(thisSala.getId());
        updateCallIncoming();
        return true;
    }


    @Override
    public void updateFidelityRow() {
        // Rows are tagged only when a card is attached; with no card, nothing is written.
        if (getFidelityObj() != null && getFidelityObj().getFidelity() != null) {
            dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), getFidelityObj().getFidelity().getNumCard());
        }
    }

    @Override
    protected void clickGestioneFidelity() {
        super.clickGestioneFidelity();
        // With no card selected this opens the chooser; with a card, it offers removal instead.
        if (currentFidelitySaleObject == null) {
            FidelityCardListDialog dialog = new FidelityCardListDialog(this, cassiere, getIdListino());
            dialog.setOnDismissListener(d -> {
                // Dismissing the chooser without a choice resets the card state, so no partial
                // selection is left behind.
                if (dialog.getFidelitySaleObject() != null) {
                    currentFidelitySaleObject = dialog.getFidelitySaleObject();
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Selezionata fidelity card " + currentFidelitySaleObject.getFidelity().getNumCard() + " - " + currentFidelitySaleObject.getFidelity().getNome() + " " + currentFidelitySaleObject.getFidelity().getCognome() + " PUNTI USATI " + currentFidelitySaleObject.getFidelity().getPuntiUsati() + " PUNTI PRESI " + currentFidelitySaleObject.getFidelity().getPuntiPresi() + " PUNTI DISPONIBILI " + currentFidelitySaleObject.getFidelity().getPuntiDisponibli());
                    dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), currentFidelitySaleObject.getFidelity().getNumCard());
                    aggiornaListViewMovimenti(true);
                    // A fixed-discount profile is applied at once, checked as a cash close.
                    if (currentFidelitySaleObject.getProfiloFidelity().getTipo().isScontoFisso()) {
                        checkFidelityCard(CloseOperation.CONTANTI, false);
                    }
                } else {
                    resetFidelityCard();
                }
                barcodeRequestFocus();
            });
            dialog.show();
        } else {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(getResources().getString(R.string.fidelitycard) + " - " + currentFidelitySaleObject.getFidelity().getNumCard());
            dialog.setSubtitle(R.string.fd_01);
            // Removal clears the card number on the table rows (empty string), updates the rows'
            // in-bill flag and blanks the customer display.
            dialog.setPositiveButton(R.string.fd_02, (v) -> {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Rimossa fidelity card dalla vendita");
                resetFidelityCard();
                dbHandler.updateFidelityMovimentiRistoByTavoloAndSala(thisTavolo, "");
                dbHandler.updateMovimentiRistoInConto(thisTavolo, false);
                aggiornaListViewMovimenti(true);
                WriteOnPresentationDisplay(pc, 0.0, 0.0);
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
            dialog.show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The flag must be set before checkProdottoAsporto, which runs the navigation.
            case R.id.action_gestione_sale:
                CLICK_ON_BACK_TO_SALE = true;
                checkProdottoAsporto(OperationType.GOTOGESTIONESALE);
                break;
            case R.id.action_logout:
                checkProdottoAsporto(OperationType.LOGOUT);
                break;
            // Preconto needs a preconto model (id not 0) and at least one row. The restaurant
            // module asks for details in a dialog; otherwise the current rows print directly.
            // Every exit without printing gives focus back to the barcode field.
            case R.id.action_preconto:
                if (ao != null && pc != null) {
                    if (pc.getIdModelloPreconto() != 0) {
                        if (rowCustomAdapter.isEmpty()) {
                            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.noMoviment, (v) -> barcodeRequestFocus());
                        } else {
                            if (ao.isModuloRistorazione()) {
                                PrecontoDialog dialog = new PrecontoDialog(this, pc, cassiere, thisTavolo.getnConto(), thisTavolo, thisSala, numeroTicket);
                                dialog.setOnDismissListener((d) -> {
                                    if (dialog.getStampaPreconto() != null) {
                                        checkPreconto(dialog.getStampaPreconto());
                                    } else {
                                        barcodeRequestFocus();
                                    }
                                });
                                dialog.show();
                            } else {
                                checkPreconto();
                            }
                        }
                    } else {
                        barcodeRequestFocus();
                    }
                } else {
                    barcodeRequestFocus();
                }
                return true;
            // With operator management and preconto function 2, an operator must be picked first,
            // and that operator replaces the current cashier. A dismiss with no tag does nothing.
            // A dialog that is already showing is not opened again.
            case R.id.action_go_banco:
                if (pv.getGestioneOperatori() && pc.getFunzionePreconto() == 2) {
                    if (operatoriChoiceDialog == null || !operatoriChoiceDialog.isShowing()) {
                        operatoriChoiceDialog = new OperatoriChoiceDialog(this, (v) -> {
                            if (v.getTag() != null) {
                                cassiere = (Cassiere) v.getTag();
                                checkProdottoAsporto(OperationType.BANCO);
                            }
                        }, true);
                        operatoriChoiceDialog.show();
                    }
                } else {
                    checkProdottoAsporto(OperationType.BANCO);
                }
                break;
            case R.id.action_gestione_asporto:
                checkProdottoAsporto(OperationType.ASPORTO);
                break;
            case R.id.action_search:
                searchHandler();
                break;
            case R.id.action_funzioni:
                funzioniQuickAction.show(this.findViewById(R.id.action_funzioni));
                funzioniQuickAction.setAnimStyle(5);
                break;
            case R.id.action_gift_card:
                actionGiftPrepagate();
                break;

            // These cases return true and skip the superclass handler; the cases that break fall
            // through to it, and so does the unsupported-item message.
            case R.id.action_funzioni_fiscale:
                openCashRegisterFunction();
                return true;
            case R.id.action_call:
                openListCall();
                return true;
            case R.id.action_apri_cassetto:
                AbstractDrawerConfiguration drawerConfiguration = pc.getDrawerConfiguration();
                // The cash machine path needs a paired drawer configuration and the
                // "cassetto_attivo" preference, which defaults to true. Otherwise the fiscal
                // printer gets the APC command.
                if (drawerConfiguration != null && drawerConfiguration.isAbbinaFunzioneApriCassetto()
                        && (Boolean) Utils.LoadPreferences(
                                "cassetto_attivo", this, "boolean", true)) {
                    // A positive banco total is paid through the drawer. With nothing due, the
                    // machine only takes in money without saving a sale.
                    if (getTotaleBanco() > 0) {
                        pagamentoContantiCassetto(true);
                    } else {
                        this.progressDialogCassetto =
                                new ProgressCustomDialogCassetto(this, 0, 0, false);
                        this.progressDialogCassetto.setMessage(
                                R.string.insertMoneyAndCloseOperation);
                        // The casts below assume the configuration class matches its model. A
                        // mismatch throws ClassCastException. Models not listed start nothing.
                        switch (drawerConfiguration.getModelloCassetto()) {
                            case VNE:
                                new VersamentoAutomaticCash(this, cassiere, startInsertWithoutSave, progressDialogCassetto).execute();
                                break;
                            case GLORY_CI5:
                            case GLORY_CI10:
                                new GloryInsertCoinStartWorker(this, startInsertWithoutSave, true).execute();
                                break;
                            case CASHMATIC:
                                new PagamentoCashMatic(this, 1000.0, startInsertWithoutSavePay, progressDialogCassetto, true).execute();
                                break;
                            case CIMA:
                                new VersamentoRequest(this, (CimaConfiguration) drawerConfiguration, cassiere, startInsertWithoutSave).execute();
                                break;
                            case LOGY:
                                new CashLogyVersamento(this, (CashLogyConfiguration) drawerConfiguration, cassiere, 9999.00, startInsertWithoutSave, progressDialogCassetto).execute();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    MainLogger.getInstance(this)
                            .writeLog(cassiere, thisTavolo, "Apertura cassetto banconote.");
                    sendCommandFiscal("APC");
                }
                return true;
            default:
                MessageController.generateMessage(this, DialogType.INFO,
                        R.string.operationNotSupported);
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Android 13 and later deliver back through this dispatcher; older versions reach onKeyDown.
     * Both paths must set the flag the same way.
     */
    private void registerOnBack() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                        // A takeaway order goes back without the room flag set.
                        CLICK_ON_BACK_TO_SALE = !(thisTavolo instanceof Asporto);
                        checkProdottoAsporto(OperationType.GOTOGESTIONESALE);
                    });
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CLICK_ON_BACK_TO_SALE = !(thisTavolo instanceof Asporto);
            checkProdottoAsporto(OperationType.GOTOGESTIONESALE);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The table is marked state 2 in memory and in the database before printing. Only rows not yet
     * in the bill are printed.
     */
    protected void checkPreconto() {
        thisTavolo.setStato(2);
        TreeNode<MovimentoRisto> movimenti = dbHandler.getMovimentBy(thisTavolo, FilterMovTavolo.NONINCONTO, false);
        dbHandler.updateStatoTavolo(2, thisTavolo.getId(), thisTavolo.getnConto());
        ItemPrecontoStampa item = new ItemPrecontoStampa(null, movimenti, numeroTicket, thisTavolo.getnConto(), cassiere, thisTavolo, thisSala, 0);
        checkPreconto(item);
    }

    /**
     * No incoming calls does nothing. One call opens directly, and several ask for a choice. An
     * empty choice opens nothing.
     */
    private void openListCall() {
        try {
            JSONArray response = MobiposController.GetCallsIncoming(this);

            if (response.length() > 0) {
                if (response.length() > 1) {
                    CallIncomingDialog dialog = new CallIncomingDialog(this, response);
                    dialog.setOnDismissListener(e -> {
                        if (!StringUtils.isEmpty(dialog.getNumberSelect())) {
                            openCallPopUp(dialog.getNumberSelect());
                        }
                    });
                    dialog.show();
                } else {
                    openCallPopUp(response.getString(0));
                }
            }
        } catch (Exception ex) {
            catchExceptionAndShow("OPEN LIST CALL", ex);
        }
    }

    /**
     * The card saved on the bill is restored only when the number, the card record and its profile
     * for the current price list are all found. Any miss resets the card.
     */
    private void retryLastBillOrCreateNew() {
        try {
            String cardNumber = dbHandler.retryLastFidelityCardByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
            if (!StringUtils.isEmpty(cardNumber)) {
                Fidelity fidelity = dbHandler.getFidelityFromFidelityCard(cardNumber, false);
                if (fidelity != null) {
                    ProfiloFidelity fidelityProfile = dbHandler.getFidelityProfileById(fidelity.getIdProfilo(), getIdListino());
                    if (fidelityProfile != null) {
                        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "RECUPERATA FIDELITY CARD DAL CONTO " + fidelity.getId() + " - " + fidelity.getNumCard() + " PUNTI PRESI " + fidelity.getPuntiPresi() + " PUNTI USATI " + fidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + fidelity.getPuntiDisponibli());
                        currentFidelitySaleObject = new FidelitySaleObject(fidelity, fidelityProfile);
                        updateTotalImport();
                        return;
                    }
                }
            }
            resetFidelityCard();
        } catch (Exception ex) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "ERROR - RETRY LAST BILL - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
    }
}
