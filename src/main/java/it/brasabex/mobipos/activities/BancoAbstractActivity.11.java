package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.CallPopupWindow;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditPrenotazioneDialog;
import it.brasabex.mobipos.dialogs.cards.paycard.ShowOperationCardDialog;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.IFiscalOp;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.cards.payment.Prepagata;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.MessageException;
import it.brasabex.mobipos.workers.GenerateAndPrintScartoWorker;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.mobipos.workers.cards.payed.CheckLockCardWorker;
import it.brasabex.mobipos.workers.cards.payed.NewOrEditCardWorker;
import it.brasabex.mobipos.workers.cards.payed.PrintTallonsGiftCard;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

/**
 * Shared counter-sale logic for the POS screens. It holds one gift or prepaid card per sale in
 * cardBasicInserted and checks the payment and subtotal rules before a document is closed.
 */
public abstract class BancoAbstractActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {
    protected IOperation completeOperationPreconto;
    protected View anchorCustomPop;
    protected CallPopupWindow callPopupWindow;
    protected TextView importo_totale;

    // Variabili di scambio dati
    protected Listino listinoSelected;
    protected PayedCardBasic cardBasicInserted = null;

    // Variabili globali
    protected ModelPrinter modelloEcr;
    protected Cassiere cassiere;
    protected double qty;
    protected PuntoVendita pv;
    protected PuntoCassa pc;
    protected DBHandler dbHandler;
    public IDialog saveDialog;
    protected FiscalController fiscalController;
    protected void setCompleteOperationPreconto(IOperation completeOperationPreconto) {
        this.completeOperationPreconto = completeOperationPreconto;
    }
    protected boolean checkDrawerIsActive() {
        // The drawer counts as active only when the register has a drawer configuration and the
        // "cassetto_attivo" preference, true by default, is on.
        return pc.getDrawerConfiguration() != null && (boolean) Utils.LoadPreferences("cassetto_attivo", BancoAbstractActivity.this, "boolean", true);
    }

    /**
     * Only one gift or prepaid card is allowed per sale, and adding one needs an internet
     * connection.
     */
    protected void actionGiftPrepagate() {
        if(cardBasicInserted != null)
        {
            MessageController.generateMessage(this, DialogType.INFO, cardBasicInserted instanceof GiftCard ? R.string.alredyGiftInVendita : R.string.alredyPrepagateInVendita);
            return;
        }
        if(Utils.checkConnectivity(this))
        {
            MainLogger.getInstance(this).writeLog(cassiere, "INSERIMENTO GIFT CARD - PREPAGATA");
            ShowOperationCardDialog dialog = new ShowOperationCardDialog(this, cassiere);
            dialog.setOnDismissListener(dialogInterface -> {
                // A row is added only when the dialog returned a card and the card was confirmed
                // as added. Closing the dialog without that changes nothing.
                if (dialog.getPayedCardBasic() != null && dialog.isAdded()) {
                    addCardBasic(dialog.getPayedCardBasic());
                    if(cardBasicInserted != null) {
                        // If the card profile's VAT rate is not in the local database, the card is
                        // dropped and no row is written.
                        if(dbHandler.getAliquotaIvaById(cardBasicInserted.getProfilo().getIdIva()) == null)
                        {
                            MainLogger.getInstance(this).writeLog(cassiere, "INSERIMENTO GIFT CARD - PREPAGATA - ERRORE NON TROVATA ALIQUOTA IVA DEL DB IVA : " + cardBasicInserted.getProfilo().getIdIva());
                            cardBasicInserted = null;
                            MessageController.generateMessage(this, DialogType.ERROR, R.string.checkIvaPrepagateGift);
                        }else {
                            // The row type is GC for gift cards and PC otherwise. Quantity is 1,
                            // and unit price and totals all equal the balance being loaded.
                            RigaVenditaAbstract rigaVenditaAbstract = newRigaVendita(-1L, cardBasicInserted.getProfilo().getIdIva(), 0, 1, 0L, 0,
                                    cardBasicInserted.getType().equals(PFidelityType.GIFT_CARD) ? "GC" : "PC", cardBasicInserted.getDescRigo(this), cardBasicInserted.getDescRigo(this), "", "", 0.0d, 1.0d, cardBasicInserted.getSaldoInConto(), cardBasicInserted.getSaldoInConto(), cardBasicInserted.getSaldoInConto(), 1, 0L, false, false);
                            saveRiga(rigaVenditaAbstract);
                            updateRighi(rigaVenditaAbstract, true);
                            MainLogger.getInstance(this).writeLog(cassiere, "INSERIMENTO GIFT CARD - PREPAGATA - COMPLETATO");
                        }
                    }
                    barcodeRequestFocus();
                }
            });
            dialog.show();
        }
        else {
            MainLogger.getInstance(this).writeLog(cassiere, "INSERIMENTO GIFT CARD - PREPAGATA - ERRORE CONNESSIONE AD INTERNET ");
            MessageController.generateMessage(this, DialogType.INFO, R.string.needConnection);
        }
    }

    @Override
    public void updateInContoCardPay(Venban venban) {
        // Copied to a local so the worker callback still works on this card after the field is
        // reset.
        PayedCardBasic cardBasicInserted = this.cardBasicInserted;
        if (cardBasicInserted != null) {
            // An id of 0 with an empty card number marks a card not yet issued. It is created
            // through the worker, and the emission is recorded only when the worker reports code
            // 200.
            if (cardBasicInserted.getId() == 0L && cardBasicInserted.getNumCard().isEmpty()) {
                new NewOrEditCardWorker(this, cardBasicInserted, (code, message) -> {
                    if (code == 200) {
                        cardBasicInserted.setTypeOperazione(CardOperazioneType.EMISSIONE);
                        dbHandler.insertOperazioneCard(cardBasicInserted, cardBasicInserted.getSaldoInConto(), CardOperazioneType.EMISSIONE, venban.getId());
                        if (pc.getModelloEcr().isConfigured())
                            new PrintTallonsGiftCard(this, pc.getModelloEcr(), cardBasicInserted).execute();
                    } else MessageController.generateMessage(this, DialogType.ERROR, message);
                    // Cleared on both success and failure of the emission.
                    this.cardBasicInserted = null;
                }).execute();
            } else if (cardBasicInserted instanceof Prepagata && cardBasicInserted.getSaldoInConto() > 0) {
                cardBasicInserted.setTypeOperazione(CardOperazioneType.RICARICA);
                dbHandler.insertOperazioneCard(cardBasicInserted, cardBasicInserted.getSaldoInConto(), CardOperazioneType.RICARICA, venban.getId());
                if (pc.getModelloEcr().isConfigured())
                    new PrintTallonsGiftCard(this, pc.getModelloEcr(), cardBasicInserted).execute();
                this.cardBasicInserted = null;
            }
        }
        // Runs on every call, even with no card. It does not wait for the emission worker above to
        // finish.
        dbHandler.updateRowGiftPrepgateByVenban(venban);
    }

    public void removeGiftCardInVendita() {
        // Only a card in a top-up operation is unlocked on the server. The slot is cleared in
        // every case.
        if(cardBasicInserted != null && cardBasicInserted.getTypeOperazione().equals(CardOperazioneType.RICARICA))
        {
            MainLogger.getInstance(this).writeLog(cassiere, "SBLOCCO CARD IN VENDITA PER RIMOZIONE RIGO " + cardBasicInserted.getId() + " - " + cardBasicInserted.getNumCard());
            new CheckLockCardWorker(this, cardBasicInserted, CheckLockCardWorker.StatoType.SBLOCCA).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        cardBasicInserted = null;
    }

    protected void generaScarto(ScartoCausale causale) {
        new GenerateAndPrintScartoWorker(this, causale, pc, cassiere).execute();
    }

    /**
     * A tipo of 1 takes the percentage from the in-conto total. Any other value uses the full
     * counter total. Both totals leave out earlier tips. Example: a base of 18.00 at 12.5% gives
     * 2.25.
     */
    @Override
    public double addMancia(int tipo, Mancia mancia, CloseOperation closeOperation) {
        double importoMancia = 0d, prezzo;
        int qta = 1;
        // Side effect: the shared quantity is reset to 1.
        qty = 1;
        switch (mancia.getType()) {
            case PERCENTUALE:
                double totBcompleto = tipo == 1 ? getTotaleBancoInContoMenoMance() : getTotaleBancoMenoMance();
                // A zero or negative base shows the wrong-function dialog, returns 0 and adds no
                // row.
                if (totBcompleto <= 0) {
                    showDialogWrongFunction();
                    return 0d;
                }
                importoMancia = Precision.round((totBcompleto * mancia.getValore()) / 100, 2, BigDecimal.ROUND_HALF_UP);
                prezzo = importoMancia;
                break;
            case VALORE:
            case PERSONALIZZATO:
                importoMancia = mancia.getValore();
                prezzo = importoMancia;
                break;
            // Any other tip type leaves the price at 0, and a zero-price MN row is still saved.
            default:
                prezzo = importoMancia;
                break;
        }
        prezzo = Precision.round(prezzo, 2, BigDecimal.ROUND_HALF_UP);
        RigaVenditaAbstract rigaMancia = newRigaVendita(0L, mancia.getIdIva(), 0, qta, 0L, tipo, "MN", mancia.getDescrizioneScontrino(), mancia.getDescrizioneScontrino(), "", "", 0.0d, 1.0d, prezzo, prezzo, prezzo, 1, 0L, false, false);
        // The row counts as saved only when saveRiga returns an id above 0. If writeVenbanMance
        // fails, this is only logged and the rounded price is still returned.
        rigaMancia.setId(saveRiga(rigaMancia));
        if (rigaMancia.getId() > 0) {
            MainLogger.getInstance(this).writeLog(cassiere, dbHandler.writeVenbanMance(rigaMancia) ? "AGGIUNTO MANCIA  : " + prezzo : "ERRORE DURANTE INSERIMENTO MANCIA");
            return prezzo;
        } else showErrorDialogAndBarcodeFocus();
        return 0d;
    }

    protected void checkPagamenti(CloseOperation closeOperation) {
        // Refreshed from the register on each close, because both checks below read modelloEcr.
        // Other CloseOperation values do nothing, and the result code of clickSubTotal is ignored
        // here.
        modelloEcr = pc.getModelloEcr();
        switch (closeOperation) {
            case CONTANTI:
            case CARTE:
                clickPagamentoSingolo(closeOperation);
                break;
            case DIVCONTO:
            case SUBTOTAL:
                clickSubTotal(closeOperation);
                break;
        }
    }

    protected void clickPagamentoSingolo(CloseOperation closeOperation) {
        RigaVenditaAbstract rigoAtecnico = getFirstRow();
        if (rigoAtecnico != null) {
            // The first real row is the first one that is not AC or PVP. If it is negative and is
            // not a return, the document cannot be closed on a thermal printer.
            if (rigoAtecnico.getTotale() < 0 && !rigoAtecnico.getTipo().equalsIgnoreCase("RE") && modelloEcr.isTermic()) {
                MessageController.generateMessage(this, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.ma_str3), view -> barcodeRequestFocus());
                return;
            }
        }
        double totaleBanco = getTotaleBanco();
        boolean resoMerce = true;
        boolean zeroProduct = false;
        boolean alreadyReso = false;
        // resoMerce stays true only when every row is RE, so it is also true when there are no
        // rows. alreadyReso is true as soon as any RE row is found.
        for (RigaVenditaAbstract rVend : getRows()) {
            if (rVend.getTipo().equalsIgnoreCase("RE"))
                alreadyReso = true;
            else
                resoMerce = false;
            if (rVend.getTotale() == 0 && rVend.isRowNoZero())
                zeroProduct = true;
        }
        // Zero-total rows flagged isRowNoZero pass only when both the register and the cashier
        // allow zero amounts and the printer is not RCHPRINTF.
        if (zeroProduct && (!pc.getVenditaServiziImportiZero() || !cassiere.getImportoAZero() || (modelloEcr != null && modelloEcr.getModello().equals(ModelloEcr.RCHPRINTF)))) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantInsertProductAZero, view -> barcodeRequestFocus());
            return;
        }
        // Negative total with no returns gives an error. Returns mixed with sales give a warning.
        // A document made only of returns goes on.
        if (totaleBanco < 0 && !canCloseNegative()) {
            if (!alreadyReso) {
                MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantHaveDocumentNegative, view -> barcodeRequestFocus());
                return;
            } else if (!resoMerce) {
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.cantCloseOperationWithNegativeTotal, view -> barcodeRequestFocus());
                return;
            }
        }
        // True only for cash payments.
        checkArrotondamentoEAsporto(resoMerce, totaleBanco, closeOperation.ordinal() == CloseOperation.CONTANTI.ordinal());
        // The scale display shows the total only in scale-code mode 2 with the display enabled. An
        // empty total text is sent as zero.
        if (pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia())
            new WriteOnWaageDisplay(this, "", 0.0, Utils.zeroIfNullOrEmpty(importo_totale.getText().toString()), "", pc, true).execute();
        manageDisplayTotale();
        unLockProduct();
        checkFidelityCard(closeOperation, true);
    }

    @Override
    public RigaVenditaAbstract getFirstRow() {
        for (RigaVenditaAbstract rVend : getRows()) {
            if (!rVend.getTipo().equalsIgnoreCase("AC") && !rVend.getTipo().equalsIgnoreCase("PVP"))
                return rVend;
        }
        return null;
    }

    // 0 = operazione bloccata, 1 = documento negativo ammesso, 2 = subtotale normale
    protected int clickSubTotal(CloseOperation closeOperation) {
        boolean alreadyReso = false;
        boolean resoMerce = true;
        boolean warningRighi = false;
        for (RigaVenditaAbstract rVend : getRows()) {
            if (rVend.getTipo().equalsIgnoreCase("RE"))
                alreadyReso = true;
            else
                resoMerce = false;
            if (rVend.getTotale() == 0 && rVend.isRowNoZero())
                warningRighi = true;
        }
        RigaVenditaAbstract rigoAtecnico = getFirstRow();
        if (rigoAtecnico != null) {
            if (rigoAtecnico.getTotale() < 0 && !rigoAtecnico.getTipo().equalsIgnoreCase("RE") && modelloEcr.isTermic()) {
                MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ma_str3, view -> barcodeRequestFocus());
                return 0;
            }
        }
        double totaleBanco = getTotaleBanco();
        if (warningRighi && (!pc.getVenditaServiziImportiZero() || !cassiere.getImportoAZero() || modelloEcr.getModello().equals(ModelloEcr.RCHPRINTF))) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantInsertProductAZero, view -> barcodeRequestFocus());
            return 0;
        }
        // A return with fiscal exclusions blocks the subtotal even when every row is a return. A
        // document made only of returns gives 1 without checking canCloseNegative.
        if (totaleBanco < 0) {
            if (haveResoEscludiFiscali()) {
                MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantOpenSubtotalReso, view -> barcodeRequestFocus());
                return 0;
            } else if (resoMerce) {
                MainLogger.getInstance(this).writeLog(cassiere, "Stampa documento reso merce.");
                return 1;
            } else if (canCloseNegative()) return 1;
            else {
                if (!alreadyReso)
                    MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantHaveDocumentNegative, view -> barcodeRequestFocus());
                else
                    MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantCloseOperationWithNegativeTotal, view -> barcodeRequestFocus());
                return 0;
            }
        }
        // A total of zero or more is a normal subtotal.
        return 2;
    }

    protected void openCallPopUp(String number) {
        // The popup opens only when none is already showing and at least one of booking or
        // takeaway is enabled for this cashier or register.
        boolean showPrenotazione = cassiere != null && cassiere.getNewPrenotazione() && cassiere.getPrenotaTavolo();
        boolean showAsporto = pc != null && pc.getGestioneAsporto(pv, this);
        if ((callPopupWindow == null || !callPopupWindow.isShowing()) && (showPrenotazione || showAsporto)) {
            callPopupWindow = new CallPopupWindow(this, number, showPrenotazione, showAsporto);
            callPopupWindow.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
            // The choice is read from the field when the popup is dismissed. Only CLOSE removes
            // the incoming call. Takeaway leaves the call list refresh to checkAsportoCall.
            callPopupWindow.setOnDismissListener(() -> {
                switch (callPopupWindow.getOperationCall()) {
                    case CLOSE:
                        MobiposController.RemoveCallIncoming(this, number);
                        updateCallIncoming();
                        break;
                    case PRENOTAZIONE:
                        NewOrEditPrenotazioneDialog.instance(cassiere, callPopupWindow.getCliente(), callPopupWindow.getNumber()).show(BancoAbstractActivity.this.getSupportFragmentManager());
                        updateCallIncoming();
                        break;
                    case ASPORTO:
                        checkAsportoCall(callPopupWindow.getNumber(), callPopupWindow.getCliente());
                        break;
                }
            });
        }
    }

    /**
     * The popup anchors on the save dialog while it is showing. Any failure reading it falls back
     * to the window's root view.
     */
    protected View getAnchorCustomPop() {
        anchorCustomPop = null;
        try {
            if (saveDialog != null && saveDialog.isShowing())
                anchorCustomPop = saveDialog.getRootView();
        } catch (Exception ignored) {
        }
        if (anchorCustomPop == null)
            anchorCustomPop = getWindow().getDecorView().getRootView();
        return anchorCustomPop;
    }

    protected void checkInsertMance(CloseOperation closeOperation){
        checkPagamenti(closeOperation);
    }
    protected IFiscalOp getOpMovCassa() {
        return new IFiscalOp() {
            @Override
            public void commandoToFiscal(String operation, String mod, String testo1, Causale causale) {
                FiscalController.operationiCassa(BancoAbstractActivity.this, modelloEcr, pc, cassiere, operation, mod, testo1, causale);
            }

            @Override
            public Context getContext() {
                return BancoAbstractActivity.this;
            }

            @Override
            public boolean isOnlyPrelievo() {
                return false;
            }
        };
    }

    protected IFiscalOp getOpPagaPrelievo() {
        return new IFiscalOp() {
            @Override
            public void commandoToFiscal(String operation, String mod, String testo1, Causale causale) {
                try {
                    // The withdrawal is stored with the sign flipped, so the movement and its PVP
                    // row carry a negative value. getFirstRow skips PVP rows.
                    MovimentiCassa cassa = new MovimentiCassa(causale, cassiere.getId(), -causale.getImporto());
                    // An id of 0 or less means the movement was not saved. That raises the
                    // exception shown by the catch below.
                    int id = dbHandler.newMovimentoCassa(cassa, false);
                    if (id > 0) {
                        MovimentiCassa movimentiCassa = new MovimentiCassa(id, cassa);
                        RigaVenditaAbstract rigaPrelievo = newRigaVendita(-1L, 0, 0, 1, 0L, 0, "PVP", movimentiCassa.getOperazione(), movimentiCassa.getOperazione(), "", "", 0.0d, 1.0d, movimentiCassa.getValore(), movimentiCassa.getValore(), movimentiCassa.getValore(), 1, 0L, false, false);
                        if ((saveRiga(rigaPrelievo)) > 0) {
                            dbHandler.writeVenbanOpCassa(rigaPrelievo, movimentiCassa.getId());
                            MainLogger.getInstance(BancoAbstractActivity.this).writeLog(cassiere, "INSERITO MOVIMENTO DI PRELIEVO " + movimentiCassa.getOperazione() + " - " + movimentiCassa.getValore() + " €");
                            reloadRows();
                        } else showErrorDialogAndBarcodeFocus();
                    } else throw new MessageException(getContext().getString(R.string.errorSaveOpCassa));
                } catch (MessageException e) {
                    MessageController.generateMessage(getContext(), e.getDialogType(), e.getMessage());
                }
            }

            @Override
            public Context getContext() {
                return BancoAbstractActivity.this;
            }

            @Override
            public boolean isOnlyPrelievo() {
                return true;
            }
        };
    }

    @Override
    public int getDecimali() {
        // Falls back to 2 decimals when no price list is selected.
        return listinoSelected != null ? listinoSelected.getDecimali() : 2;
    }

    @Override
    public void setFiscalController(FiscalController controller) {
        this.fiscalController = controller;
    }
}
