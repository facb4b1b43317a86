package it.brasabex.mobipos.activities;
import android.widget.Button;
import android.widget.ImageButton;
import java.math.BigDecimal;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.CommentiDialog;
import it.brasabex.mobipos.dialogs.CopertiDialog;
import it.brasabex.mobipos.dialogs.EditRowDialog;
import it.brasabex.mobipos.dialogs.SpostaTurnoDialog;
import it.brasabex.mobipos.dialogs.TransfRowDialog;
import it.brasabex.mobipos.dialogs.VariantiIngredientiDialog;
import it.brasabex.mobipos.dialogs.banco.ContoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.menu.MenuComposizioneGuidataDialog;
import it.brasabex.mobipos.dialogs.menu.MenuMixDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.RowFunction;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.MessaggiObjectInputStream;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import it.brasabex.mobipos.adapters.movristo.RistoDecorationTurno;
import it.brasabex.mobipos.controllers.CheckClick;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.products.CheckAPesoProductDialog;
import it.brasabex.mobipos.dialogs.products.SearchProductOnLocalDbDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.models.ContatoreTicket;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeCodiciBilanciaWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckGrattaVinciWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckProductFromBarcodeAndCodart;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import java.util.ArrayList;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.controllers.MenuDigitaleController;
import it.brasabex.mobipos.dialogs.choice.TipoServizioDialog;
import it.brasabex.mobipos.evalue.OPComandaType;
import it.brasabex.mobipos.evalue.RichiestaOpType;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.loggers.EreasedRowLogger;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;
import it.brasabex.mobipos.dialogs.banco.PaymentsDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityCategoryItem;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityItem;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.workers.anagrafica.booking.UpdateStateBookingWorker;
import it.brasabex.mobipos.workers.risto.UpdateStatoAsportoWorker;
import it.brasabex.utilslibrary.DateController;
import android.text.Html;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.OperatorePasswordDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Turno;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import java.util.LinkedList;
import android.content.Intent;
import it.brasabex.mobipos.controllers.ActivityController;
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
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialog;
import it.brasabex.mobipos.dialogs.estore.menudigitale.OrdiniDialog;
import it.brasabex.mobipos.dialogs.fiscal.OperazioniCassaDialog;
import it.brasabex.mobipos.dialogs.magazzino.CausaliScartoDialog;
import it.brasabex.mobipos.dialogs.today.TodayRilevatoreDialog;
import it.brasabex.mobipos.evalue.ResoType;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.PulsantiSconti;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.workers.banco.barcodelistner.MobiBarcodeOrderWorker;
import it.brasabex.mobipos.evalue.StatoPreparazioneType;
import it.brasabex.mobipos.models.AnnulloConto;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.mobipos.models.puntipreparazione.Riga;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.window.OnBackInvokedDispatcher;
import it.brasabex.mobipos.dialogs.CallIncomingDialog;
import it.brasabex.mobipos.dialogs.PrecontoDialog;
import it.brasabex.mobipos.dialogs.cards.fidelity.FidelityCardListDialog;
import it.brasabex.mobipos.dialogs.choice.OperatoriChoiceDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.workers.drawers.automaticcash.VersamentoAutomaticCash;
import it.brasabex.mobipos.workers.drawers.cashmatic.PagamentoCashMatic;
import it.brasabex.mobipos.workers.drawers.cima.VersamentoRequest;
import it.brasabex.mobipos.workers.drawers.glory.GloryInsertCoinStartWorker;
import it.brasabex.mobipos.workers.drawers.logy.CashLogyVersamento;
import java.util.Arrays;
import org.apache.commons.lang3.StringUtils;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.models.products.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import it.brasabex.mobipos.dialogs.products.ProductLiberoDialog;
import it.brasabex.mobipos.dialogs.products.ProductPesoImportDialog;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.mobipos.workers.banco.waage.BilanciaDirettaCheckout02WaageWorker;
import it.brasabex.mobipos.dialogs.ComandaErrorDialog;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.ItemStampaTurno;
import it.brasabex.mobipos.models.products.menu.MenuEsplosioneComposizione;
import it.brasabex.mobipos.workers.risto.AnnullaComandaWorker;
import it.brasabex.mobipos.workers.risto.AnnullaComandeWorker;
import it.brasabex.mobipos.workers.risto.EditPietanzaWorker;
import it.brasabex.mobipos.workers.risto.EliminaProdottoWorker;
import it.brasabex.mobipos.workers.risto.StampaTurnoWorker;
import it.brasabex.mobipos.workers.risto.TrasmettiComandaWorker;
import java.math.RoundingMode;
import java.util.List;
import android.content.Context;
import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.dialogs.ChangeFasciaAsportoDialog;
import it.brasabex.mobipos.dialogs.StatusCasseDialog;
import it.brasabex.mobipos.evalue.AsportoOrdinabileType;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.FasceAsporto;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyVarianteDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.workers.risto.SincronizzaAsportiWorker;
import java.util.HashMap;
import it.brasabex.mobipos.dialogs.CambioContiBancoDialog;
import it.brasabex.mobipos.dialogs.RichiamaContoDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditAsportoDialog;
import it.brasabex.mobipos.dialogs.asporto.AsportoCalendarDialog;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeBilanceWorker;
import android.os.AsyncTask;
import it.brasabex.messages.operatori.GestioneOperatoriRequest;
import it.brasabex.messages.operatori.GestioneOperatoriResponse;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Order screen for one table, built on the counter-sale base. Row actions from the quick-action
 * menu save each change through dbHandler and then refresh the row list.
 */
public class TavoloActivity extends BancoAbstractActivity {
    private static final long serialVersionUID = -1717386953865794533L;
    private Tavolo thisTavolo;
    private Sala thisSala;
    private Button copertoButton;
    private ImageButton printComanda;
    private RowRistoCustomAdapter rowCustomAdapter;
    private ContoDialog contoDialog;
    /**
     * Holds the table's last turn after any turn change, read back from the database. It does not
     * keep the turn of the row just edited.
     */
    private int nTurno;
    private int inConto;
    private long numeroTicket = 0;
    private CopertiDialog copertiDialog;
    private ImageButton discount;
    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;
    private ImageButton search;
    private boolean CLICK_ON_BACK_TO_SALE = false;
    private int UPDATE_STATE_SALA = 0;
    /**
     * Returns focus to the barcode input whenever the quick-action menu closes, whether or not an
     * action was chosen.
     */
    private final QuickAction.OnDismissListener quickActionOnDismiss = () -> barcodeRequestFocus();
    private final QuickAction.OnActionItemClickListener quickActionClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            final MovimentoRisto risto;
            // With no row selected, the last row is selected and becomes the target, so every
            // action below has a row to work on.
            if (rowCustomAdapter.getMovimentoSelect() == null) {
                risto = rowCustomAdapter.selectLast();
            } else {
                risto = rowCustomAdapter.getMovimentoSelect();
            }

            final RowFunction funzione = RowFunction.getFunctionBy(actionId);
            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo,
                    "OPERAZIONE SUL RIGO : " + risto.getDescrizioneProdotto() + " | ID - ROW : " + risto.getId() + " | FUNZIONE : " + funzione.getName());
            switch (funzione) {
                case TRANSMIT:
                    // Only rows not yet printed can be marked as sent. Confirming flags the order
                    // ticket as printed by this row's id without printing anything.
                    if (!risto.getStampato()) {
                        final ConfirmDialog notStampato = new ConfirmDialog(TavoloActivity.this, R.string.warning, R.string.sureSendMovWithoutPrint);
                        notStampato.setPositiveButton(R.string.confirm, view -> {
                            dbHandler.updateStampatoComandaByRiferimento(risto.getId());
                            aggiornaListViewMovimenti(true);
                        });
                        notStampato.setNegativeButton(R.string.cancel, null);
                        notStampato.show();
                    } else {
                        MessageController.generateMessage(TavoloActivity.this, DialogType.INFO, R.string.movSelectAlredySended);
                    }
                    break;
                // The turn only goes down while it is above 1, so this action never takes a row
                // below turn 1.
                case TURNO_L:
                    nTurno = risto.getnTurno();
                    if (nTurno > 1) {
                        nTurno--;
                        risto.setnTurno(nTurno);
                        if (dbHandler.updateTurnoMovimentoRisto(risto)) {
                            // Turns are renumbered before the last turn is read back, so nTurno
                            // reflects the compacted numbering.
                            dbHandler.ordinaTurni(thisTavolo);
                            nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                            updateActionItemAvanzaTurno(false);
                            aggiornaListViewMovimenti(true);
                        }
                    }
                    break;
                case TURNO_P:
                    nTurno = risto.getnTurno();
                    nTurno++;

                    // An increment that lands on 0 skips to 1. For example, a row at turn -1 moves
                    // straight to turn 1.
                    if (nTurno == 0) {
                        nTurno++;
                    }

                    risto.setnTurno(nTurno);
                    if (dbHandler.updateTurnoMovimentoRisto(risto)) {
                        dbHandler.ordinaTurni(thisTavolo);
                        nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        updateActionItemAvanzaTurno(false);
                        aggiornaListViewMovimenti(true);
                    }
                    break;
                case MOVE_TURNO:
                    final SpostaTurnoDialog ade = new SpostaTurnoDialog(TavoloActivity.this);
                    ade.setOnDismissListener(di -> {
                        if (ade.isComplete()) {
                            nTurno = ade.getTurnoSelected();
                            // When shifting is chosen, every sale row at or after the target turn
                            // moves up by one first, which frees the target turn. This must run
                            // before the selected row is set, because that row may itself be in
                            // the shifted range. Per-row update results are not checked.
                            if (ade.getTurnoSposta()) {
                                for (MovimentoRisto row : rowCustomAdapter.getItems()) {
                                    if (row.getnTurno() >= nTurno && row.isRowVendita()) {
                                        row.setnTurno(row.getnTurno() + 1);
                                        dbHandler.updateTurnoMovimentoRisto(row);
                                    }
                                }
                            }
                            risto.setnTurno(nTurno);
                            if (dbHandler.updateTurnoMovimentoRisto(risto)) {
                                dbHandler.ordinaTurni(thisTavolo);
                                nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                                updateActionItemAvanzaTurno(false);
                                aggiornaListViewMovimenti(true);
                            }
                        }

                        // Runs on every dismiss, including a cancelled dialog.
                        barcodeRequestFocus();
                    });
                    ade.show();
                    break;
                case VARIANT:
                    if (risto != null) {
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Aperta dialog selezione varianti.");
                        final VariantiIngredientiDialog dialog = new VariantiIngredientiDialog(TavoloActivity.this, risto, cassiere);
                        dialog.setOnDismissListener(di -> {
                            // The presentation display and the list are refreshed on any dismiss,
                            // even when no variant was changed.
                            WriteOnPresentationDisplay(risto, pc, 0.0, 0.0);
                            aggiornaListViewMovimenti(true);
                        });
                        dialog.show();
                    }
                    break;
                case COMMENT:
                    if (risto != null) {
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Aperta dialog selezione commenti.");
                        final CommentiDialog commentiDialog = new CommentiDialog(TavoloActivity.this, risto);
                        commentiDialog.setOnDismissListener(di -> aggiornaListViewMovimenti(true));
                        commentiDialog.show();
                    }
                    break;
                case QTY_L:
                    // Both quantity actions share one method and differ only in the flag.
                    updateQtyByOne(risto, true);
                    break;
                case QTY_P:
                    updateQtyByOne(risto, false);
                    break;
                case EDIT:
                    if (risto != null) {
                        // Rows of type "RE" cannot be edited and get an info message instead.
                        if (!risto.getTipo().equalsIgnoreCase("RE")) {
                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Modifica del rigo " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdotto() + " | ID - ROW : " + risto.getId());
                            // Rows of type "ME" are menus. Menu type 4 opens the mix dialog, and
                            // any other type opens the guided composition dialog.
                            if (risto.getTipo().equalsIgnoreCase("ME")) {
                                final Prodotto productById = dbHandler.getProductById(risto.getIdProdotto(), getContryID(), getIdListino());
                                if (productById != null) {

                                    if (productById.getMenu().getTipoMenu() == 4) {
                                        final MenuMixDialog mmd = new MenuMixDialog(TavoloActivity.this, risto, getListino(), cassiere);
                                        mmd.setOnDismissListener(di -> {
                                            if (mmd.isUpdate()) {
                                                // The list is refreshed only when the mix dialog
                                                // reports an update.
                                                aggiornaListViewMovimenti(true, true);
                                            }
                                        });
                                        mmd.show();
                                    } else {
                                        final ItemListaMenuComposizione toEdit = new ItemListaMenuComposizione(risto.getQty(), risto.getPrezzoScontato(), productById.getMenu(), risto.getnTurno());

                                        //carica gli item menù
                                        toEdit.setMenuItems(dbHandler.getMenuItemsRow(risto, getContryID(), getIdListino(), pc));
                                        // If no menu items load for the row, the error dialog is
                                        // shown and the editor does not open.
                                        if (toEdit.getMenuItems() != null) {
                                            toEdit.popolaAdapterMenu();
                                            final MenuComposizioneGuidataDialog dialog = new MenuComposizioneGuidataDialog(TavoloActivity.this, productById, cassiere, toEdit, pc, listinoSelected, true);

                                            dialog.setOnDismissListener(di -> {
                                                if (dialog.hasChanges()) {
                                                    updateTotalImport();

                                                    // The row quantity follows the dialog only when it
                                                    // differs, and it is set before the row is saved.
                                                    if (risto.getQty() != dialog.getItemListaMenuComposizione().getQty()) {
                                                        risto.updateQty(dialog.getItemListaMenuComposizione().getQty());
                                                    }

                                                    dbHandler.updateMovimentoRistoById(risto, false);
                                                    // The turn is written after the row update, taken
                                                    // from the edited composition, before the menu's
                                                    // item rows are rebuilt.
                                                    risto.setnTurno(toEdit.checkTurno());
                                                    dbHandler.updateTurnoMovimentoRisto(risto, false);
                                                    aggiornaRigheMenu(dialog.getItemListaMenuComposizione(), productById, pc, risto);
                                                }
                                            });
                                            dialog.show();
                                        } else
                                            showErrorDialogAndBarcodeFocus();
                                    }
                                } else
                                    showErrorDialogAndBarcodeFocus();
                            } else {
                                final EditRowDialog dialog = new EditRowDialog(TavoloActivity.this, cassiere, listinoSelected, risto);
                                dialog.setOnDismissListener(di -> {
                                    if (dialog.getNewSelectedVenbanRow() != null) {
                                        // A quantity edit is applied only when the dialog returns
                                        // a new row. The barcode regains focus in both cases.
                                        editQtyMov((MovimentoRisto) dialog.getNewSelectedVenbanRow(), dialog.getQtyEdited());
                                    }
                                    barcodeRequestFocus();
                                });
                                dialog.show();
                            }
                        } else
                            MessageController.generateMessage(TavoloActivity.this, DialogType.INFO, R.string.warning, R.string.cantEditReso, view -> barcodeRequestFocus());
                    }
                    break;
                case DELETE:
                    checkDeleteMov(risto);
                    break;
                case CONTO:
                    MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Trasferimento conto.");
                    final TransfRowDialog trd = new TransfRowDialog(TavoloActivity.this, thisTavolo.getConto().getId(), risto, cassiere);
                    trd.setOnDismissListener(di -> {
                        // After a row moves to another bill, the table takes the bill chosen in
                        // the dialog. Cloud orders, receipt availability, the current bill, the
                        // status bar and the totals are then reloaded in that order.
                        thisTavolo.setConto(trd.getContoSelected());
                        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                        checkScontrinoEnabled();
                        retryLastBillOrCreateNew();
                        setBottomStatusbar();
                        new TotalWorker(TavoloActivity.this, true, false, false).execute();
                    });
                    trd.show();
                    break;
                case DISCOUNT:
                    try {
                        // Empty digits, or digits containing "X", count as a wrong function for a
                        // discount.
                        if (risto != null && !getDigits().isEmpty() && !getDigits().contains("X")) {
                            // Rows with a negative total cannot be discounted.
                            if (risto.getTotale() >= 0) {
                                double discnt = Utils.zeroIfNullOrEmpty(getDigits());
                                // The typed percentage is rounded to two decimals, half up. For
                                // example, "12.345" becomes 12.35.
                                discnt = Precision.round(discnt, 2, BigDecimal.ROUND_HALF_UP);
                                // A discount above 100 gets the ma_str2 message. A row priced at 0
                                // gets its own message, because there is no price to reduce.
                                if (discnt <= 100 && risto.getPrezzo() != 0) {
                                    // Example: price 10.00 with 15 off gives a discounted price of
                                    // 8.50. With quantity 3 the total is 25.50, rounded to two
                                    // decimals.
                                    risto.setPrezzoScontato(risto.getPrezzo() - (risto.getPrezzo() * discnt / 100));
                                    risto.setTotale(Precision.round(risto.getQty() * risto.getPrezzoScontato(), 2, BigDecimal.ROUND_HALF_UP));
                                    risto.setSconto(discnt);
                                    if (dbHandler.updateMovimentoRistoById(risto)) {
                                        //se è un menu va passato lo sconto ai singoli item
                                        if (risto.getTipo().equalsIgnoreCase("ME"))
                                            dbHandler.addScontoMenu(risto);
                                        WriteOnPresentationDisplay(pc, 0.0, 0.0);
                                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "APPLICATO SCONTO % " + discnt + " SUL PRODOTTO " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdottoEcr());
                                        aggiornaListViewMovimenti(true);
                                        manageDisplayNewRow(risto);
                                    } else {
                                        // On a failed save the typed digits are cleared, so the
                                        // value is not applied again by mistake.
                                        resetDigits();
                                        showErrorDialogAndBarcodeFocus();
                                    }
                                } else if (risto.getPrezzo() != 0)
                                    MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.warning, R.string.ma_str2, view -> barcodeRequestFocus());
                                else
                                    MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.warning, R.string.cantUseScontoVendt0, view -> barcodeRequestFocus());
                            } else
                                MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.warning, R.string.ma_str34, view -> barcodeRequestFocus());
                        } else
                            showDialogWrongFunction();

                    } catch (Exception ex) {
                        // Any exception in the discount path is reported and does not escape the
                        // listener.
                        catchExceptionAndShow("DISCOUNT FUNCTION", ex);
                    }
                    break;
                case CUT:
                    // Cut only records the current list position as the copy source. Nothing
                    // changes until paste.
                    rowCustomAdapter.setSelectedToCopy(rowCustomAdapter.getListViewPosition());
                    break;
                case PASTE:
                    // A copy position of 0 or higher means a row was cut. Paste moves that row
                    // into the selected row's turn and copies nothing else.
                    if (rowCustomAdapter != null && rowCustomAdapter.getSelectedCopy() >= 0) {
                        final MovimentoRisto copied = rowCustomAdapter.getItemCopied();
                        final int turno = risto.getnTurno();
                        // When the turns already match, nothing is saved or refreshed.
                        if (copied.getnTurno() != turno) {
                            copied.setnTurno(turno);
                            if (dbHandler.updateTurnoMovimentoRisto(copied)) {
                                dbHandler.ordinaTurni(thisTavolo);
                                nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                                updateActionItemAvanzaTurno(false);
                                aggiornaListViewMovimenti(true);
                            }
                        }
                    } else {
                        MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.selectedProduct), view -> barcodeRequestFocus());
                    }
                    break;
                default:
                    MessageController.generateMessage(TavoloActivity.this, true, R.string.functionNotAvailable);
                    break;
            }
        }
    };
    /**
     * Callback used after loading categories. On success it refocuses the barcode and refreshes
     * the advance-turn action. On error it shows the error dialog.
     */
    private final ICommunication compleCategoriLoader = new ICommunication() {
        @Override
        public void SuccessCommunication() {
            barcodeRequestFocus();
            updateActionItemAvanzaTurno(false);
        }

        @Override
        public void ErrorCommunication(int result) {
            showErrorDialogAndBarcodeFocus();
        }
    };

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The table and the UPDATE_STATE_SALA flag are read from the intent before super.onCreate,
        // so they already hold values while the base activity is being created. A missing flag
        // extra gives 0.
        thisTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");
        UPDATE_STATE_SALA = getIntent().getIntExtra("SRZ_COME_FROM_ANOTHER_TAVOLO", 0);

        registerOnBack();

        super.onCreate(savedInstanceState);

        final View.OnClickListener clickResult = v -> {
            // Returns without doing anything when CheckClick rejects the click.
            if (!CheckClick.isClickEvent(0)) return;

            modelloEcr = pc.getModelloEcr();
            // SUBTOTAL stays as the default for every id the switch does not list, such as the two
            // subtotal buttons.
            CloseOperation closeOperation = CloseOperation.SUBTOTAL;
            switch (v.getId()) {
                case R.id.scontrinoContanti:
                case R.id.scontrinoContanti2:
                    closeOperation = CloseOperation.CONTANTI;
                    break;
                case R.id.scontrinoCarte:
                case R.id.scontrinoCarte2:
                    closeOperation = CloseOperation.CARTE;
                    break;
                case R.id.dividiConto:
                case R.id.dividiConto2:
                    // Splitting the bill is refused while a gift or prepaid card is in the sale.
                    // The warning text depends on which of the two it is.
                    if (cardBasicInserted != null) {
                        MessageController.generateMessage(
                                TavoloActivity.this,
                                DialogType.WARNING,
                                (cardBasicInserted instanceof GiftCard) ? R.string.cantOpenDivContoGift : R.string.cantOpenDivContoPrepagata,
                                v1 -> barcodeRequestFocus()
                        );
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "OPERAZIONE DI DIVISIONE CONTO BLOCCATA. IN VENDITA E' PRESENTE UNA GIFT / PREPAGATA");
                        return;
                    }
                    // It is also refused when the table already has a paga prelievo payment above
                    // zero.
                    if (dbHandler.getTotalePagamentoPrelievo(thisTavolo) > 0) {
                        MessageController.generateMessage(
                                TavoloActivity.this,
                                DialogType.WARNING,
                                R.string.cantOpenDivContoCompletePagaPrelievo,
                                v1 -> barcodeRequestFocus()
                        );
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "OPERAZIONE DI DIVISIONE CONTO BLOCCATA. IN VENDITA E' UNA VENDITA CON PAGA PRELIEVO");
                        return;
                    }
                    closeOperation = CloseOperation.DIVCONTO;
                    break;
            }
            // The ticket counter is reread before each close. When no counter is returned,
            // numeroTicket keeps its previous value, which starts at 0.
            if (pc.getStampaNumeroTicket()) {
                ContatoreTicket cTicket = dbHandler.getNumeroTicket();
                if (cTicket != null)
                    numeroTicket = cTicket.getCounter();
            }
            if (!rowCustomAdapter.isEmpty()) {
                if (cassiere.getCheckProdottiAPeso() && dbHandler.oneProductAPesoByTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    // The dialog gets a copy of the adapter rows, not the adapter's own list.
                    CheckAPesoProductDialog checkAPesoProductDialog = new CheckAPesoProductDialog(this, new ArrayList<>(rowCustomAdapter.getItems()), pc, pv, currentFidelitySaleObject);
                    // This copy is needed because closeOperation is reassigned above, so the
                    // lambda cannot capture it directly.
                    CloseOperation finalCloseOperation = closeOperation;
                    checkAPesoProductDialog.setOnDismissListener(dialog -> {
                        // The movement list is refreshed only if the weighed-product dialog
                        // changed something. Closing continues unless the dialog was closed.
                        if (checkAPesoProductDialog.isEdited()) {
                            aggiornaListViewMovimenti(true);
                        }
                        if (!checkAPesoProductDialog.isClose())
                            checkInsertMance(finalCloseOperation);
                    });
                    checkAPesoProductDialog.show();
                } else
                    checkInsertMance(closeOperation);
            } else {
                // With no rows shown, the action goes on only if the table is still open in the
                // account. Whichever button was pressed, the flow then leads to fidelity handling
                // or to splitting the bill.
                if (dbHandler.getStatusInContoTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
                        checkFidelityCard(closeOperation, true);
                        return;
                    }
                    // Rows not yet sent to the comanda or kitchen are printed first. launchComanda
                    // is called with DIVCONTO instead of openDivisioneConto.
                    if (cassiere.isStampaComandaAutomatica()) {
                        if (dbHandler.checkMovimentiRistoToTrasmit(thisTavolo) || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
                            launchComanda(OperationType.DIVCONTO);
                            return;
                        }
                    }
                    openDivisioneConto();
                } else {
                    MessageController.generateMessage(
                            this,
                            DialogType.ERROR,
                            R.string.warning,
                            R.string.insertOneProduct,
                            view -> barcodeRequestFocus()
                    );
                }
            }
        };
        // The vertical category views are looked up only in category-key mode 1.
        if (pc.getTastiCategorie() == Parameters.CAT_LAYOUT_VERTICAL) {
            verticalCategoryLayout = findViewById(R.id.categoryLoader);
            scrollViewCategory = findViewById(R.id.scrollViewCategory);
        }
        subtotal.setOnClickListener(clickResult);
        subtotal2.setOnClickListener(clickResult);
        scontrinoContanti.setOnClickListener(clickResult);
        scontrinoContanti2.setOnClickListener(clickResult);
        scontrinoCarte.setOnClickListener(clickResult);
        scontrinoCarte2.setOnClickListener(clickResult);
        dividiConto.setOnClickListener(clickResult);
        dividiConto2.setOnClickListener(clickResult);

        quickAction = new QuickAction(this, 2);
        quickAction.setOnDismissListener(quickActionOnDismiss);
        quickAction.setOnActionItemClickListener(quickActionClickListener);
        funzioniQuickAction = new QuickAction(this, 1);
        rowCustomAdapter = new RowRistoCustomAdapter(this, new TreeNode<>());
        listview.setAdapter(rowCustomAdapter);
        listview.addItemDecoration(new RistoDecorationTurno(this, true, rowCustomAdapter));
        rowCustomAdapter.setItemClickListner(this::listViewClickHandler);
        rowCustomAdapter.setItemLongClickListner(this::listViewLongClickHandler);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listview);
        reloadTavolo();
        setBottomStatusbar();
        // The preconto is completed only when the callback reports status 0.
        setCompleteOperationPreconto((status, idPreconto) -> {
            if (status == 0)
                completePreconto(thisTavolo);
        });
    }

    private void reloadTavolo()
    {
        // Take-away and home-delivery tables check the planned time band with -1 in place of a
        // room id.
        boolean inFasciaPianificata = dbHandler.todayAfterNowIsPresentPianificazione(thisTavolo.isTipoAspDom() ? -1L : thisTavolo.getIdSala());
        // Room id 0 is the counter. A Sala with id 0 is built in memory and uses the point of
        // sale's sales price list.
        if (thisTavolo.getIdSala() == 0) {
            thisSala = new Sala(getMContext().getString(R.string.banco), 0.0, pc.getIdListinoVendita(), 0, pc.getServizio());
            idListinoBase = pc.getIdListinoVendita();
            if (pc.getStampaNumeroTicket()) {
                ContatoreTicket cTicket = dbHandler.getNumeroTicket();
                if (cTicket != null)
                    numeroTicket = cTicket.getCounter();
            }


            // For a counter account with a non-zero id, the take-away price list is used when
            // take-away handling is enabled.
            if (thisTavolo.getId() != 0 && pc.getGestioneAsporto(pv, this))
                idListinoBase = pc.getIdListinoAsporto();

        } else {
            thisSala = dbHandler.getSalaById(thisTavolo.getIdSala());
            idListinoBase = thisSala.getIdListino();
        }
        // This work runs off the main thread and is never joined. It sets listinoSelected, updates
        // the application price list and marks the current account locked, and the steps below do
        // not wait for it.
        new Thread(()->{
            listinoSelected = dbHandler.getListinoById(idListinoBase);
            MobiPOSApplication.updateListino(listinoSelected.getId());
            dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);
            thisTavolo.setLockedCurrentConto(true);
            dbHandler.updateLockedTavolo(thisTavolo);
        }).start();
        int modTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        nTurno = modTurno;
        // The price list is checked again only when a planned band is still ahead today.
        if (inFasciaPianificata) //RICONTROLLO FASCIA DATA PIANIFICATA
            threadCheckListino.start();
        caricaNumeroConto();
        MainLogger.getInstance(this).writeLog(cassiere, "APERTO ->" + (thisTavolo instanceof Asporto ? (" ASPORTO : " + thisTavolo.getDescrizione() + "(" + thisTavolo.getId() + ")") : (thisTavolo.getId() == 0 ? " BANCO " : (" TAVOLO : " + thisTavolo.getDescrizione() + "(" + thisTavolo.getId() + ")" + " - SALA " + thisSala.getDescrizione() + "(" + thisSala.getId() + ")"))) + " CONTO " + thisTavolo.getnConto());

        // The plain counter (table 0, room 0) moves accounts between operators when operator
        // management is on. Every other table checks covers instead.
        if(thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0 && pv.getGestioneOperatori())
            new SpostaContiOperatoreWorker(this, cassiere, comeFromLogin).execute();
        else
            checkAddCopertiOnLoad(true);
    }

    private final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows without a movement cannot be swiped.
            MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(viewHolder.getAdapterPosition());
            if (movimentoRisto == null)
                return 0;
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Rows are never reordered by dragging.
            return false;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {


            // An END swipe runs the cashier's swipe-left function, and a START swipe runs the
            // swipe-right function.
            if (i == ItemTouchHelper.END) { // swipe verso destra
                onRTLFling(viewHolder.getAdapterPosition());
            } else if (i == ItemTouchHelper.START) { // swipe verso sinistra
                onLTRFling(viewHolder.getAdapterPosition());
            }
        }

        private void onRTLFling(int position) {
            // A negative adapter position means the holder is no longer bound, so the swipe is
            // ignored.
            if (position >= 0) {
                MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(position);
                if (RowFunction.canUseFunction(getMContext(), cassiere.getSwipeLeft(), rowCustomAdapter, movimentoRisto, cassiere, ao.isModuloRistorazione())){
                    // The row is selected before the action fires, and the listener is called with
                    // no view and the configured action id.
                    rowCustomAdapter.setSelection(position);
                    quickActionClickListener.onItemClick(null, 0, cassiere.getSwipeLeft().getActionId());
                }
                else{
                    // When the function is not allowed, redrawing rebinds the row so the swiped
                    // item returns into view.
                    rowCustomAdapter.notifyDataSetChanged();
                }
            }

        }

        private void onLTRFling(int position) {
            if (position >= 0) {
                MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(position);
                if (RowFunction.canUseFunction(getMContext(), cassiere.getSwipeRight(), rowCustomAdapter, movimentoRisto, cassiere, ao.isModuloRistorazione())){
                    rowCustomAdapter.setSelection(position);
                    quickActionClickListener.onItemClick(null, 0, cassiere.getSwipeRight().getActionId());
                }
                else{
                    rowCustomAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onPause() {
        // An open save dialog is dismissed before the activity pauses.
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coperto:
                copertoHandler();
                break;
            case R.id.printComanda:
                checkProdottoAsporto(OperationType.NOTHING, false);
                break;
            case R.id.cancel:
                cancelHandler();
                break;
            case R.id.discount:
                quickActionClickListener.onItemClick(null, 0, RowFunction.DISCOUNT.getActionId());
                break;
            case R.id.mult:
                multiplierHandler();
                break;
            case R.id.search:
                searchHandler(pc);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void searchHandler(PuntoCassa puntoCassa) {
		// The digit codes 07, 05 and 06 are quick reprints. 07 prints the preconto only when a
		// preconto model is set, and otherwise it just refocuses the barcode field.
		if(getDigits().equalsIgnoreCase("07")) {
			MainLogger.getInstance(this).writeLog(cassiere, "Stampa rapida del preconto.");
			if (puntoCassa.getIdModelloPreconto() != 0)
				launchStampaPreconto();
			else
				barcodeRequestFocus();
		}else if(getDigits().equalsIgnoreCase("05")) {
			MainLogger.getInstance(this).writeLog(cassiere, "Stampa rapida della copia scontrino.");
			Venban venban = dbHandler.getLastVenbanPrintable();
			// When no printable receipt exists, 05 does nothing and shows no message.
			if(venban != null) {
				TreeNode<VenbanRow> rows = dbHandler.getVenbanRowsBy(venban.getId());
				if(rows != null && !rows.isEmpty()) {
					if (puntoCassa.getIdModelloEcr() != 0)
						stampaRapidaScontrino(venban, 0);
					else
						barcodeRequestFocus();
				}else
					MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, v -> barcodeRequestFocus());
			}
		}else if(getDigits().equalsIgnoreCase("06")) {
			MainLogger.getInstance(this).writeLog(cassiere, "Stampa rapida dello scontrino cortesia.");
			Venban venban = dbHandler.getLastVenbanPrintable();
			if(venban == null)
				MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, v -> barcodeRequestFocus());
			else {
				// When no ECR model is set, 06 does nothing.
				if (puntoCassa.getIdModelloEcr() != 0)
					stampaRapidaScontrino(venban, 1);
			}
		}else if (getDigits().contains("X") || getDigits().isEmpty() || getDigits().equalsIgnoreCase(getString(R.string.reso))) {
            SearchProductOnLocalDbDialog searchProductFromDatabase = new SearchProductOnLocalDbDialog(this, cassiere, listinoSelected);
            searchProductFromDatabase.setOnDismissListener(dialog -> {
                if (searchProductFromDatabase.getProdottoSelezionato() != null) {
                    doOneClick(searchProductFromDatabase.getProdottoSelezionato());
                }
                if (searchProductFromDatabase.isEditAProduct()) {
                    new ProductsLoaderWorker(TavoloActivity.this, currentRaggruppamento).execute();
                }

            });
            searchProductFromDatabase.show();
        } else {
            Barcode b = new Barcode(getDigits());
            // The digits are cleared before the lookup workers start.
            resetDigits();
            b.setTipoBarcode(MobiposController.tipoBarcode(b, false));
            // Codes of 22 or more characters, and codes of 16 or more that start with 3, go to the
            // scratch-card check. For example, a 3 followed by 15 digits is 16 characters and goes
            // there. Any other code goes to the product lookup.
            if (b.getBarcode().length() < 22 && !(String.valueOf(b.getBarcode().charAt(0)).equalsIgnoreCase("3") && b.getBarcode().length() >= 16)) {
                // Scale-code parsing applies only in barcode-scale mode 1 to CashCarry barcodes.
                if (puntoCassa.getBarcodeCodiciBilancia() == 1 && b.getTipoBarcode() == Barcode.TipoBarcode.CashCarry) {
                    BarcodeCodiciBilanciaWorker barcodeCodiciBilanciaWorker = new BarcodeCodiciBilanciaWorker(this, b);
                    barcodeCodiciBilanciaWorker.execute();
                } else {
                    CheckProductFromBarcodeAndCodart checkProductFromBarcodeAndPlu = new CheckProductFromBarcodeAndCodart(this, b.getBarcode());
                    checkProductFromBarcodeAndPlu.execute();
                }
            } else {
                CheckGrattaVinciWorker checkGrattaVinciWorker = new CheckGrattaVinciWorker(this, b.getBarcode());
                checkGrattaVinciWorker.execute();
            }
        }
    }

    @Override
    protected void reloadCassiereFunction() {
        super.reloadCassiereFunction();
        if (ao.isModuloRistorazione()) {
            // The comanda button is hidden when the cashier cannot print comande, or on the plain
            // counter when getMetodoStampaComanda is set.
            if (!cassiere.isStampaComanda() || ((thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0) && pc.getMetodoStampaComanda()))
                printComanda.setVisibility(View.INVISIBLE);
        } else {
            //Se l'attivazione non è ristorazione
            discount.setVisibility(cassiere.getScontoRigo() ? View.VISIBLE : View.INVISIBLE);
        }
        // The payment bar is hidden only when all four main payment buttons are GONE. The second
        // set of buttons is not checked.
        if(subtotal.getVisibility() == View.GONE && scontrinoCarte.getVisibility() == View.GONE && scontrinoContanti.getVisibility() == View.GONE && dividiConto.getVisibility() == View.GONE){
            llBancoPayment.setVisibility(View.GONE);
        } else{
            llBancoPayment.setVisibility(View.VISIBLE);
        }

        // Long-press cancel is bound only for cashiers with ANNULLA_OPERAZIONE. Otherwise it is
        // cleared, so a listener from an earlier call does not stay.
        if (dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.ANNULLA_OPERAZIONE, cassiere.getId()))
            btCancel.setOnLongClickListener(v -> {
                annullaOperazione();
                return true;
            });
        else
            btCancel.setOnLongClickListener(null);
    }

    @Override
    protected int clickSubTotal(CloseOperation closeOperation) {
        // Status 1 always means a fidelity card. Status 2 means a card only if one is attached to
        // the sale, and it also snapshots the table's movements. Any other status stops here. The
        // method always returns 0.
        int status = super.clickSubTotal(closeOperation);
        boolean haveFidelity = false;
        switch (status) {
            case 1:
                haveFidelity = true;
                break;
            case 2:
                if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
                    haveFidelity = true;
                }
                copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo);
                break;
            default:
                return 0;
        }


        // The scale display shows the total only in scale-code mode 2 with the display enabled. An
        // empty total is sent as zero.
        if (pc.getCodiciBilancia() == 2) {  // DISPLAY bilancia
            if (pc.getDisplayBilancia()) {
                WriteOnWaageDisplay writeOnWaageDisplay = new WriteOnWaageDisplay(this, "", 0.0, Utils.zeroIfNullOrEmpty(importo_totale.getText().toString()), "", pc, true);
                writeOnWaageDisplay.execute();
            }
        }
        manageDisplayTotale();
        if (!haveFidelity) {
            //Non gestisco una scheda e quindi procedo col pagamento
            if (thisTavolo.getId() > 0 || !pc.getMetodoStampaComanda()) {
                if(thisSala.getId() != 0) {
                    if (cassiere.isStampaComandaAutomatica()) {
                        if (dbHandler.checkMovimentiRistoToTrasmit(thisTavolo) || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
                            launchComanda(OperationType.getByCloseOperation(closeOperation));
                            return 0;
                        }
                    }
                }
            }
            checkPrintValoriNutrizionali(closeOperation);
        } else {
            checkFidelityCard(closeOperation, true);
        }
        return 0;
    }

    @Override
    protected void checkArrotondamentoEAsporto(boolean checkErrorCode, double tableTotal, boolean arrotondatoFiscalement) {
        // Rounding applies only without an error code, with a rounding type set and a positive
        // total.
        if (!checkErrorCode && (pc.getTipoArrotondamento() > 0 && tableTotal > 0))
            applicaArrotondamento(tableTotal, arrotondatoFiscalement, true, false);
    }

    @Override
    protected void TrasferisciOrdineInVendita(OrdineMenuDigitale o) {
        MovimentoRisto m = MenuDigitaleController.ordineMenuDigitaleToMovimentiRisto(this, o, cassiere, dbHandler, thisTavolo, currentFidelitySaleObject, pv, thisSala, nTurno, getTaraByTaraObj(), pc);
        // Reloaded even when conversion returned null, so the cached cloud order tracks the table.
        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
        if (m != null) {
            checkScontrinoEnabled();
            WriteOnPresentationDisplay(m, pc, 0D, 0D);
        }
        // The table's reference is replaced by the order's, as a dine-in table source, and the
        // stored result is kept on thisTavolo.
        RiferimentoComanda updated = dbHandler.updateRiferimentoTavolo(new RiferimentoComanda("", SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, o.getRiferimento()), thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto());
        thisTavolo.setRiferimentoComanda(updated);
        aggiornaListViewMovimenti(true);
        setBottomStatusbar();
    }

    @Override
    public void setContentView() {
        super.setContentView();
        // Only one button pair exists per layout. The second branch must match this one or a
        // listener lands on a null field.
        if (ao.isModuloRistorazione()) {
            printComanda = findViewById(R.id.printComanda);
            copertoButton = findViewById(R.id.coperto);
        } else {
            discount = findViewById(R.id.discount);
            search = findViewById(R.id.search);
        }
        dividiConto = findViewById(R.id.dividiConto);
        dividiConto2 = findViewById(R.id.dividiConto2);

        if (ao.isModuloRistorazione()) {
            printComanda.setOnClickListener(this);
            copertoButton.setOnClickListener(this);
        } else {
            discount.setOnClickListener(this);
            search.setOnClickListener(this);
        }
        btMult.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void listViewClickHandler(View v) {
        MovimentoRisto momentRow;
        if (!rowCustomAdapter.isEmpty() && (momentRow = rowCustomAdapter.getMovimentoSelect()) != null) {
            WriteOnPresentationDisplay(momentRow, pc, 0D, 0D);
            // Dismiss the previous popup so only one is ever shown.
            if (quickAction != null)
                quickAction.dismiss();

            quickAction = RowFunction.createQuickActionBy(this, rowCustomAdapter, momentRow, cassiere, ao.isModuloRistorazione());
            quickAction.setOnActionItemClickListener(quickActionClickListener);
            quickAction.setOnDismissListener(quickActionOnDismiss);
            quickAction.show(v);

            // "ME" rows skip the customer-display row update.
            if (!momentRow.getTipo().equalsIgnoreCase("ME"))
                manageDisplayNewRow(momentRow);
        }
    }

    public boolean listViewLongClickHandler(View v) {
        if (!rowCustomAdapter.isEmpty()) {
            // Row views carry their adapter position as an Integer tag.
            Integer position = (Integer) v.getTag();
            MovimentoRisto m = rowCustomAdapter.getItem(position);
            if (m != null) {
                // Typed digits that are not change or return amounts become a new unit price.
                // Otherwise a long press switches the current turn to the row's turn.
                if (!getDigits().isEmpty() && !getDigits().contains(getString(R.string.resto)) && !getDigits().contains(getString(R.string.reso))) {
                    if (cassiere.getAllowPriceKeyboard() && (m.getTipo().equalsIgnoreCase("ME") || m.getTipo().equalsIgnoreCase("PR") || m.getTipo().equalsIgnoreCase("P") || m.getTipo().equalsIgnoreCase("VE") || m.getTipo().equalsIgnoreCase("O") || m.getTipo().equalsIgnoreCase("SRV"))) {
                        m.setPrezzo(getTotaleByDigits());
                        m.setPrezzoScontato(m.getPrezzo());
                        m.setSconto(0D);
                        // A manual price clears the discount. For example, 0.333 × 3 = 0.999,
                        // stored as 1.00.
                        m.setTotale(Precision.round(m.getPrezzo() * m.getQty(), 2, BigDecimal.ROUND_HALF_UP));
                        // A "PR" row becomes "P" once its price is typed in.
                        if (m.getTipo().equalsIgnoreCase("PR"))
                            m.setTipo("P");
                        if (dbHandler.updateMovimentoRistoById(m)) {
                            WriteOnPresentationDisplay(m, pc, 0D, 0D);
                            aggiornaListViewMovimenti(true);
                        }
                    }
                } else if (m.getnTurno() != nTurno) {
                    nTurno = m.getnTurno();
                    MessageController.generateMessage(this, true, getString(R.string.turnoUpdate, nTurno));
                    updateTotalImport();
                }
            }
        }
        // Always false, so the long press is not consumed.
        return false;
    }

    private void copertoHandler() {
        try {
            MovimentoRisto movimentoRisto;
            double qty = 1;
            double prezzoUnitario = thisSala.getCoperto();
            boolean newMov = false;
            // Digits hold either "qty X price" or just the price
            if (!getDigits().isEmpty()) {
                // "3X2.50" gives qty 3 at 2.50. "3X", or "3X" followed by only the decimal
                // separator, keeps the room's cover price.
                if (getDigits().contains("X")) {
                    String[] values = getDigits().split("X");
                    qty = Utils.zeroIfNullOrEmpty(values[0]);
                    if (values.length > 1 && !values[1].isEmpty() && !values[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator()))
                        prezzoUnitario = Utils.zeroIfNullOrEmpty(values[1]);
                    else
                        prezzoUnitario = thisSala.getCoperto();
                } else {
                    // Without "X" the digits are only a unit price, rounded half-up to
                    // getDecimali() places, and the quantity stays 1.
                    prezzoUnitario = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), getDecimali(), BigDecimal.ROUND_HALF_UP);
                }
            }
            movimentoRisto = createMovimento(0, pc.getIdIvaCoperto(), 1, 0, 0, "O", getString(R.string.coperto).toUpperCase(), getString(R.string.coperto).toUpperCase(), "", 0D, qty, prezzoUnitario, prezzoUnitario, 1, 0D, 0, false);
            // A positive id names an existing row the cover groups into, so its quantity grows
            // instead of a new row being inserted.
            long idMov = dbHandler.checkNewMovimentoRistoRaggruppa(movimentoRisto);
            long result = idMov;
            if (idMov > 0) {
                movimentoRisto = rowCustomAdapter.findItem(i -> i.getId() == idMov, true);
                if (movimentoRisto == null || !movimentoRisto.updateQty(movimentoRisto.getQty() + qty) || !dbHandler.updateMovimentoRistoById(movimentoRisto, true)) {
                    showErrorDialogAndBarcodeFocus();
                    newMov = true;
                }
            } else {
                result = dbHandler.newMovimentoRisto(movimentoRisto);
                newMov = true;
            }
            // -1 is the insert failure value from newMovimentoRisto.
            if (result != -1) {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERITO COPERTO " + movimentoRisto.getTotale());
                aggiornaListViewMovimenti(true, newMov);
                WriteOnPresentationDisplay(movimentoRisto, pc, 0D, 0D);
            } else
                showErrorDialogAndBarcodeFocus();
            barcodeRequestFocus();
        } catch (Exception e) {
            catchExceptionAndShow("COPERTO FUNCTION", e);
        }
    }

    private void printComandaHandler(OperationType operationType) {
        // numeroTicket stays 0 when ticket numbering is off or no counter exists, and
        // incrementaNumeroTicket then does nothing.
        if (pc.getStampaNumeroTicket()) {
            ContatoreTicket n = dbHandler.getNumeroTicket();
            if (n != null)
                numeroTicket = n.getCounter();
        }
        //Check info aggiuntiva
        if (pc.getInfoComandaAggiuntiva() && thisSala.getId() == 0 && thisTavolo.getId() == 0) {
            boolean toW = dbHandler.checkMovimentiRistoToTrasmit(thisTavolo);
            if (toW || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
                openTipoServizioDialog(operationType);
                return;
            }
        }
        launchComanda(operationType);
    }

    private void openTipoServizioDialog(OperationType operationType) {
        String name = "";
        // The order name is preferred, then the table description for a real table, else empty.
        if (cloudOrdini != null && cloudOrdini.getIdOrdine() > 0)
            name = cloudOrdini.getNominativoOrdine();
        else if (thisTavolo.getId() != 0)
            name = thisTavolo.getDescrizione();
        TipoServizioDialog dialog = new TipoServizioDialog(this, thisTavolo, name);
        // A null reference on dismiss means the service choice was abandoned, so no order is
        // launched.
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog.getRiferimentoComanda() != null) {
                RiferimentoComanda updated = dbHandler.updateRiferimentoTavolo(dialog.getRiferimentoComanda(), thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto());
                thisTavolo.setRiferimentoComanda(updated);
                launchComanda(operationType);
            } else
                new TotalWorker(this, false, false, true).execute();
        });
        dialog.show();
    }

    @Override
    public void caricaNumeroConto() {
        if (pv != null) {
            // The operator panel is hidden unless operators are managed and both room and table
            // are 0.
            if (!pv.getGestioneOperatori() || thisTavolo.getId() != 0 || thisTavolo.getIdSala() != 0)
                linearLayoutGestioneOperatori.setVisibility(View.GONE);
            if (thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0)
                thisTavolo.setConto(getContoFromConf());
        }
        //Caricare l'ordine se già presente
        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
        checkScontrinoEnabled();
    }

    private void checkDeleteMov(MovimentoRisto m) {
        if (cassiere.getDeleteRigo()) {
            boolean stampato = dbHandler.checkMovimentoRistoIsStampato(m);
            long containsCoupon = dbHandler.containsCouponRisto(m.getIdTavolo(), m.getIdSala(), m.getnConto());
            boolean containsDiscount = dbHandler.containsRowScontoRisto(m.getIdTavolo(), m.getIdSala(), m.getnConto(), m.getId());
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.warning);
            // containsCoupon is -1 when the account has no coupon. Coupon and discount warnings
            // are appended to the question.
            dialog.setSubtitle(getString(R.string.sureDeleteRow, m.getDescrizioneProdotto()) + (containsCoupon != -1 ? getString(R.string.sureDeleteRowCoupon) : "") + (containsDiscount ? getString(R.string.sureDeleteRowDiscount) : ""));
            dialog.setPositiveButton(R.string.yesDelete, view -> launchEliminaMovimento(m, false));
            // Printed, transmittable rows get a third choice that deletes and prints.
            if (stampato && !m.isRowCantTransmitt()) {
                dialog.setNegativeButton(R.string.yesDeletePrint, view -> launchEliminaMovimento(m, true), R.drawable.accent_button_selector);
                dialog.setCancelButton(R.string.cancel, view -> rowCustomAdapter.notifyDataSetChanged());
            } else
                dialog.setNegativeButton(R.string.cancel, view -> rowCustomAdapter.notifyDataSetChanged());
            dialog.show();
        } else
            MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.deleteRowNotAllowed, view -> barcodeRequestFocus());
    }

    private void deleteMovimento(MovimentoRisto risto) {
        // A composed-menu row ("MR", section -1, not yet printed, option enabled, turn other than
        // 1) leaves a zero-quantity "C" comment "without …" in the same turn and reference. The
        // row is deleted below even if the comment insert fails.
        if (risto.getTipo().equalsIgnoreCase("MR") && risto.getIdSezioneMenu() == -1 && !risto.getStampato() && pc.isTrasformaEliminaRigoCommento() && risto.getnTurno() != 1) {
            MovimentoRisto commento = createMovimento(risto.getIdProdotto(), risto.getIdIva(), 0, risto.getRiferimento(), 0, "C", getString(R.string.whitoutRow, risto.getDescrizioneProdotto()), getString(R.string.whitoutRow, risto.getDescrizioneProdotto()), "", 0D, 0D, 0D, 0D, risto.getnTurno(), 0D, 0, false);
            long newRow = dbHandler.newMovimentoRisto(commento);
            if (newRow != -1) {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Eliminato prodotto dal menu a esplosione composizione " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdotto() + " e trasformato in commento SENZA " + risto.getDescrizioneProdotto());
                WriteOnPresentationDisplay(commento, pc, 0D, 0D);
                aggiornaListViewMovimenti(true);
            } else
                showErrorDialogAndBarcodeFocus();
        }
        if (dbHandler.deleteMovimentoRistoById(risto, "TavoloActivity", cassiere)) {
            dbHandler.deleteScontiRisto(risto);
            dbHandler.ordinaTurni(thisTavolo);
            String codice = "";
            if (risto.getIdProdotto() != 0) {
                Prodotto prodotto = dbHandler.getProductById(risto.getIdProdotto(), getContryID(), risto.getIdListino());
                if (prodotto != null)
                    codice = prodotto.getCodice();
            }
            EreasedRowLogger.getInstance(this).writeLog("/" + cassiere.getId() + " - " + cassiere.getNominativo() + "/" + risto.getTipo() + "/" + codice + " - " + risto.getDescrizioneProdotto() + "/" + risto.getQty() + "/" + risto.getPrezzo() + "/" + risto.getSconto() + "/" + risto.getPrezzoScontato() + "/" + risto.getTotale());
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "ELIMINATO PRODOTTO " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdottoEcr());
            aggiornaListViewMovimenti(true);
            // Read the last turn only after ordinaTurni has renumbered the turns, so nTurno
            // matches the stored rows.
            nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
            WriteOnPresentationDisplay(pc, 0D, 0D);
            if (!rowCustomAdapter.isEmpty()) {
                manageDisplayNewRow(rowCustomAdapter.getLast());
            } else
                manageDisplayOpen();
            // Any deletion drops the cached cloud order record for this account.
            if (cloudOrdini != null) {
                dbHandler.deleteOrdiniCloud(cloudOrdini);
                cloudOrdini = null;
            }
            // Gift card and prepaid rows also remove the gift card from the sale.
            if (risto.getTipo().equalsIgnoreCase("GC") || risto.getTipo().equalsIgnoreCase("PC")) {
                removeGiftCardInVendita();
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "ELIMINA RIGA DI VENDITA GIFT - PREPAGATA");
            }
            MessageController.generateMessage(this, true, DialogType.SUCCESS, OPComandaType.CANCELMOV.getSuccessMessage(this), view -> barcodeRequestFocus());
        } else {
            showErrorDialogAndBarcodeFocus();
        }
    }

    private void incrementaNumeroTicket() {
        if (numeroTicket != 0)
            dbHandler.incrementNumeroTicket();
    }

    /**
     * The step is the product's multiple quantity and the minimum sale is 0 when the product is
     * missing. For example, multiple 2 and minimum 5 on a qty-6 row: decreasing would give 4, so
     * it is refused.
     */
    private void updateQtyByOne(MovimentoRisto movimentoRisto, boolean less) {
        Prodotto p = dbHandler.getProductById(movimentoRisto.getIdProdotto(), pv.getCountryId(), getIdListino());
        int qtyMulti = p == null ? 1 : p.getQtaMulty();
        int minVendita = p == null ? 0 : p.getQtaMinVendita();
        if (less) {
            // Decreasing a non-"RE" row to the step or below asks to delete the row instead. For
            // example, qty 2 with multiple 2 opens the delete dialog.
            if (movimentoRisto.getQty() <= qtyMulti && !movimentoRisto.getTipo().equalsIgnoreCase("RE")) {
                checkDeleteMov(movimentoRisto);
                return;
            }
            if (!movimentoRisto.getTipo().equalsIgnoreCase("RE") && minVendita > 0 && minVendita > movimentoRisto.getQty() - qtyMulti) {
                MessageController.generateMessage(this, DialogType.WARNING, getString(R.string.insertQtaMinProdotto, minVendita), view -> rowCustomAdapter.notifyDataSetChanged());
                return;
            }
        }
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Incrementata " + (less ? " -" : " +") + qtyMulti + " qta del prodotto " + movimentoRisto.getIdProdotto() + " - " + movimentoRisto.getDescrizioneProdottoEcr());
        // The row quantity is already changed here, before editQtyMov receives the signed step.
        movimentoRisto.updateQty(movimentoRisto.getQty() + (less ? -qtyMulti : qtyMulti));
        editQtyMov(movimentoRisto, less ? -qtyMulti : qtyMulti);
    }

    private void editQtyMov(MovimentoRisto movimentoRisto, double qta) {
        boolean less = qta < 0, stampato = dbHandler.checkMovimentoRistoIsStampato(movimentoRisto),
                chiedereConferma = less && cassiere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
        // Allowed for increases, for "RE" rows, or when the current quantity still covers qta.
        // Anything else is refused and the rows are reloaded.
        if (!less || movimentoRisto.getQty() >= qta || movimentoRisto.getTipo().equalsIgnoreCase("RE")) {
            // Printed rows need confirmation for any non-zero change. Increases and SEMPRE
            // decreases confirm with printing. A_RICHIESTA and MAI decreases confirm without it.
            if (stampato && qta != 0) {
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.updateQtyRow);
                dialog.setPositiveButton(R.string.yesUpdate, view -> {
                    if (less) {
                        switch (cassiere.getOpAnnullaComanda()) {
                            case SEMPRE:
                                launchEditMovimento(movimentoRisto, true, qta);
                                break;
                            case A_RICHIESTA:
                            case MAI:
                                launchEditMovimento(movimentoRisto, false, qta);
                                break;
                        }
                    } else
                        launchEditMovimento(movimentoRisto, true, qta);
                });
                // The extra "update and print" choice exists only for A_RICHIESTA decreases on
                // rows that can be transmitted.
                if (chiedereConferma && !movimentoRisto.isRowCantTransmitt()) {
                    dialog.setNegativeButton(R.string.updateAndPrint, (view -> launchEditMovimento(movimentoRisto, true, qta)), R.drawable.accent_button_selector);
                    dialog.setCancelButton(R.string.cancel, view -> reloadRows());
                } else
                    dialog.setNegativeButton(R.string.cancel, view -> reloadRows());
                dialog.show();
            } else {
                launchEditMovimento(movimentoRisto, false, qta);
            }
        } else {
            showDialogWrongFunction();
            reloadRows();
        }
        // Focus goes back to the barcode field at once, even while a confirmation dialog is still
        // open.
        barcodeRequestFocus();
    }

    /**
     * Products stay locked while the payments dialog is open. The dismiss listener unlocks them.
     */
    private void openSubTotal() {
        lockProdotti = true;
        // A dialog that is still loading is not recreated. The user only gets a loading toast.
        if (paymentsDialog != null && PaymentsDialog.isLoaded()) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "SUBTOTALE CARICAMENTO DIALOG IN CORSO");
            Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG).show();
        } else {
            paymentsDialog = PaymentsDialog.instance(this);
            paymentsDialog.setOnDismissListener(dialog -> {
                if (paymentsDialog.getResto() > 0) {
                    if (pc.getDrawerConfiguration() != null) {
                        // The change popup is shown only when a cash drawer is configured and no
                        // change popup is already visible.
                        if (customPopupWaitingResto == null || !customPopupWaitingResto.isShowing()) {
                            customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRest, 10000);
                            customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        }
                    }
                    // The display shows the change even when no drawer is configured.
                    digits.setText(getResources().getString(R.string.resto) + " " + Utils.decimalFormat(paymentsDialog.getResto()));
                }

                unLockProduct();

                // The total is recomputed after every dismiss, passing the dialog's reload flag.
                new TotalWorker(this, false, false, paymentsDialog.isReLoad()).execute();

                // On reload the last-operation write is skipped. Otherwise it runs 500 ms later on
                // the main thread.
                if (!paymentsDialog.isReLoad()) {
                    Handler handler1 = new Handler();
                    handler1.postDelayed(this::WriteLastOperationOnClose, 500);
                }
            });
            paymentsDialog.show(getSupportFragmentManager());
        }
    }

    @Override
    public void updatePuntiFidelity(double totale) {
        if (currentFidelitySaleObject.getFidelity().getAcceptLoyalty() != 0) {
            // When metodoApplicato is 1, points are earned per product category instead of on the
            // whole total.
            if (currentFidelitySaleObject.getProfiloFidelity().getMetodoApplicato() != ProfiloFidelity.FID_METODO_APPLICATO_RIGO) {
                // Points go per whole spending step, because the cast truncates before
                // multiplying. For example, a total of 47.80 with spendiEuro 10 and prendiPunti 2
                // gives (int) 4.78 = 4 steps, so 8 points.
                currentFidelitySaleObject.setPuntiGuadagnati((((int) (totale / (currentFidelitySaleObject.getProfiloFidelity().getSpendiEuro()))) * (currentFidelitySaleObject.getProfiloFidelity().getPrendiPunti())));
            } else {
                currentFidelitySaleObject.setPuntiGuadagnati(0);

                ArrayList<MovimentoRisto> items = rowCustomAdapter.getItems();

                // If the adapter holds no rows, the snapshot taken in checkFidelityCard is used,
                // so points can still be computed.
                if (items.isEmpty())
                    items = copyOfMovimentiRisto.toValueList();

                for (ProfiloFidelityCategoryItem profiloFidelityCategoryItem : currentFidelitySaleObject.getProfiloFidelity().getProfiloFidelityCategoryItems()) {
                    for (MovimentoRisto movimento : items) {
                        // Rows of type "PR" count only when the profile has applicaPromo set.
                        if (currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo() || (!currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo() && !movimento.getTipo().equalsIgnoreCase("PR"))) {
                            // This product lookup hits the database once per row for every
                            // category item.
                            Prodotto prodotto = dbHandler.getProductById(movimento.getIdProdotto(), getContryID(), movimento.getIdListino());

                            // Each row is truncated on its own. For example, a 7.50 row with
                            // spendiEuro 5 and prendiPunti 1 earns 1 point, so the per-category
                            // sum can differ from the whole-total method. A row whose product is
                            // not found earns nothing. A product matching several category items
                            // earns once for each.
                            if (prodotto != null && profiloFidelityCategoryItem.getIdCategoriaMerceologica() == prodotto.getIdCategoriaMerceologica())
                                currentFidelitySaleObject.setPuntiGuadagnati(currentFidelitySaleObject.getPuntiGuadagniati() + ((int) (movimento.getTotale() / profiloFidelityCategoryItem.getSpendiEuro()) * profiloFidelityCategoryItem.getPrendiPunti()));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void checkFidelityCard(CloseOperation closeOperation, boolean forceReturn) {
        boolean haveFidelity = rowCustomAdapter.haveFidelity();
        // inConto is 1 only for SUBTOTAL and DIVCONTO and 0 for every other close operation. It is
        // also passed to every discount row created below.
        inConto = (closeOperation.ordinal() == CloseOperation.SUBTOTAL.ordinal() || closeOperation.ordinal() == CloseOperation.DIVCONTO.ordinal()) ? 1 : 0;
        // The rows are snapshotted before they are flagged as in conto. updatePuntiFidelity falls
        // back to this snapshot when the adapter list is empty.
        copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo);

        if (inConto == 1)
            dbHandler.updateMovimentiRistoInConto(thisTavolo, true);

        // Fidelity is applied only when there is a card, the rows have fidelity, and the order is
        // not a DELIVERY_MOBIPOS or KIOSK cloud order.
        if (currentFidelitySaleObject != null && haveFidelity && (cloudOrdini == null || (cloudOrdini.getOrdineTipo() != TipoOrdineCloud.DELIVERY_MOBIPOS && cloudOrdini.getOrdineTipo() != TipoOrdineCloud.KIOSK))) {
            double totale = dbHandler.getTotaleMovimentiRistoForCalcPunti(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo());
            double totaleEscluso;
            // The returns total has its sign flipped here before it is added to the totals in
            // every threshold check below.
            double totaleResi = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;

            totaleEscluso = FidelitySaleObject.calcolaTotaleConCategorieEscluse(currentFidelitySaleObject.getProfiloFidelity().getId(), totale, rowCustomAdapter.getItems(), dbHandler, pv);

            switch (currentFidelitySaleObject.getProfiloFidelity().getTipo()) {
                case ACCUMULO_PUNTI_PREMI:
                case ACCUMULO_PUNTI_PERCENTUALE:
                case ACCUMULO_PUNTI_VALORE:
                    updatePuntiFidelity(totale);

                    // Points earned on this sale are added to the card balance only if the profile
                    // allows redeeming them in the current sale.
                    currentFidelitySaleObject.setPuntiDisponibili(currentFidelitySaleObject.getFidelity().getPuntiDisponibli() + (currentFidelitySaleObject.getProfiloFidelity().isVenditaCorrenteRiscattoPunti() ? currentFidelitySaleObject.getPuntiGuadagniati() : 0));

                    // When no reward item is found, or the balance is below the item's points, the
                    // flow simply continues to checkPrintValoriNutrizionali.
                    ProfiloFidelityItem profiloFidelityItem = dbHandler.getProfiloFidelityItemByPuntiGuadagnati(currentFidelitySaleObject.getPuntiDisponibili(), currentFidelitySaleObject.getProfiloFidelity(), currentFidelitySaleObject.getProfiloFidelity().getTipo(), totaleEscluso, getIdListino());

                    if (profiloFidelityItem != null) {
                        if (currentFidelitySaleObject.getPuntiDisponibili() >= profiloFidelityItem.getPuntiAssegnati()) {
                            String messaggio = FidelitySaleObject.createMessageWinnerDialog(this, currentFidelitySaleObject, profiloFidelityItem);

                            ConfirmDialog confirmDialog = new ConfirmDialog(this);

                            confirmDialog.setTitle(R.string.complimenti);

                            switch (currentFidelitySaleObject.getProfiloFidelity().getTipo()) {
                                case ACCUMULO_PUNTI_VALORE:
                                    // The value discount is offered only if it fits within the
                                    // discountable total (excluded categories removed) plus
                                    // returns. Otherwise no points are used and the flow
                                    // continues.
                                    if (profiloFidelityItem.getSconto() <= (totaleEscluso + totaleResi)) {
                                        // puntiUsati is set before the dialog opens. The negative
                                        // button and the warning callbacks reset it to 0.
                                        currentFidelitySaleObject.setPuntiUsati(profiloFidelityItem.getPuntiAssegnati());

                                        confirmDialog.setSubtitle(messaggio);
                                        confirmDialog.setPositiveButton(R.string.yesUsePunti, v -> {
                                            // A card with sales not yet synchronized cannot spend
                                            // points. The flow stops here, with points reset and
                                            // products unlocked, and checkPrintValoriNutrizionali
                                            // is not called.
                                            if (dbHandler.fidelityHasSalesNotSynchronized(currentFidelitySaleObject.getFidelity().getId())) {
                                                MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.cantUsePuntiFidelityWithSyncMov, currentFidelitySaleObject.getFidelity().getNumCard()), view -> {
                                                    currentFidelitySaleObject.setPuntiUsati(0);
                                                    unLockProduct();
                                                });
                                                return;
                                            }

                                            // At confirm time the discount is checked again, this
                                            // time against the full total plus returns.
                                            if (profiloFidelityItem.getSconto() <= (totale + totaleResi)) {
                                                //Creo il nuovo movimento di ristorazione
                                                MovimentoRisto movimentoRisto = createMovimento(-1,
                                                        dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto),
                                                        0,
                                                        0,
                                                        inConto,
                                                        "SCF",
                                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                        "",
                                                        0, 1, -profiloFidelityItem.getSconto(), -profiloFidelityItem.getSconto(), 1, 0, 0, false);

                                                //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                                if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                                    // updateRighi and the nutrition print run only if
                                                    // the row was saved. A failed save (-1) ends the
                                                    // flow here.
                                                    updateRighi(movimentoRisto, false);
                                                    checkPrintValoriNutrizionali(closeOperation);
                                                }
                                            } else {
                                                // The message depends on whether any categories were
                                                // excluded: the excluded total equals the total only
                                                // when nothing was excluded.
                                                MessageController.generateMessage(this, DialogType.WARNING, Utils.substract(totaleEscluso, totale) == 0 ? R.string.scontoOverTotal : R.string.scontoOverTotalEslusi, view -> {
                                                    currentFidelitySaleObject.setPuntiUsati(0);
                                                    unLockProduct();
                                                });

                                                return;
                                            }
                                        });
                                        confirmDialog.setNegativeButton(R.string.noUsePunti, view -> {
                                            currentFidelitySaleObject.setPuntiUsati(0);
                                            checkPrintValoriNutrizionali(closeOperation);
                                        });

                                        confirmDialog.show();
                                    } else {
                                        currentFidelitySaleObject.setPuntiUsati(0);
                                        checkPrintValoriNutrizionali(closeOperation);
                                    }
                                    break;
                                case ACCUMULO_PUNTI_PREMI:
                                    confirmDialog.setSubtitle(messaggio);
                                    confirmDialog.setPositiveButton(R.string.yesAcceptGift, v -> {
                                        if (dbHandler.fidelityHasSalesNotSynchronized(currentFidelitySaleObject.getFidelity().getId())) {
                                            MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.cantUsePuntiFidelityWithSyncMov, currentFidelitySaleObject.getFidelity().getNumCard()), view -> {
                                                currentFidelitySaleObject.setPuntiUsati(0);
                                                unLockProduct();
                                            });
                                            return;
                                        }

                                        // For gifts, puntiUsati is set only when the gift is
                                        // accepted, not before the dialog.
                                        currentFidelitySaleObject.setPuntiUsati(profiloFidelityItem.getPuntiAssegnati());

                                        //Creo il nuovo movimento di ristorazione
                                        double prezzoMerceOmaggio = profiloFidelityItem.getPremio().getPrice();
                                        double scontoMerceOmaggio = ((prezzoMerceOmaggio * 100 / 100));
                                        MovimentoRisto movimentoRisto = createMovimento(profiloFidelityItem.getPremio().getId(),
                                                profiloFidelityItem.getPremio().getIdIva(),
                                                0,
                                                0,
                                                inConto,
                                                "VE",
                                                profiloFidelityItem.getPremio().getDescrizione(),
                                                profiloFidelityItem.getPremio().getDescrizione(),
                                                "",
                                                prezzoMerceOmaggio != 0 ? 100 : 0, 1, prezzoMerceOmaggio, Utils.substract(prezzoMerceOmaggio, scontoMerceOmaggio), nTurno, 0, 0, false);

                                        //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                            updateRighi(movimentoRisto, false);
                                            checkPrintValoriNutrizionali(closeOperation);
                                        }
                                    });
                                    // Declining the gift leaves puntiUsati untouched and continues
                                    // the close flow.
                                    confirmDialog.setNegativeButton(R.string.noAcceptGift, view -> checkPrintValoriNutrizionali(closeOperation));
                                    confirmDialog.show();
                                    break;
                                case ACCUMULO_PUNTI_PERCENTUALE:
                                    //CALCOLARE LO SCONTO IN PERCENTUALE E AFFIBIARLO AL TOTALE SCONTABILE (TOTALE MOVIMENTI - PRODOOTTI ESCLUSI)
                                    double importo = Precision.round(((profiloFidelityItem.getSconto() * (totaleEscluso + totaleResi)) / 100), 2, 4);

                                    // With a percentage of at most 100 and a positive base, this
                                    // check always passes.
                                    if (importo <= (totaleEscluso + totaleResi)) {
                                        confirmDialog.setSubtitle(messaggio);
                                        confirmDialog.setPositiveButton(R.string.yesUsePunti, v -> {
                                            if (dbHandler.fidelityHasSalesNotSynchronized(currentFidelitySaleObject.getFidelity().getId())) {
                                                MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.cantUsePuntiFidelityWithSyncMov, currentFidelitySaleObject.getFidelity().getNumCard()), view -> {
                                                    currentFidelitySaleObject.setPuntiUsati(0);
                                                    unLockProduct();
                                                });
                                                return;
                                            }

                                            currentFidelitySaleObject.setPuntiUsati(profiloFidelityItem.getPuntiAssegnati());

                                            //Creo il nuovo movimento di ristorazione
                                            MovimentoRisto movimentoRisto = createMovimento(-1,
                                                    dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto),
                                                    0,
                                                    0,
                                                    inConto,
                                                    "SCF",
                                                    currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                    currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                    "",
                                                    0, 1, -importo, -importo, 1, 0, 0, false);

                                            //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                            if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                                updateRighi(movimentoRisto, false);
                                                checkPrintValoriNutrizionali(closeOperation);
                                            }
                                        });
                                        confirmDialog.setNegativeButton(R.string.noUsePunti, view -> {
                                            currentFidelitySaleObject.setPuntiUsati(0);
                                            checkPrintValoriNutrizionali(closeOperation);
                                        });


                                        confirmDialog.show();
                                    } else {
                                        currentFidelitySaleObject.setPuntiUsati(0);
                                        checkPrintValoriNutrizionali(closeOperation);
                                    }
                                    break;
                            }
                        } else {
                            checkPrintValoriNutrizionali(closeOperation);
                        }
                    } else {
                        checkPrintValoriNutrizionali(closeOperation);
                    }
                    break;
                // With forceReturn, the percentage discount is not recomputed and the close flow
                // continues.
                case SCONTO_FISSO_PERCENTUALE:
                    if (!forceReturn)
                        calculateScontoPercFidelity(totale, totaleEscluso, totaleResi);
                    else
                        checkPrintValoriNutrizionali(closeOperation);
                    break;
                case SCONTO_FISSO_VALORE:
                    if (!forceReturn) {
                        // A scontoApplicato of 0 or less adds no row and calls nothing further.
                        if (currentFidelitySaleObject.getProfiloFidelity().getScontoApplicato() > 0) {
                            double importo = Precision.round(currentFidelitySaleObject.getProfiloFidelity().getScontoApplicato(), 2, 4);

                            if ((importo) <= (totaleEscluso + totaleResi)) {
                                //Creo il nuovo movimento di ristorazione
                                MovimentoRisto movimentoRisto = createMovimento(-1L,
                                        dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto),
                                        1,
                                        0,
                                        inConto,
                                        "SCF",
                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                        "",
                                        0,
                                        1,
                                        -importo,
                                        -importo,
                                        nTurno, 0, 0, false);

                                //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                if (dbHandler.newMovimentoRisto(movimentoRisto) != -1)
                                    updateRighi(movimentoRisto, false);
                            } else {
                                // The points used and earned are both cleared when the fixed
                                // discount exceeds the total.
                                MessageController.generateMessage(this, DialogType.WARNING, Utils.substract(totaleEscluso, totale) == 0 ? R.string.scontoOverTotal : R.string.scontoOverTotalEslusi, view -> {
                                    currentFidelitySaleObject.setPuntiUsati(0);
                                    currentFidelitySaleObject.setPuntiGuadagnati(0);

                                    unLockProduct();
                                });
                            }
                        }
                    } else
                        checkPrintValoriNutrizionali(closeOperation);
                    break;
            }
        } else if (forceReturn)
            checkPrintValoriNutrizionali(closeOperation);
    }

    @Override
    protected void calculateScontoPercFidelity() {
        // This runs only while products are unlocked, there is a positive amount not yet in conto,
        // a card is present, and the order is not a DELIVERY_MOBIPOS or KIOSK cloud order.
        if (!isLockedProducts() && getTotaleBancoNotInconto() > 0 && currentFidelitySaleObject != null && (cloudOrdini == null || (cloudOrdini.getOrdineTipo() != TipoOrdineCloud.DELIVERY_MOBIPOS && cloudOrdini.getOrdineTipo() != TipoOrdineCloud.KIOSK))) {
            if (currentFidelitySaleObject.getProfiloFidelity().getTipo().equals(PFidelityType.SCONTO_FISSO_PERCENTUALE)) {
                // Here the points total is always read with promo rows handled as applicaPromo
                // false, whatever the profile says.
                double totale = dbHandler.getTotaleMovimentiRistoForCalcPunti(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false);
                double totaleResi = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;

                double totaleEscluso = FidelitySaleObject.calcolaTotaleConCategorieEscluse(currentFidelitySaleObject.getProfiloFidelity().getId(), totale, rowCustomAdapter.getItems(), dbHandler, pv);

                calculateScontoPercFidelity(totale, totaleEscluso, totaleResi);
            }
        }
    }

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
                            String descrizioneCoupon = "COUPON " + Utils.decimalFormat(coupon.getValore()) + (coupon.getUseType() == Coupon.TIPO_SCONTO_PERCENTUALE ? " % " : DigitUtils.currencySymbol());
                            // The coupon amount is stored as a negative price. Use type 1 is a
                            // percentage of the unbilled table total plus the refund total;
                            // otherwise it is the coupon's face value. Example: 40.00 at 10 %
                            // gives -4.00, and a 5.00 coupon gives -5.00.
                            double importoSconto = -(coupon.getUseType() == Coupon.TIPO_SCONTO_PERCENTUALE ? Precision.round((dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO) + importo_reso) * coupon.getValore() / 100, 2, 4) : coupon.getValore());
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

    /**
     * Method to add maggiorazione on total
     * @param isPercent boolean
     * @param fixValue double
     * @param perValue double
     * @param totalVendita double
     */
    private void aggiungiMaggiorazioneSulTotale(double fixValue, double perValue, double totalVendita, boolean isPercent) {
        if (rowCustomAdapter.isEmpty()) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.addProdutBeforeSconto, view -> barcodeRequestFocus());
            return;
        }

        // The percent limit applies to fixValue, the rate itself; perValue and totalVendita only
        // form the base.
        if (isPercent && fixValue > 100.0) {
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.maggiorazioneCantOver100, view -> barcodeRequestFocus());
            return;
        }


        // Base for a percent surcharge. Only a percent surcharge is stopped on a zero base; a
        // fixed one still goes through.
        double finalV = perValue + totalVendita;
        if (finalV == 0 && isPercent) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.totaleVenditaEqualZero, view -> barcodeRequestFocus());
            return;
        }

        if (isPercent) {
            // Percent of the base, rounded to 2 decimals. Example: perValue 10, totalVendita 40,
            // fixValue 10 gives 50 * 10 / 100 = 5.00.
            finalV = Precision.round(finalV * fixValue / 100, 2, 4);
        } else {
            finalV = fixValue;
        }
        String descrizione = getString(R.string.maggiorazione) + "";
        if (isPercent) {
            // The rate is cast to int in the text, so 12.5 shows as "12 %" while the amount uses
            // 12.5.
            descrizione += (int) fixValue + " %";
        }
        // The surcharge is stored as an "MG" row with quantity 1 and a positive price; discounts
        // use the same row type with a negative price.
        MovimentoRisto movimentoRisto = createMovimento(-1L,
                dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0),
                1, 0L, 0, "MG", descrizione, descrizione, "", 0, 1.0, finalV, finalV, nTurno, 0.0, 0L, false);

        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
            resetDigits();
            aggiornaListViewMovimenti(true, true);
            WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
            manageDisplaySconto(movimentoRisto, 0.0);
        } else {
            showErrorDialogAndBarcodeFocus();
        }
    }

    /**
     * Metodo per aggiungere lo sconto sul totale
     * @param value double
     * @param totalVendita double
     */
    private void aggiungiScontoSulTotale(double value, double totalVendita, boolean isPercent) {
        // Percent discounts get a description that embeds the formatted rate; fixed ones use a
        // fixed text.
        aggiungiScontoSulTotale(value, totalVendita, isPercent? getString(R.string.scontoPercTotal, Utils.decimalFormat(value)) : getString(R.string.p_04), isPercent);
    }

    /**
     * Metodo per aggiungere lo sconto sul totale
     * @param value double
     * @param totalVendita double
     * @param descrizione String
     */
    private void aggiungiScontoSulTotale(double value, double totalVendita, String descrizione, boolean isPercent) {
        if (rowCustomAdapter.isEmpty()) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.addProdutBeforeSconto, view -> barcodeRequestFocus());
            return;
        }

        // The table's existing rows (NONINCONTO filter) plus totalVendita form the base both for
        // the percent and for the upper limit.
        double totaleVenditaTavolo = dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO);

        double sconto = value;
        if (isPercent) {
            // Example: table 80, totalVendita 20, value 15 gives 100 * 15 / 100 = 15.00.
            sconto = Precision.round((totaleVenditaTavolo + totalVendita) * value / 100, 2, 4);
        }

        if (isPercent && value > 100.0) {
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.scontoCantOver100, view -> barcodeRequestFocus());
            return;
        }

        // A discount larger than the whole base is refused, whether fixed or percent.
        if (sconto > totaleVenditaTavolo + totalVendita) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.totalScontoOverTotal, view -> barcodeRequestFocus());
            return;
        }


        // A zero discount, for example a percent of a zero base, is refused and the typed digits
        // are cleared.
        if (sconto == 0) {
            showDialogWrongFunction();
            resetDigits();
            return;
        }

        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "AGGIUNTO RIGO DI " + descrizione);
        // The amount is stored negated, so the row lowers the total.
        MovimentoRisto movimentoRisto = createMovimento(-1L,
                dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0),
                1, 0L, 0, "MG", descrizione, descrizione, "", 0, 1.0, -sconto, -sconto, nTurno, 0.0, 0L, false);

        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
            resetDigits();
            aggiornaListViewMovimenti(true, true);
            WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
            // The display gets the rate only for percent discounts, otherwise 0.
            manageDisplaySconto(movimentoRisto, isPercent? value : 0.0);
        } else {
            showDialogWrongFunction();
        }
    }

    /**
     * Method for insert contenitore
     * @param contenitore Contenitore
     */
    private void insertContenitore(Contenitore contenitore) {
        try {
            // If reading the body fails, the error is shown but the loop still runs on whatever
            // rows the container already holds.
            JSONArray jro = fileManagerController.getJSon(fileManagerController.getContenitoriDir() + contenitore.getBarcode() + ".json").getJSONArray("Corpo");
            contenitore.addAllRighe(jro);
        } catch (Exception e) {
            catchExceptionAndShow("CONTENITORE ERRORE - LETTURA DEL CORPO", e);
        }

        // Holds the last "ME" row created. Every other row type is linked to it as parent and
        // takes its turn, so the body must list a menu row before its sections.
        MovimentoRisto movimentoRisto = null;
        for (Riga riga : contenitore.getCorpo()) {
            if (riga.getTipo().equalsIgnoreCase("ME")) {
                Prodotto produtti = dbHandler.getProductById(riga.getIdProdotto(), getContryID(), getIdListino());
                if (produtti != null) {
                    movimentoRisto = createMovimento(produtti.getId(), produtti.getIdIva(),
                            0, 0L, 0, riga.getTipo(), produtti.getDescrizione(), produtti.getDescrizioneScontrino(), "",
                            0, 1.0, produtti.getPrice(), produtti.getPrice(), getTurnoByProd(produtti), getTaraByTaraObj(), 0L, false);
                    dbHandler.newMovimentoRisto(movimentoRisto);
                } else {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERIMENTO CONTENITORE IN VENDITA - PRODOTTO NON TROVATO - Prodotto " + riga.getIdProdotto() + " | LISTINO " + getIdListino());
                }
            } else {
                SezioneProdotto sezioneProdotto = dbHandler.getSezioneProdottoByIdSezione(riga.getIdSezioneMenu(), riga.getIdProdotto(), getContryID(), getIdListino(), riga.isExtraMenu() ? 1 : 0);
                if (sezioneProdotto != null) {
                    MovimentoRisto rigaSezione = createMovimento(sezioneProdotto.getProdotto().getId(), sezioneProdotto.getProdotto().getIdIva(),
                            0, movimentoRisto.getId(), 0, riga.getTipo(), sezioneProdotto.getProdotto().getDescrizione(), sezioneProdotto.getProdotto().getDescrizioneScontrino(), "",
                            0, 1.0, sezioneProdotto.getPrezzo(), sezioneProdotto.getPrezzo(), movimentoRisto.getnTurno(), getTaraByTaraObj(), riga.getIdSezioneMenu(), riga.isExtraMenu());
                    dbHandler.newMovimentoRisto(rigaSezione);
                } else {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERIMENTO CONTENITORE IN VENDITA - SEZIONE PRODOTTO NON TROVATA - Prodotto " + riga.getIdProdotto() + " | SEZIONE " + riga.getIdSezioneMenu());
                }
            }
        }

        // The state moves to VENDITA only after the rows are inserted. destroyTavolo puts back
        // getOldStato for containers in contenitoriWork.
        contenitore.setStato(StatoPreparazioneType.VENDITA);
        dbHandler.updateContenitore(contenitore);

        aggiornaListViewMovimenti(true);
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERITO IN VENDITA CONTENITORE : " + contenitore.getDescrizione() + " | " + contenitore.getBarcode());
    }

    /**
     * Method for get last row
     * @return RigaVenditaAbstract
     */
    @Override
    public RigaVenditaAbstract getLastRow() {
        // Null when the adapter is not built yet or has no rows.
        if (rowCustomAdapter != null && !rowCustomAdapter.isEmpty()) {
            return rowCustomAdapter.getLast();
        } else {
            return null;
        }
    }

    /**
     * Method to complete order kiosk
     *
     * @param jsonObject JSONObject
     * @param kioskName  String
     * @throws JSONException Exception for JSON conversion
     */
    @Override
    public void completeOrderKiosk(JSONObject jsonObject, String kioskName) throws JSONException {
        // The payload is nested under "order"; from here on only that object is read.
        jsonObject = jsonObject.getJSONObject("order");

        cloudOrdini = new CloudOrdini(0, TipoOrdineCloud.KIOSK, thisTavolo.getId(), thisTavolo.getnConto(), 0, "",
                jsonObject.getString("riferimento"),
                jsonObject.has("kiosk") ? jsonObject.getString("kiosk") : "",
                0,
                jsonObject.getInt("idOrdine"),
                -1,
                0,
                jsonObject.getInt("tipoServizio")
        );

        // Parent ids for the rows being inserted. "MR" rows link to the last "ME" row, all others
        // to the last non-variant row.
        long lastRigaRisto = 0, lastRigaMenu = 0;
        for (int i = 0; i < jsonObject.getJSONArray("rows").length(); i++) {
            JSONObject jO = jsonObject.getJSONArray("rows").getJSONObject(i);
            // Kiosk "VE" rows are stored as "P".
            String tipo = jO.getString("tipo").equalsIgnoreCase("VE") ? "P" : jO.getString("tipo");
            Prodotto prodotto = null;
            // "V" and "I" rows have no product lookup and keep the descriptions sent in the JSON.
            if (!(jO.getString("tipo").equalsIgnoreCase("V") || jO.getString("tipo").equalsIgnoreCase("I"))) {
                prodotto = dbHandler.getProductById(jO.getLong("idProdotto"), getContryID(), jO.getInt("idListino"));
            }
            MovimentoRisto risto = createMovimento(jO.getLong("idProdotto"), jO.getInt("idIva"), jO.getInt("idListino"),
                    0,
                    tipo.equalsIgnoreCase("MR") ? lastRigaMenu : lastRigaRisto, 0,
                    tipo, prodotto != null ? prodotto.getDescrizione() : jO.getString("descrizione"), prodotto != null ? prodotto.getDescrizioneScontrino() : jO.getString("descrizioneEcr"), "",
                    jO.getDouble("sconto"), jO.getDouble("qty"), jO.getDouble("prezzo"), jO.getDouble("prezzoScontato"),
                    jO.getDouble("prezzoTotale"), getTurnoByProd(prodotto), getTaraByTaraObj(), jO.getInt("idSezioneMenu"), false);
            long idRisto = dbHandler.newMovimentoRisto(risto);
            // A failed insert (-1) leaves both parent ids unchanged, so later rows link to the
            // previous parent.
            if (idRisto != -1) {
                if (risto.getTipo().equalsIgnoreCase("ME")) {
                    lastRigaMenu = idRisto;
                }

                if (!risto.isTipoVariante()) {
                    lastRigaRisto = idRisto;
                }
            }
        }

        if (jsonObject.getJSONArray("coupons").length() > 0) {
            for (int i = 0; i < jsonObject.getJSONArray("coupons").length(); i++) {
                Coupon coupon = new Coupon(jsonObject.getJSONArray("coupons").getJSONObject(i));

                // Both totals are read again for each coupon, after the rows inserted so far.
                double totaleBanco = getTotaleBanco();
                // The sign of the returns total is flipped before it is added to the base.
                // Example: totaleBanco 50, totalResi 10, a 10 % coupon gives 60 * 10 / 100 = 6.00.
                double totalResi = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;
                String descrizione =
                        "COUPON " + Utils.decimalFormat(coupon.getValore()) + (coupon.getUseType() == Coupon.TIPO_SCONTO_PERCENTUALE ? " % " : " " + DigitUtils.currencySymbol() + " ");
                double value = coupon.getValore();

                // use type 1 means a percentage coupon
                if (coupon.getUseType() == Coupon.TIPO_SCONTO_PERCENTUALE) {
                    value = Precision.round((totaleBanco + totalResi) * value / 100, 2, 4);
                }

                MovimentoRisto movimentoRisto = createMovimento(-1L,
                        dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0),
                        1, 0L, 0, "SCC", descrizione, descrizione, "", 0, 1.0, -value, -value, nTurno, 0.0, 0L, false);

                long risto = dbHandler.newMovimentoRisto(movimentoRisto);
                // The coupon is linked to the row only when the insert returned a positive id.
                if (risto > 0) {
                    dbHandler.writeVenbanCouponRisto(coupon, risto);
                }

            }
        }

        setBottomStatusbar();

        // The fidelity discount becomes a negative "SCF" row, and only when it is present and
        // non-zero.
        if (jsonObject.has("scontoFidelity") && jsonObject.getDouble("scontoFidelity") != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO FIDELITY EURO " + jsonObject.getDouble("scontoFidelity"));
            addRowServizioFromOrdine(kioskName, 1.0, -jsonObject.getDouble("scontoFidelity"), -jsonObject.getDouble("scontoFidelity"), "SCF", 0);
        }

        thisTavolo.setRiferimentoComanda(dbHandler.updateRiferimentoTavolo(new RiferimentoComanda("", SorgenteTipo.KIOSK,
                ServizioTipo.getTipo(jsonObject.getInt("tipoServizio")), jsonObject.getString("riferimento")),
                thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()));
        reloadRows();
    }

    /**
     * Method to complete load conto
     *
     * @param conto ContiPuntoVendita
     */
    @Override
    public void completeLoadConto(ContiPuntoVendita conto) {
        // The conto is replaced only when a different one is loaded; null keeps the current one.
        if (conto != null && conto.getId() != thisTavolo.getnConto()) {
            thisTavolo.setConto(conto);
        }

        // The order reference and the cloud order both depend on the current conto number, so they
        // are read after it is set.
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, thisTavolo, thisTavolo.getnConto()));
        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
        dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

        checkScontrinoEnabled();
        aggiornaListViewMovimenti(true);
        setBottomStatusbar();
        retryLastBillOrCreateNew();

        new TotalWorker(this, true, true, false).execute();
    }

    /**
     * Method to return current conto
     *
     * @return ContiPuntoVendita
     */
    @Override
    public ContiPuntoVendita getCurentConto() {
        return thisTavolo.getConto();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cleanup runs on every finish path and before super.finish.
        destroyTavolo();

        super.finish();
    }

    /**
     * Method for destroy tavolo on finish method
     */
    private void destroyTavolo() {
        // When containers were moved into the sale, all rows of this table and conto are deleted
        // and each container goes back to its previous state.
        if (contenitoriWork != null && !contenitoriWork.isEmpty()) {
            dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto());
            for (Contenitore contenitore : contenitoriWork) {
                contenitore.setStato(contenitore.getOldStato());
                dbHandler.updateContenitore(contenitore);
            }
        }

        dbHandler.removePrepagateTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        removeGiftCardInVendita();

        // The conto is unlocked in memory first, then the lock state is written.
        thisTavolo.setLockedCurrentConto(false);

        dbHandler.updateLockedTavolo(thisTavolo);

        // The case depends on the ids. Table and room both set: table state and conti are checked.
        // Both zero: the rows are marked as not in conto. Only one set: an Asporto not yet
        // SCONTRINATO gets its state updated.
        if ((thisTavolo.getId() != 0) && (thisTavolo.getIdSala() != 0)) {
            dbHandler.checkStatoTavolo(thisTavolo, pc.getAggiornaStatoTavoloChiusuraConto(), CLICK_ON_BACK_TO_SALE);
            dbHandler.checkValueConti(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.currentBooking());
        } else if ((thisTavolo.getId() == 0) && (thisTavolo.getIdSala() == 0)) {
            dbHandler.updateMovimentiRistoInConto(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false);
        } else if ((thisTavolo instanceof Asporto) && (thisTavolo.getStato() != Asporto.Stato.SCONTRINATO.ordinal())) {
            dbHandler.updateStatoAsporto(thisTavolo);
        }
    }

    /**
     * Method action on annulla operation
     */
    private void annullaOperazione() {
        // Rows count as transmitted only with the ristorazione module active; without transmitted
        // rows no print is asked.
        boolean isTrasmit = ao.isModuloRistorazione() && dbHandler.checkMovimentiRistoIsTrasmit(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        boolean impostazioneStampaOpAnnulla = cassiere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA) ;

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.annullaOp);
        dialog.setSubtitle(getString(R.string.deleteMovConto, thisTavolo.getDescrizioneConto()));
        dialog.setPositiveButton(R.string.yesDelete, v -> {
            MainLogger.getInstance(this).writeLog(cassiere, "AVVIATA PROCEDURA RIMOZIONE PRODOTTI AL CONTO " + thisTavolo.getConto());
            if (isTrasmit) {
                // The main button prints only with SEMPRE. A_RICHIESTA gets the separate
                // delete-and-print button below.
                switch (cassiere.getOpAnnullaComanda()) {
                    case A_RICHIESTA:
                    case MAI:
                        launchAnnullaConto(
                                new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                        thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                                false
                        );
                        break;
                    case SEMPRE:
                        launchAnnullaConto(
                                new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                        thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                                true
                        );
                        break;
                }
            } else {
                launchAnnullaConto(
                        new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                        false
                );
            }
        });

        // With the second delete button in the negative slot, cancel moves to its own button.
        if (isTrasmit && impostazioneStampaOpAnnulla) {
            dialog.setNegativeButton(R.string.yesDeletePrint, v -> {
                MainLogger.getInstance(this).writeLog(cassiere, "AVVIATA PROCEDURA RIMOZIONE PRODOTTI AL CONTO " + thisTavolo.getConto());
                launchAnnullaConto(
                        new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                        true
                );
            }, R.drawable.accent_button_selector);

            dialog.setCancelButton(R.string.cancel, v -> barcodeRequestFocus());
        } else {
            dialog.setNegativeButton(R.string.cancel, v -> barcodeRequestFocus());
        }

        dialog.show();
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
                if (pv.getGestioneOperatori() && pc.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE) {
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

    /**
     * Acts on the cash point's pre-bill function. 0 marks the selected bill as state 2, 1 writes a
     * non-fiscal "PR" sale and empties the table, 2 flags the bill as printed and moves to the
     * next free one. Any other value does nothing.
     */
    private void completePreconto(Tavolo tavoloObject) {
        ContoTavolo contoTavolo = thisTavolo.getContoSelected();

        switch (pc.getFunzionePreconto()){
            case PuntoCassa.PRECONTO_STAMPA:{
                //EFFETTUA IL PRECONTO
                if(tavoloObject != null && contoTavolo != null) {
                    // The in-memory bill and the database row are both set to state 2, so the
                    // screen and the stored table stay in step.
                    contoTavolo.setStato(2);
                    dbHandler.updateStatoTavolo(2, thisTavolo.getId(), contoTavolo.getConto());
                }

                updateTotalImport();

                barcodeRequestFocus();

                logOutOperatoreByOperation(OpCashierType.PRECONTO);
            } break;

            case PuntoCassa.PRECONTO_STAMPA_CONSERVA:{

                //EFFETTUA LA STAMPA DI SCONTRINO NON FISCALE
                double totale = 0;
                double totaleIvaCompresa = 0;
                double qty = 0;

                // The number is read before the new sale is inserted, and goes into the record as
                // its sale number.
                int idVenban = dbHandler.getLastVenbanNumber();

                for(MovimentoRisto mov: rowCustomAdapter.getItems()){
                    // Only positive quantities on sale rows count toward the item total, but every
                    // row, negative ones too, adds to both amounts below.
                    if(mov.getQty() > 0 && mov.isRowVendita())
                        qty += mov.getQty();

                    // This total is discounted unit price times quantity per row. For example, 2 ×
                    // 4.50 plus 1 × 3.00 gives 12.00.
                    totaleIvaCompresa += (mov.getPrezzoScontato() * mov.getQty());
                    totale += mov.getTotale();
                }

                VenbanFidelity vf = new VenbanFidelity();

                if(currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null)
                    vf = new VenbanFidelity(currentFidelitySaleObject.getFidelity().getId(), currentFidelitySaleObject.getFidelity().getNumCard(),
                            currentFidelitySaleObject.getPuntiGuadagniati(), currentFidelitySaleObject.getPuntiUsati());

                // The record id starts at 0 and is replaced by the id that newVenban returns.
                Venban venban = new Venban(0, ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), idVenban, 12, 0.00,
                        0.00, 0.00 , 0.00 , 0.00, totale, cassiere.getId(), DateController.internToday(),
                        DateController.internToday(), DateController.internToday(), qty, totale,
                        0, thisTavolo.getnConto(), 1, "PR", "",
                        totaleIvaCompresa, 1, 0, thisTavolo.getId(), thisSala.getId(), numeroTicket, 0,
                        0, 0, "", 0, 0, "", 0,
                        0, new ArrayList<>(), 0, 0, false, 0, "", DateController.internToday(), vf, 0,
                        0, thisTavolo.currentBooking());

                // -1 means the insert failed. Then nothing below runs: the ticket number is not
                // incremented and the table keeps its rows.
                long id = dbHandler.newVenban(venban);
                if(id != -1){
                    //incremento il numero del ticket
                    this.incrementaNumeroTicket();

                    //scrivo l'id nell'oggetto venban
                    venban.setId(id);

                    // Only delivery and digital-menu orders get the order link and a state update.
                    // Any cloud order is still booked to the customer's account and deleted
                    // locally.
                    if(cloudOrdini != null) {
                        if(cloudOrdini.hasOrdineDelivery() || cloudOrdini.hasOrdineMenuDigitale()) {
                            venban.setIdOrdine(cloudOrdini);
                            venban.setDataMonitorProduzione(cloudOrdini.getDataMonitorProduzione());

                            //aggiorno lo stato dell'ordine
                            new UpdateInConsegnaOrdineWorker(cloudOrdini, this, dbHandler, cassiere).execute();

                            checkScontrinoEnabled();

                        }

                        //aggiungo il record al conto del cliente
                        this.updateInContoCardPay(venban);

                        //cancello l'ordinecloud dal DB locale
                        dbHandler.deleteOrdiniCloud(cloudOrdini);

                        // Cleared so the next sale on this screen is not attached to the same
                        // order again.
                        cloudOrdini = null;
                    }

                    //aggiorno il venban nel db
                    dbHandler.updateVenbanById(venban);

                    //SCRIVO IL VENBAN E I VENBANROW
                    MobiposController.writeVenbanMovRisto(this, venban, pc, pv, getIdListino(), getTaraByTaraObj(),
                            rowCustomAdapter.getTree());

                    //cancello i prelievi
                    dbHandler.removePrelievoFromRow(venban.getId());

                    //check for drawer configuration
                    if(pc.getDrawerConfiguration() != null){
                        //apertura del drawer
                        if(venban.getTotale() < 0 && pc.getDrawerConfiguration().isApertureTotaleNegativo()) {
                            // A negative sale opens the drawer for a withdrawal of its absolute
                            // value. For example, a total of -12.50 withdraws 12.50.
                            updateTotaleVendita(Math.abs(venban.getTotale()));

                            CassettoController.launchPrelievoDrawer(TavoloActivity.this, cassiere, pc, Math.abs(venban.getTotale()),
                                    (codice, messaggio) -> {
                                        if (!messaggio.isEmpty()) {
                                            new CustomPopupWindow(TavoloActivity.this, getResources().getString(R.string.warning), messaggio, 5000, DialogType.WARNING)
                                                    .showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                        }
                                    });
                        }
                    }

                    //rimuovo i movimenti del conto
                    if(dbHandler.ereaseMovimentiRistoFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false)){
                        //prendo l'id univoco della comanda
                        this.thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, this.thisTavolo, this.thisTavolo.getnConto()));

                        dbHandler.deleteOnCompleteContoRomana(tavoloObject);
                        aggiornaListViewMovimenti(true);
                        resetFidelityCard();
                        setBottomStatusbar();

                    }else{
                        // If the table's movements cannot be removed, the sale and its rows are
                        // deleted again. This keeps a receipt from standing next to a table that
                        // still holds the same items.
                        dbHandler.deleteVenbanRowsByIdVenban(venban.getId());
                        dbHandler.deleteVenbanById(venban, "TavoloActivity", cassiere);
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.generic_error, v ->{
                            barcodeRequestFocus();
                        });
                    }

                    //aggiorno la variabile che contiene il turno
                    nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);

                    //aggiorno il tavolo
                    if(thisTavolo.getId() != 0) {

                        if(thisTavolo.currentBooking() > 0){
                            new UpdateStateBookingWorker(this, cassiere, dbHandler.getBooking(thisTavolo.currentBooking()), (codice, messaggio) -> {

                                MessageController.generateMessage(this, true, messaggio);

                            }).execute();
                        }

                        // The booking id is cleared after the booking worker has been given the
                        // booking it loaded.
                        thisTavolo.getContoSelected().setIdBooking(0);

                        //aggiorno lo stato dell'asporto
                        if(thisTavolo.getIdSala() == 0 && thisTavolo instanceof Asporto){
                            UpdateStatoAsportoWorker worker = new UpdateStatoAsportoWorker(this, (Asporto)thisTavolo, Asporto.Stato.SCONTRINATO, venban, null);
                            worker.execute();
                        }

                        // The ALTRO logout is tried only when the PRECONTO logout returns true.
                        // The screen goes back to the room list unless both return true.
                        if (!logOutOperatoreByOperation(OpCashierType.PRECONTO) || !logOutOperatoreByOperation(OpCashierType.ALTRO))
                            goToGestioneSale();

                    }else {
                        // With no table id, ALTRO is tried only when the PRECONTO logout returns
                        // false.
                        if (!logOutOperatoreByOperation(OpCashierType.PRECONTO))
                            logOutOperatoreByOperation(OpCashierType.ALTRO);
                    }
                }

            }break;

            case PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE:
            {
                // && binds tighter than ||, so this runs when there is no table, or when both the
                // room id and the table id are 0.
                if (thisTavolo == null || thisTavolo.getIdSala() == 0 && thisTavolo.getId() == 0) {
                    //EFFETTUA IL CAMBIO DI STATO
                    dbHandler.updateContoStampato(thisTavolo.getnConto(), true);

                    //PASSG AL CONTO SUCCESSIVO
                    ContiPuntoVendita contiPV = dbHandler.getFirstContoPVFree(pv.getGestioneOperatori() ? cassiere.getId() : 0);

                    // null means no bill is free for this operator. When operators are not
                    // managed, the lookup uses operator 0.
                    if(contiPV == null) {
                        //Stampo il messaggio di errore
                        MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.noConti));

                    }else
                        completeLoadConto(contiPV);
                }
            } break;
        }
    }

    /**
     * The list and totals are refreshed only when something was deleted. The fidelity row is
     * updated in every case.
     */
    @Override
    public void resetFidelityCard() {
        currentFidelitySaleObject = null;

        // il coupon viene cancellato solo se non ci sono righe fidelity da cancellare
        if(dbHandler.deleteVenbanRowFidelity(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())
                || dbHandler.deleteCouponFidelizzatoByVenban(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())) {
            aggiornaListViewMovimenti(true);

            new TotalWorker(this, false, false, false).execute();
        }

        updateFidelityRow();
    }

    /**
     * Turns are reordered before the list is refreshed, so the rows show in turn order.
     */
    private void aggiornaTotaliMenu(ItemListaMenuComposizione menu, PuntoCassa cassa, MovimentoRisto mov) {
        //riordino i turni
        dbHandler.ordinaTurni(thisTavolo);

        //aggiorno la lista
        aggiornaListViewMovimenti(true, true);

        // Write on presentation display
        WriteOnPresentationDisplay(mov, cassa, 0, 0);

        //CONTROLLLO PER IL DISPLAY DELLA BILANCIA WAAGE
        if(cassa.getCodiciBilancia() == 2){
            // The scale display is written only for scale code 2 with its display enabled. The
            // menu total sent there is rounded to 2 decimals, half up.
            if(cassa.getDisplayBilancia())
                new WriteOnWaageDisplay(TavoloActivity.this, String.valueOf(menu.getQty()), menu.getTotaleMenuQty1(),
                        Precision.round(menu.getTotaleMenuQty(), 2, BigDecimal.ROUND_HALF_UP), mov.getDescrizioneProdottoEcr(),
                        cassa, false).execute();
        }

        //display
        manageDisplayProdEPrezzo(mov.getDescrizioneProdottoEcr(), menu.getTotaleMenuQty());
    }

    /**
     * Rebuilds the rows under an existing menu row. Sections already printed keep their stored row
     * id and are not recreated. Every row under mov whose id is not collected in listMov is
     * deleted afterwards. An empty menu leaves the rows as they are.
     */
    private void aggiornaRigheMenu(ItemListaMenuComposizione menu, Prodotto prodotto, PuntoCassa cassa, MovimentoRisto mov) {
        if (!menu.getAdapterMenu().isEmpty()) {
            //id dei movimenti del menu da mantenere
            ArrayList<Long> listMov = new ArrayList<>();

            //lo inserisco nella lista
            listMov.add(mov.getId());

            //creo i movimenti per ogni prodotto del menu passato
            for (SezioneProdotto sp : menu.getAdapterMenuMov()) {
                if (!sp.isStampato()) {
                    double qtyMenu;
                    // Menu types 2 and 3, and guided menus with multimax, take the quantity chosen
                    // in the section. Any other menu counts 1 per section.
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyMenu = sp.getQty();
                    else if (prodotto.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodotto.getMenu()).isMultimax())
                        qtyMenu = sp.getQty();
                    else
                        qtyMenu = 1;

                    double qtyPeso;
                    // For types 2 and 3 the section quantity is used as is. Otherwise it is
                    // multiplied by the menu row's quantity.
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyPeso = qtyMenu;
                    else {
                        qtyPeso = qtyMenu;
                        // Weighed products on scale code 2 with acquisition type 1 use the
                        // product's weight, rounded to 3 decimals. For example, 1 × 0.250 gives
                        // 0.25, and with a menu quantity of 2 this becomes 0.5.
                        if (sp.getProdotto().getaPeso() && cassa.getTipoAcquisizionePeso() == 1 && cassa.getCodiciBilancia() == 2)
                            qtyPeso = Precision.round((qtyMenu * sp.getProdotto().getQty()), 3, BigDecimal.ROUND_HALF_UP);

                        qtyPeso *= mov.getQty();
                    }

                    double prezzo = sp.getPrezzo();
                    // The menu row's percent discount is applied to each section price. For
                    // example, 10.00 at 20 gives 8.00.
                    if (mov.getSconto() > 0)
                        prezzo -= (sp.getPrezzo() * mov.getSconto()) / 100f;

                    //creo il movimento
                    MovimentoRisto newMov = this.createMovimento(sp.getProdotto().getId(), sp.getProdotto().getIdIva(), 0,
                            mov.getId(), 0, "MR", sp.getProdotto().getDescrizione(), sp.getProdotto().getDescrizioneScontrino(), "", mov.getSconto(), qtyPeso,
                            sp.getPrezzo(), prezzo, sp.getnTurno(), 0, sp.getSezione().getId(), sp.isHasExtra());

                    //inserisco il movimento
                    long idRec = dbHandler.newMovimentoRisto(newMov);
                    // New ids are kept so the cleanup below does not delete the rows just written.
                    listMov.add(idRec);

                    //CONTROLLO LE RIGHE
                    for (RigaVenditaAbstract row : sp.getMovimentiAssociati()) {
                        //creo il movimento
                        MovimentoRisto newRow = this.createMovimento(row.getIdProdotto(), sp.getProdotto().getIdIva(), 0,
                                idRec, 0, row.getTipo(), row.getDescrizioneProdotto(), row.getDescrizioneProdottoEcr(), "", 0, qtyPeso,
                                row.getPrezzo(), row.getPrezzoScontato(), sp.getnTurno(), 0, 0, false);

                        // Associated rows hang under the section row just inserted and use the
                        // same quantity.
                        listMov.add(dbHandler.newMovimentoRisto(newRow));
                    }

                } else
                    listMov.add(sp.getIdVenbanRow());
            }
            // Runs after all inserts, so only rows replaced by this edit are removed.
            dbHandler.deleteRigheMenuRistoNotIn(listMov, mov.getId());

            //aggiorno i prezzi
            aggiornaTotaliMenu(menu, cassa, mov);

        } else {
            //set barcode from focus
            barcodeRequestFocus();
        }
    }

    /**
     * Writes a new "ME" menu row, then one "MR" row per section under it, plus each section's
     * associated rows. An empty menu writes nothing.
     */
    private void salvaRigheMenu(ItemListaMenuComposizione menu, Prodotto prodotto, PuntoCassa cassa) {
        if (!menu.getAdapterMenu().isEmpty()) {
            //INSERISCO IL MOVIMENTO PRINCIPALE
            MovimentoRisto mov = this.createMovimento(prodotto.getId(), prodotto.getIdIva(), 0, 0, 0, "ME",
                    prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), "", 0, menu.getQty(), prodotto.getPrice(),
                    prodotto.getPrice(), menu.checkTurno(), this.getTaraByTaraObj(), 0, false);

            //salvo il riferimento
            dbHandler.newMovimentoRisto(mov);

            //salvata la prima riga
            if (mov.getId() != -1) {
                //creo i movimenti per ogni prodotto del menu passato
                for (SezioneProdotto sp : menu.getAdapterMenuMov()) {
                    double qtyMenu;
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyMenu = sp.getQty();
                    else if (prodotto.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodotto.getMenu()).isMultimax())
                        qtyMenu = sp.getQty();
                    else
                        qtyMenu = 1;

                    double qtyPeso;
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyPeso = qtyMenu;
                    else {
                        qtyPeso = qtyMenu;
                        if (sp.getProdotto().getaPeso() && cassa.getTipoAcquisizionePeso() == 1 && cassa.getCodiciBilancia() == 2)
                            qtyPeso = Precision.round((qtyMenu * sp.getProdotto().getQty()), 3, BigDecimal.ROUND_HALF_UP);

                        // The menu row carries the menu quantity, so each section's quantity is
                        // scaled by the number of menus ordered.
                        qtyPeso *= mov.getQty();
                    }

                    //creo il movimento
                    MovimentoRisto newMov = this.createMovimento(sp.getProdotto().getId(), sp.getProdotto().getIdIva(), 0,
                            mov.getId(), 0, "MR", sp.getProdotto().getDescrizione(), sp.getProdotto().getDescrizioneScontrino(), "", 0, qtyPeso,
                            sp.getPrezzo(), sp.getPrezzo(), sp.getnTurno(), 0, sp.getSezione().getId(), sp.isHasExtra());

                    //inserisco il movimento
                    dbHandler.newMovimentoRisto(newMov);

                    //CONTROLLO LE RIGHE
                    for (RigaVenditaAbstract row : sp.getMovimentiAssociati()) {
                        //creo il movimento
                        MovimentoRisto newRow = this.createMovimento(row.getIdProdotto(), newMov.getIdIva(), 0, newMov.getId(),
                                0, row.getTipo(), row.getDescrizioneProdotto(), row.getDescrizioneProdottoEcr(), "", 0, qtyPeso,
                                row.getPrezzo(), row.getPrezzoScontato(), newMov.getnTurno(), 0, 0, false);

                        // Associated rows take the IVA and turn of the section row they belong to.
                        dbHandler.newMovimentoRisto(newRow);
                    }
                }

                //aggiorno i prezzi
                this.aggiornaTotaliMenu(menu, cassa, mov);

            } else
                showErrorDialogAndBarcodeFocus();

        } else {
            //set barcode from focus
            barcodeRequestFocus();
        }
    }

    @Override
    public void doOneClick(View item) {
        // The view's tag must hold a Prodotto, otherwise the cast throws.
        doOneClick((Prodotto) item.getTag());
    }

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
                                            WriteOnPresentationDisplay(m, pc, m.getPrezzo(), productPesoImportDialog.getQtyTot());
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

    private void searchHandler() {
        // Two-digit shortcut codes trigger quick prints instead of a product search: "07" prints
        // the preconto, "05" a copy of the last receipt, and "06" a courtesy receipt.
        if (getDigits().equalsIgnoreCase("07")) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Stampa rapida del preconto.");
            if (pc.getIdModelloPreconto() != 0) {
                launchStampaPreconto();
            } else {
                barcodeRequestFocus();
            }
        } else if (getDigits().equalsIgnoreCase("05")) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Stampa rapida della copia scontrino.");
            Venban venban = dbHandler.getLastVenbanPrintable();
            // When no printable sale exists, nothing is shown for "05". The "06" branch shows a
            // message in that case.
            if (venban != null) {
                TreeNode<VenbanRow> tn = dbHandler.getVenbanRowsBy(venban.getId(), 0, false);
                // A copy is printed only if the last sale has rows and an ECR model is configured.
                if (tn != null && !tn.isEmpty()) {
                    if (pc.getIdModelloEcr() != 0) {
                        stampaRapidaScontrino(venban, 0);
                    } else {
                        barcodeRequestFocus();
                    }
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, view -> barcodeRequestFocus());
                }
            }
        } else if (getDigits().equalsIgnoreCase("06")) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Stampa rapida dello scontrino cortesia.");
            Venban venban = dbHandler.getLastVenbanPrintable();
            if (venban != null) {
                // Without an ECR model, "06" does nothing and focus is not given back to the
                // barcode field.
                if (pc.getIdModelloEcr() != 0) {
                    stampaRapidaScontrino(venban, 1);
                }
            } else {
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, view -> barcodeRequestFocus());
            }
        } else if (!getDigits().contains("X") && !getDigits().isEmpty() && !getDigits().equalsIgnoreCase(getString(R.string.reso))) {
            Barcode barcode = new Barcode(getDigits());
            barcode.setTipoBarcode(MobiposController.tipoBarcode(barcode, false));
            // Codes of 22 or more characters, or of 16 or more starting with "3", go to the
            // scratch-card check. For example, an 18-digit code starting with "3" goes there,
            // while an 18-digit code starting with "5" goes to the product lookup. charAt(0)
            // cannot fail here because empty input was excluded above.
            if (barcode.getBarcode().length() < 22 && (!String.valueOf(barcode.getBarcode().charAt(0)).equalsIgnoreCase("3") || barcode.getBarcode().length() < 16)) {
                if (pc.getBarcodeCodiciBilancia() == 1 && barcode.getTipoBarcode() == Barcode.TipoBarcode.CashCarry) {
                    new BarcodeCodiciBilanciaWorker(this, barcode).execute();
                } else {
                    new CheckProductFromBarcodeAndCodart(this, barcode.getBarcode()).execute();
                }
            } else {
                new CheckGrattaVinciWorker(this, barcode.getBarcode()).execute();
            }
        } else {
            final SearchProductOnLocalDbDialog dialog = new SearchProductOnLocalDbDialog(this, cassiere, listinoSelected);
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.getProdottoSelezionato() != null) {
                    doOneClick(dialog.getProdottoSelezionato());
                }
                if (dialog.isEditAProduct()) {
                    // The products are reloaded only when a product was edited from the dialog, so
                    // the list reflects the change.
                    new ProductsLoaderWorker(this, currentRaggruppamento).execute();
                }
            });
            dialog.show();
        }
        // The digits are cleared on every path, including after a quick print or when nothing was
        // done.
        resetDigits();
    }


    /**
     * @return false in caso di errore
     */
    private boolean ereaseMovimentiAndReloadData(Context context, Venban venban) {
        // The bill is marked as not printed before the rows are erased. If erasing fails, the sale
        // header and its rows are deleted and false is returned, so no half-cleared bill remains.
        dbHandler.updateContoStampato(venban.getNConto(), false);
        if (!dbHandler.ereaseMovimentiRistoFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), true)) {
            dbHandler.deleteVenbanRowsByIdVenban(venban.getId());
            dbHandler.deleteVenbanById(venban, "TavoloActivity", cassiere);
            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.generic_error, view -> barcodeRequestFocus());
            return false;
        }
        // On success the cached row copy is dropped. The table reference and turn are re-read from
        // the database before the rows are redrawn.
        copyOfMovimentiRisto = null;
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(context, thisTavolo, thisTavolo.getnConto()));
        nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
        reloadRows();
        setBottomStatusbar();
        return true;
    }

    @Override
    public void WriteOnPresentationDisplay(PresentationDisplayRow pdr, PuntoCassa puntoCassa, double change, double totPagato) {
        // Mode 2 writes a single line and needs a row. Mode 0 redraws the full table list. Any
        // other mode writes nothing.
        if (presentationDisplay != null && puntoCassa.getPresentationDisplay()) {
            if (puntoCassa.getPresentationDisplayMode() == Parameters.PRESENTATION_DISPLAY_MODE_COMPACT && pdr != null) {
                presentationDisplay.WriteLinePresentationDisplay(pdr, null, totPagato, change);
            } else if (puntoCassa.getPresentationDisplayMode() == Parameters.PRESENTATION_DISPLAY_MODE_FULL) {
                presentationDisplay.WriteListViewPresentationDisplay(thisTavolo, thisSala);
            }
        }
    }

    @Override
    public void completeTrasferisciOrdineEstore(OrdineEstore ordine, String s) {
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA DELL'ORDINE DELIVERY #" + ordine.getId());
        cloudOrdini = new CloudOrdini(ordine.getId(), TipoOrdineCloud.DELIVERY_MOBIPOS, thisTavolo.getId(), thisTavolo.getnConto(),
                ordine.getPuntiUsati(), ordine.getDataConsegna() + " " + ordine.getOraConsegna(), ordine.getCognome() + " " + ordine.getNome(),
                ordine.getNote(), ordine.getTipoPagamento(), ordine.getId(), 0, 1, ordine.getTipoConsegna());
        // The order's printed flag is copied onto the product and variant rows created below.
        int isPrinted = ordine.isPrintedComanda();
        dbHandler.updateOrdiniCloud(cloudOrdini);
        checkScontrinoEnabled();
        thisTavolo.setRiferimentoComanda(dbHandler.updateRiferimentoTavolo(new RiferimentoComanda("", SorgenteTipo.DELIVERY_MOBIPOS, ServizioTipo.MANGIAQUI, cloudOrdini.getNominativoOrdine()), thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()));
        // last header row written (menu or product); menu rows hang under it
        MovimentoRisto mr = null;
        for (OrdineBodyEstore obe : ordine.getProdotti()) {
            long prodId = obe.getIdProdotto();
            // The associated product replaces the ordered one only when it is set (non-zero) and
            // differs from it.
            if (obe.getIdProdotto() != obe.getIdProdottoAssociato() && obe.getIdProdottoAssociato() != 0)
                prodId = obe.getIdProdottoAssociato();
            Prodotto prodotto = dbHandler.getProductById(prodId, getContryID(), obe.getIdListino());
            if (prodotto != null) {
                if (prodotto.isMenu() && (prodotto.getMenu().getTipoMenu() == 1 || prodotto.getMenu().getTipoMenu() == 0)) {
                    MainLogger.getInstance(this).writeLog(cassiere, "TRASFERIMENTO IN VENDITA DEL MENU " + prodId + " " + obe.getDescrizioneProdotto());
                    // The menu header is written with printed flag 0, while its variants carry the
                    // order's printed flag. Menu type 0 stores section -1, and type 1 keeps the
                    // row's section.
                    mr = createMovimento(prodId, prodotto.getIdIva(), obe.getIdListino(), 0, 0L, 0, "ME", obe.getDescrizioneProdotto(),
                            prodotto.getDescrizioneScontrino(), "", 0.0, obe.getQty(), obe.getPrezzoSingolo(), obe.getPrezzoSingolo(),
                            obe.getTotale(), nTurno, 0.0, prodotto.getMenu().getTipoMenu() == 0 ? -1L : obe.getIdSezioneMenu(), false);
                    // Variants are written only when the header insert did not return -1. A failed
                    // insert skips them silently.
                    if (dbHandler.newMovimentoRisto(mr) != -1 && !obe.getVarianti().isEmpty()) {
                        for (OrdineRowVarianteEstore orve : obe.getVarianti()) {
                            MovimentoRisto mrv = createMovimento(orve.getIdVariante(), mr.getIdIva(), obe.getIdListino(), isPrinted, mr.getId(), 0,
                                    orve.getTipoMov(), orve.getDescrizioneMov(), orve.getDescrizioneMov(), "", 0.0, obe.getQty(), orve.getPrezzo(),
                                    orve.getPrezzo(), orve.getTotale(), nTurno, 0.0, 0L, false);
                            dbHandler.newMovimentoRisto(mrv);
                        }
                    }
                } else {
                    MainLogger.getInstance(this).writeLog("TRASFERIMENTO IN VENDITA DEL PRODOTTO " + prodId + " - " + obe.getDescrizioneProdotto());
                    if (obe.getIdSezioneMenu() == 0 && obe.getIdMenu() == 0L) {
                        mr = createMovimento(prodId, prodotto.getIdIva(), obe.getIdListino(), isPrinted, 0L, 0, "P", obe.getDescrizioneProdotto(),
                                prodotto.getDescrizioneScontrino(), "", 0.0, obe.getQty(), obe.getPrezzoSingolo(), obe.getPrezzoSingolo(), obe.getTotale(),
                                nTurno, 0.0, obe.getIdSezioneMenu(), false);
                        if (dbHandler.newMovimentoRisto(mr) != -1 && !obe.getVarianti().isEmpty()) {
                            for (OrdineRowVarianteEstore orve : obe.getVarianti()) {
                                MovimentoRisto mrv = createMovimento(orve.getIdVariante(), mr.getIdIva(), obe.getIdListino(), isPrinted, mr.getId(), 0,
                                        orve.getTipoMov(), orve.getDescrizioneMov(), orve.getDescrizioneMov(), "", 0.0, obe.getQty(), orve.getPrezzo(),
                                        orve.getPrezzo(), orve.getTotale(), mr.getnTurno(), 0.0, 0L, false);
                                dbHandler.newMovimentoRisto(mrv);
                            }
                        }
                    } else {
                        // Menu items with a section or menu id are hung under mr, the last header
                        // row written. The order must therefore list a menu row before its items,
                        // or mr is null or points at the wrong parent. The variants below take the
                        // VAT id of that parent row.
                        MovimentoRisto rigastessomenu = createMovimento(prodId, prodotto.getIdIva(), prodotto.getIdlistino(), isPrinted, mr.getId(), 0, "MR",
                                obe.getDescrizioneProdotto(), prodotto.getDescrizioneScontrino(), "", 0.0, obe.getQty(), obe.getPrezzoSingolo(), obe.getPrezzoSingolo(),
                                obe.getTotale(), nTurno, 0.0, obe.getIdSezioneMenu(), false);
                        if (dbHandler.newMovimentoRisto(rigastessomenu) != -1 && !obe.getVarianti().isEmpty()) {
                            for (OrdineRowVarianteEstore orve : obe.getVarianti()) {
                                MovimentoRisto mrv = createMovimento(orve.getIdVariante(), mr.getIdIva(), obe.getIdListino(), isPrinted, rigastessomenu.getId(),
                                        0, orve.getTipoMov(), orve.getDescrizioneMov(), orve.getDescrizioneMov(), "", 0.0, obe.getQty(), orve.getPrezzo(),
                                        orve.getPrezzo(), orve.getTotale(), nTurno, 0.0, 0L, false);
                                dbHandler.newMovimentoRisto(mrv);
                            }
                        }
                    }
                }
            } else {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA - PRODOTTO NON TROVATO " + prodId + " - " + obe.getDescrizioneProdotto());
            }
        }
        setBottomStatusbar();
        if (ordine.getScontoFidelity() != 0.0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO FIDELITY EURO " + ordine.getScontoFidelity());
            // Discounts are stored as negative quantity-one rows. The fidelity row uses s as its
            // description and is always flagged as not printed.
            addRowServizioFromOrdine(s, 1.0, -ordine.getScontoFidelity(), -ordine.getScontoFidelity(), "SCF", 0);
        }
        // A coupon row needs both a non-zero amount and a non-empty code.
        if (ordine.getImportoScontoCoupon() != 0.0 && !StringUtils.isEmpty(ordine.getCodiceCoupon())) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO COUPON " + ordine.getCodiceCoupon() + " DI EURO " + ordine.getImportoScontoCoupon());
            addRowServizioFromOrdine(ordine.getCodiceCoupon(), 1.0, -ordine.getImportoScontoCoupon(), -ordine.getImportoScontoCoupon(), "SC", ordine.isPrintedComanda());
        }
        // A service discount needs both its amount and its percentage to be non-zero. The
        // percentage is shown in the row description.
        if (ordine.getImportoScontoServizio() != 0.0 && ordine.getScontoPercentualeServizio() != 0.0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO " + ordine.getScontoPercentualeServizio() + " % DI EURO " + ordine.getImportoScontoServizio());
            addRowServizioFromOrdine(getString(R.string.scoService).toUpperCase() + " " + ordine.getScontoPercentualeServizio() + " %", 1.0, -ordine.getImportoScontoServizio(), -ordine.getImportoScontoServizio(), "SC", ordine.isPrintedComanda());
        }
        if (ordine.getImportoConsegna() != 0.0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SPESE DI CONSEGNA " + ordine.getImportoConsegna());
            // The delivery fee is the only positive service row and is stored as a product ("P").
            addRowServizioFromOrdine(getString(R.string.delivery).toUpperCase(), 1.0, ordine.getImportoConsegna(), ordine.getImportoConsegna(), "P", ordine.isPrintedComanda());
        }
        // The status bar was refreshed before the service rows were added, and only the row list
        // is reloaded here.
        reloadRows();
    }



    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event) {
        try {
            JSONObject obj = new JSONObject(event.getMessage());
            // Only action 5 is handled here, and every other action goes to the parent class.
            if (obj.getInt("Action") == Parameters.ACTION_EVENT_BUS_OPERATORE) {
                aggiornaListViewMovimenti(true);
                setBottomStatusbar();
                retryLastBillOrCreateNew();
                removeGiftCardInVendita();
                if (pv.getGestioneOperatori()) {
                    int idCassiere = obj.has("cassiere") ? obj.getInt("cassiere") : 0;
                    // The operator dialog opens only for the cashier named in the event (id above
                    // 0). It also requires preconto function 2 and table and room ids both 0, and
                    // it is never stacked on an open dialog.
                    if (idCassiere > 0 && idCassiere == cassiere.getId()) {
                        if ((operatoriChoiceDialog == null || !operatoriChoiceDialog.isShowing())
                                && pc.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE && thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0) {
                            operatoriChoiceDialog = new OperatoriChoiceDialog(this, gestioneOperatoriClickHandler);
                            operatoriChoiceDialog.show();
                        }
                    }
                }
            } else {
                super.onEvent(event);
            }
        } catch (Exception e) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo,
                    "EVENT " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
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

    private class TotalWorker extends AsyncTask<Void, Boolean, TreeNode<MovimentoRisto>> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private double totale;
        private final boolean writeOnDisplay;
        private final boolean rewriteVenbanRows;
        private MovimentoRisto vr;
        private final boolean firstTime;
        private boolean haveTurni;

        public TotalWorker(Context context, boolean denovo, boolean writeOnDisplay, boolean rewriteVenbanRows) {
            mContext = context;
            totale = 0;
            this.firstTime = denovo;
            this.writeOnDisplay = writeOnDisplay;
            this.rewriteVenbanRows = rewriteVenbanRows;
            vr = null;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected TreeNode<MovimentoRisto> doInBackground(final Void... params) {
            try {
                if (UPDATE_STATE_SALA > 0) {
                    if (pv.isActiveCondividiSale(mContext)) {
                        Sala s = dbHandler.getSalaById(UPDATE_STATE_SALA);
                        SaleController.sendUpdateUIGestioneSaleRequestSocket(mContext, pc, s);
                    }
                    UPDATE_STATE_SALA = 0;
                }
                TreeNode<MovimentoRisto> temp = null;
                if (firstTime) {
                    temp = dbHandler.getMovimentBy(thisTavolo);
                }

                if (rewriteVenbanRows) {
                    if (copyOfMovimentiRisto != null) {
                        dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        copyOfMovimentiRisto.doOperationTree((risto, prec) -> {
                            risto.setInConto(0);
                            risto.setRiferimento(prec != null ? prec.getId() : 0L);
                            dbHandler.newMovimentoRisto(risto);
                            if (risto.getTipo().equalsIgnoreCase("MN")) {
                                dbHandler.writeVenbanMance(risto);
                            } else if (risto.getTipo().equalsIgnoreCase("AC")) {
                                dbHandler.writeVenbanAcconto(risto);
                            }
                        });
                        if (currentFidelitySaleObject != null) {
                            currentFidelitySaleObject.setPuntiUsati(0);
                            currentFidelitySaleObject.setPuntiGuadagnati(0);
                            currentFidelitySaleObject.setPuntiDisponibili(0);
                        }
                        temp = dbHandler.getMovimentBy(thisTavolo);
                        inConto = 0;
                    }
                }

                haveTurni = dbHandler.haveTurni(thisTavolo);

                totale = getTotaleBanco();
                if (writeOnDisplay && temp != null && !temp.isEmpty()) {
                    vr = dbHandler.lastMovimentoRisto(thisTavolo);
                }

                return temp;
            } catch (final Exception ex) {
                MainLogger.getInstance(mContext).writeLog(cassiere, thisTavolo, "ERROR - TOTAL WORKER TASK -  " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(TreeNode<MovimentoRisto> temp) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (temp != null) {
                rowCustomAdapter.resetMovimentiRisto(temp, haveTurni);
                rowCustomAdapter.listViewPostionToLast();
            }

            if (writeOnDisplay) {
                if (rowCustomAdapter.isEmpty()) {
                    manageDisplayOpen();
                } else if (vr != null) {
                    manageDisplayNewRow(vr);
                }
            }

            checkStatusCassa();
            barcodeRequestFocus();

            setLockedMovimentiRisto(false);

            if (firstTime) {
                loadNavigationView();
                reloadCassiereFunction();

                checkListinoPianificazione(true);

                WriteOnPresentationDisplay(pc, 0.0, 0.0);
                WriteTotaleVenditaOnPresentationDisplay(totale, pc, getTotaleRestoFromDigit());
                new TastiFunzioneWorker(mContext, thisTavolo, thisSala, compleCategoriLoader).execute();
            }
            updateTotalImport();
        }
    }


    private class SpostaContiOperatoreWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private final Cassiere operatore;
        private final boolean noErrorConnection;
        private ContiPuntoVendita contoDaVisualizzare;

        public SpostaContiOperatoreWorker(Context context, final Cassiere operatore) {
            this(context, operatore, false);
        }

        public SpostaContiOperatoreWorker(Context context, final Cassiere operatore, final boolean noErrorConnection) {
            this.mContext = context;
            this.operatore = operatore;
            this.noErrorConnection = noErrorConnection;
        }

        //Before starting background thread Show Progress Dialog
        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(this.mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.recuperaContiOp, operatore.getNominativo()));
            pd.show();
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            try {
                if (usaBilanciaInLocale) {
                    return -4;
                }

                if (Utils.checkConnectivity(this.mContext)) {
                    final ArrayList<Integer> stateResponseList = new ArrayList<>();
                    final ArrayList<PuntoCassa> puntiCassa = dbHandler.getPuntiCassa(new FiltroPuntoCassa(ao.getIdPuntoVendita(), 0, ""));
                    for (PuntoCassa cassa : puntiCassa) {
                        if (!cassa.getIpPuntoCassa().isEmpty() && cassa.getId() != pc.getId() && cassa.getPortaGestioneOperatori() != 0) {

                            final Socket socket = new Socket();
                            socket.connect(new InetSocketAddress(cassa.getIpPuntoCassa(), cassa.getPortaGestioneOperatori()), 10000);
                            socket.setSoTimeout(60000);

                            final GestioneOperatoriRequest request = new GestioneOperatoriRequest(operatore.getId());

                            final ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                            os.writeObject(request);
                            os.flush();

                            final ObjectInputStream in = new MessaggiObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                            final GestioneOperatoriResponse gor = (GestioneOperatoriResponse) in.readObject();

                            os.close();
                            in.close();
                            socket.close();

                            if (gor.getResponse().equalsIgnoreCase("NO_DATA")) {
                                stateResponseList.add(-4);
                            } else {
                                dbHandler.updateContiStampato(gor.getConti());
                                dbHandler.updateOrdiniCloud(gor.getCloudOrdinis());
                                dbHandler.updateTrasferScoresFidelity(gor.getScoresFidelities());
                                final HashMap<Long, ArrayList<Coupon>> coupons = gor.getCoupons();
                                final TreeNode<MovimentoRisto> originData = gor.getData();
                                originData.doOperationTree((risto, prec) -> {
                                    if (contoDaVisualizzare == null && pc.getFunzionePreconto() != PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE) {
                                        contoDaVisualizzare = dbHandler.getContoById(risto.getnConto());
                                    }

                                    risto.setRiferimento(prec != null ? prec.getId() : 0L);

                                    //cerco se le risorse da costare contengono anche i coupon della precedente risorsa
                                    final long prevId = risto.getId();

                                    final MovimentoRisto mr = new MovimentoRisto(0, risto);
                                    long newId = dbHandler.newMovimentoRisto(mr);
                                    risto.setId(newId);

                                    if (coupons != null && coupons.containsKey(prevId) && coupons.get(prevId) != null) {
                                        final ArrayList<Coupon> tempCoupons = coupons.get(prevId);
                                        for (final Coupon cp : tempCoupons) {
                                            dbHandler.writeVenbanCouponRisto(cp, risto.getId());
                                        }
                                    }
                                });

                                if (pc.getStampaNumeroTicket()) {
                                    ContatoreTicket ct = dbHandler.getNumeroTicket();
                                    if (dbHandler.incrementNumeroTicket()) {
                                        numeroTicket = ct.getCounter();
                                    }
                                }

                                stateResponseList.add(0);
                            }
                            socket.close();
                        }
                    }

                    if (stateResponseList.size() == 1 && stateResponseList.get(0) == -4) {
                        return -4;
                    } else {
                        for (final Integer stateResponse : stateResponseList) {
                            if (stateResponse != -4) {
                                return 0;
                            }
                        }
                        return -4;
                    }
                } else {
                    return -3;
                }
            } catch (final Exception e) {
                return -2;
            }
        }

        @Override
        protected void onPostExecute(final Integer stateResponse) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            switch (stateResponse) {
                case 0:
                    cassiere = operatore;

                    if (contoDaVisualizzare == null) {
                        thisTavolo.setConto(getContoFromConf());
                    } else {
                        thisTavolo.setConto(contoDaVisualizzare);
                    }
                    cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                    dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

                    checkScontrinoEnabled();

                    WriteOnPresentationDisplay(pc, 0.0, 0.0);

                    updateSelected();

                    checkAddCopertiOnLoad(true);

                    setBottomStatusbar();
                    break;
                case -4:
                    cassiere = operatore;

                    thisTavolo.setConto(getContoFromConf());
                    cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                    dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

                    checkScontrinoEnabled();

                    if (thisTavolo.getConto() != null) {
                        WriteOnPresentationDisplay(pc, 0.0, 0.0);

                        updateSelected();

                        checkAddCopertiOnLoad(true);

                        setBottomStatusbar();
                    } else {
                        showErrorDialogAndBarcodeFocus();
                    }
                    break;
                case -3:
                case -2:
                    if (noErrorConnection) {
                        MainLogger.getInstance(mContext).writeLog(thisTavolo, "GESTIONE OPERATORI - RECUPERO CONTI AL LOGIN FALLITO PER MANCATA COMUNICAZIONE DI RETE - OPERATORE " + operatore.getId() + " - " + operatore.getNominativo());

                        checkAddCopertiOnLoad(true);

                        barcodeRequestFocus();
                    } else {
                        MainLogger.getInstance(mContext).writeLog(thisTavolo, "GESTIONE OPERATORI - RECUPERO CONTI FALLITO PER MANCATA COMUNICAZIONE DI RETE - OPERATORE " + operatore.getId() + " - " + operatore.getNominativo());

                        final ConfirmDialog attenzioneBilancia = new ConfirmDialog(mContext);
                        attenzioneBilancia.setTitle(getResources().getString(R.string.warning));
                        attenzioneBilancia.setSubtitle(getResources().getString(R.string.bil09));

                        attenzioneBilancia.setPositiveButton(getResources().getString(R.string.yes), view -> {
                            MainLogger.getInstance(mContext).writeLog("GESTIONE OPERATORI - CLICCATO SI - GESTIONE OFFLINE");

                            usaBilanciaInLocale = true;
                            setStatusBalance(true);

                            cassiere = operatore;

                            thisTavolo.setConto(getContoFromConf());
                            cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());

                            checkScontrinoEnabled();

                            dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

                            if (thisTavolo.getConto() != null) {
                                reloadRows();

                                WriteOnPresentationDisplay(pc, 0.0, 0.0);

                                updateSelected();

                                checkAddCopertiOnLoad(true);

                                setBottomStatusbar();
                            } else {
                                showErrorDialogAndBarcodeFocus();
                            }
                        });

                        attenzioneBilancia.setNegativeButton(getResources().getString(R.string.no), view -> {
                            MainLogger.getInstance(mContext).writeLog("GESTIONE OPERATORI - CLICCATO NO - GESTIONE ONLINE");

                            barcodeRequestFocus();

                            checkAddCopertiOnLoad(true);
                        });
                        attenzioneBilancia.show();
                    }
                    break;
            }
        }
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, int level, long fidelityScore, final int stampante, String barcode, String codArt, String descrizione, String reparto, final double prezzo, final double totale, double importoIva, double ivaSuListino, int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return createMovimento(id, quantita, getIdListino(), level, fidelityScore, stampante, barcode, codArt, descrizione, "", reparto, prezzo, totale, importoIva, ivaSuListino, totale * ivaSuListino, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, int quantita, int level, long fidelityScore, int stampante, String barcode, String codArt, String descrizione, String reparto, double prezzo, double totale, double importoIva, double ivaSuListino, double ivaSuSconto, int ivaEsclusa, double totaleSconto, long idScontrinoWith, boolean isUsccza) {
        return createMovimento(id, quantita, getIdListino(), level, fidelityScore, stampante, barcode, codArt, descrizione, "", reparto, prezzo, totale, importoIva, ivaSuListino, ivaSuSconto, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, final int idListino, final int level, long fidelityScore, final int stampante, final String barcode, final String codArt, final String descrizione, final String reparto, final double prezzo, final double totale, final double importoIva, final double ivaSuListino, final double ivaSuSconto, final int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return createMovimento(id, quantita, idListino, level, fidelityScore, stampante, barcode, codArt, descrizione, "", reparto, prezzo, totale, importoIva, ivaSuListino, ivaSuSconto, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, int level, long fidelityScore, final int stampante, String barcode, String codArt, String descrizione, String descRep, String reparto, final double prezzo, final double totale, double importoIva, double ivaSuListino, double ivaSconto, int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return createMovimento(id, quantita, getIdListino(), level, fidelityScore, stampante, barcode, codArt, descrizione, descRep, reparto, prezzo, totale, importoIva, ivaSuListino, ivaSconto, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, final int idListino, final int level, long fidelityScore, final int stampante, final String barcode, final String codArt, final String descrizione, final String descRep, final String reparto, final double prezzo, final double totale, final double importoIva, final double ivaSuListino, final double ivaSuSconto, final int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return new MovimentoRisto(id, quantita, 0, idListino, cassiere.getId(), level, fidelityScore, stampante, thisTavolo.getId(), thisSala.getId(), barcode, codArt, descrizione, descRep, reparto, prezzo, totale, importoIva, ivaSuListino, Precision.round(ivaSuSconto, 2, 4), DateController.internToday(), DateController.internToday(), getNumCardFidelity(), thisTavolo.getnConto(), ivaEsclusa, 1, totaleSconto, 0L, 0L, "", 0, "", 0, 0L, idScontrinoWith, isUsccza, 0);
    }
}
