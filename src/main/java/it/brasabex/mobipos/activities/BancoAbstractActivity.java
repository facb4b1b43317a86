/*
 * Runs the sales-counter screen's shared machinery. onCreate reads the cashier and state flags
 * from the launching Intent, inflates one of two layouts chosen by the cash point's category
 * setting, and wires the buttons, the hidden scanner field and the sales list. Scanner keystrokes
 * build up in a Barcode object, and on Enter the code goes to a worker picked by its type and
 * length. Drawer and device messages arrive as JSON through the EventBus subscriber onEvent, which
 * moves a cash payment forward through shared fields such as progressDialogCassetto,
 * operationChangeActive and totalVendita. Rounding, tips, service charges and cards each become
 * sale rows through newRigaVendita, saveRiga and updateRighi, and a finished sale runs
 * completeVenban and then closeOperation, which clears the per-sale state.
 */
package it.brasabex.mobipos.activities;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.CallPopupWindow;
import it.brasabex.mobipos.dialogs.OperatorePasswordDialog;
import it.brasabex.mobipos.dialogs.banco.PaymentsDialog;
import it.brasabex.mobipos.dialogs.choice.OperatoriChoiceDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.ResoType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.interfaces.IButtonCategory;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.banco.IContoPuntoVenditaCom;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PianificazioneListini;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeCodiciBilanciaWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckGrattaVinciWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckProductFromBarcodeAndCodart;
import it.brasabex.mobipos.workers.banco.barcodelistner.MobiBarcodeOrderWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.RowByPrecontoWorker;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.products.NewOrEditProductDialog;
import it.brasabex.mobipos.interfaces.banco.IGenericResponse;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.workers.banco.RemoteProductsWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.gui.CategoryButton;
import it.brasabex.mobipos.gui.HistoryCategory;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.workers.banco.CategoriesLoaderWorkerHorizontal;
import it.brasabex.mobipos.workers.banco.CategoriesLoaderWorkerVertical;
import it.brasabex.mobipos.workers.cards.fidelities.CheckFidelityScoresWorker;
import java.util.LinkedList;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MenuItem;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.dialogs.admin.BackupRecoveryDialog;
import it.brasabex.mobipos.dialogs.admin.DatabaseDialog;
import it.brasabex.mobipos.dialogs.admin.InfoDialog;
import it.brasabex.mobipos.dialogs.admin.SettingsDialog;
import it.brasabex.mobipos.dialogs.choice.RFChoiceDialog;
import it.brasabex.mobipos.dialogs.comande.AvailabilityComandePrintersDialog;
import it.brasabex.mobipos.dialogs.distinta.DistintaCassaDialog;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.dialogs.estore.deliverect.MenuEstoreOtherChannelsDialog;
import it.brasabex.mobipos.dialogs.estore.menudigitale.OrdiniDialog;
import it.brasabex.mobipos.dialogs.estore.mobipos.MenuEstoreDialog;
import it.brasabex.mobipos.dialogs.fiscal.CashRegisterFunctionsOp;
import it.brasabex.mobipos.dialogs.fiscal.DatePicketGDFEDialog;
import it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialog;
import it.brasabex.mobipos.dialogs.kiosk.MenuKioskDialog;
import it.brasabex.mobipos.dialogs.magazzino.ControlloEsistenzaDialog;
import it.brasabex.mobipos.interfaces.dialog.IDialogOrdini;
import it.brasabex.mobipos.loggers.OperationGloryLogger;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CashLogyConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.CimaConfiguration;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.workers.ButtonImagesSyncWorker;
import it.brasabex.mobipos.workers.TransferRSEWorker;
import it.brasabex.mobipos.workers.drawers.automaticcash.VersamentoAutomaticCash;
import it.brasabex.mobipos.workers.drawers.cashmatic.PagamentoCashMatic;
import it.brasabex.mobipos.workers.drawers.cima.VersamentoRequest;
import it.brasabex.mobipos.workers.drawers.glory.GloryInsertCoinStartWorker;
import it.brasabex.mobipos.workers.drawers.logy.CashLogyVersamento;
import android.text.InputType;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MenuDigitaleController;
import it.brasabex.mobipos.display.AxonDisplay;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.banco.OperationFiscalWorker;
import it.brasabex.mobipos.workers.banco.StampaRapidaWorker;
import it.brasabex.mobipos.workers.banco.waage.BloccaSbloccaTaraWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageClearTaraWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageSetTaraPreimpostataAndBloccaWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageSetTaraWorker;
import it.brasabex.mobipos.workers.banco.waage.WaageSetZeroBalanceWorker;
import java.util.Arrays;
import org.greenrobot.eventbus.EventBus;
import android.graphics.Typeface;
import android.view.GestureDetector;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.workers.banco.PrintPrecontoWorker;
import javax.annotation.Nonnull;
import it.brasabex.mobipos.models.Country;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.model.ModelloEcr;
import android.text.Html;
import android.text.Spanned;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;
import it.brasabex.mobipos.dialogs.drawer.DrawerFeaturesDialog;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.mobipos.workers.drawers.StampaInfoDrawerWorker;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.os.AsyncTask;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.workers.drawers.pagamico.LaunchClearDisplayWorker;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import it.brasabex.library.printerlibrary.axon.InfoDeviceAxon;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.GestioneCodeDialog;
import it.brasabex.mobipos.gui.PreparazioneCodeView;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.quickaction3d.QuickViewBars;
import it.brasabex.mobipos.workers.epayments.PrintErrorPaymentWorker;
import it.brasabex.utilslibrary.DateController;
import android.content.Context;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditPrenotazioneDialog;
import it.brasabex.mobipos.dialogs.cards.paycard.ShowOperationCardDialog;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.IFiscalOp;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.cards.payment.Prepagata;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.utils.MessageException;
import it.brasabex.mobipos.workers.GenerateAndPrintScartoWorker;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.mobipos.workers.cards.payed.CheckLockCardWorker;
import it.brasabex.mobipos.workers.cards.payed.NewOrEditCardWorker;
import it.brasabex.mobipos.workers.cards.payed.PrintTallonsGiftCard;
import it.brasabex.mobipos.gui.ButtonFunzione;
import it.brasabex.mobipos.gui.OperatoriLinear;
import it.brasabex.mobipos.gui.products.CardViewProduct;
import it.brasabex.mobipos.gui.products.ProductButton;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import java.io.File;

/**
 * Base activity of the banco (sales counter) screens: holds the shared state, the click, touch and key
 * listeners, and the callbacks for the payment cassetto and the remote conto and kiosk lookups.
 */
public abstract class BancoAbstractActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    private static final long serialVersionUID = -7094294003682171796L;

    protected ImageButton btMult;
    /**
     * The "2" buttons duplicate the first set in a second place on the layout. Every place in this
     * class that enables, disables or hides one member of a pair does the same to its twin
     * (onCreate, checkScontrinoEnabled, reloadCassiereFunction), so the two stay consistent.
     */
    protected Button subtotal, btCancel, dividiConto, scontrinoCarte, scontrinoContanti, subtotal2, dividiConto2,
            scontrinoCarte2, scontrinoContanti2;
    protected Button btnClearTara, btnBloccaTara, btnTara;
    protected Button btnZeroBalance;
    /**
     * importo_totale shows the formatted sale total; manageDisplayTotale and the scale-display
     * call in clickPagamentoSingolo read their amount back from its text. digits is the keypad
     * entry line: it can hold a plain amount, a "qty X price" entry built by multiplierHandler, or
     * the refund or change labels, and getTotaleByDigits, getTotaleDigit and
     * getTotaleRestoFromDigit each parse those forms differently.
     */
    protected TextView importo_totale, digits;
    protected ImageView statusBalance, statusCassa, hideImage;
    protected HorizontalScrollView linearLayoutGestioneOperatori;
    protected LinearLayout toolBarScrollerGestioneOperatori, llBancoPayment, linearLayoutTastiBilancia, llTastiChiusuraCollaps, toolBarScroller, hideSelector;
    protected TextView labelBancoInfo, labelCassiere, labelVendita, labelListino, labelConto, labelPezzi, labelTurno, labelCurrency;

    protected RecyclerView listview;

    protected NavigationView navigationView;

    protected LinearLayout categoryHistory, verticalCategoryLayout;

    protected DBHandler dbHandler;

    protected GridLayout productsLayout;

    protected View anchorCustomPop;

    /**
     * categoryLoaded is set false whenever a ProductsLoaderWorker is constructed, and the
     * back-to-top tap and the backCategoria click reload categories only while it is false.
     * productsLoading is the single-flight guard that lets only one product load run at a time;
     * see ProductsLoaderWorker.onPreExecute.
     */
    protected boolean categoryLoaded, productsLoading;

    protected OperatorePasswordDialog operatorePasswordDialog;
    protected OperatoriChoiceDialog operatoriChoiceDialog;
    /**
     * A dialog that other code registers here. While it is showing, its root view becomes the
     * anchor for drawer popups (getAnchorCustomPop, RimuovereMonete, ResetCassetto), and drawer
     * cassette events 18–20 are routed to it when it is a DrawerInventoryDialog.
     */
    public IDialog saveDialog;

    /**
     * Collects scanner characters between two Enter keys. initializeBarcode replaces it with a new
     * empty Barcode in onCreate and after every Enter, so a half-read code never carries over into
     * the next scan.
     */
    protected Barcode barcode;
    /**
     * Set true at the end of setContentView and false in stopThread. The listino check thread
     * keeps looping only while it is true.
     */
    protected boolean activityIsLoad;

    protected Menu optionMenu;
    protected Cassiere cassiere;
    protected Listino listinoSelected;
    /**
     * qty is the multiplier entered with the X key (multiplierHandler). onCreate, cancelHandler
     * and addMancia set it back to 1.
     */
    protected double qty, price;
    /**
     * setDefaultListino records that a price list other than the base one was put in place, so
     * that checkListinoPianificazione knows to switch back to idListinoBase once no schedule is
     * active. operationChangeActive is set by event 9 (print position confirmed) and cleared by
     * events 10 and 11, and event 8 acts only while it is true.
     */
    protected boolean setDefaultListino, operationChangeActive;
    /**
     * The cash point's own price list id. updateListino compares against it to style the list
     * label, and checkListinoPianificazione falls back to it.
     */
    protected int idListinoBase;
    protected CloudOrdini cloudOrdini;
    protected CallPopupWindow callPopupWindow;
    /**
     * Dialog that tracks money put into the drawer. pagamentoContantiCassetto,
     * openCashRegisterFunction, the drawer listeners and onEvent all share it, and
     * updateDialogCassetto can replace it from outside. Most code checks both null and isShowing
     * before using it.
     */
    protected ProgressCustomDialogCassetto progressDialogCassetto = null;
    protected DrawerInventoryDialog dialogDrawer;
    protected CustomProgressDialog progressPos;
    protected IOperation completeOperationPreconto;
    protected PuntoVendita pv;
    protected PuntoCassa pc;
    /**
     * funzioniQuickAction holds the function keys whose placement is not the toolbar. onCreate
     * creates an empty one, so reloadCassiereFunction can test it before TastiFunzioneWorker
     * rebuilds it.
     */
    protected QuickAction funzioniQuickAction, quickAction;
    protected LinearLayout bancoTastieraLayout;
    protected CalculatorView calculatorBanco = null;
    protected ViewStub includeTastieraBanco;
    protected ScrollView topOne;
    protected ScrollView scrollViewCategory;
    protected EditText barcodeListener;

    /**
     * Each of these fields keeps at most one popup of its kind on screen: the code either checks
     * isShowing before building a new one or dismisses the old one first.
     */
    protected CustomPopupWindow customPopupHeartBeat = null,
            customPopupErrorDrawer = null,
            customPopupWaitingResto = null,
            customPopupWindowVerification = null,
            customPopupCloseTavolo = null;

    /**
     * The category node whose children or products currently fill the grid. updateLastCategory and
     * ProductsLoaderWorker.onPreExecute set it, and product create, duplicate and edit dialogs use
     * it as the target grouping.
     */
    protected TreeNode<RaggruppamentoPulsante> currentRaggruppamento = null;

    /**
     * Holds at most one gift or prepaid card per sale. While it is set, switching or logging out
     * an operator asks for confirmation first, and actionGiftPrepagate refuses a second card. It
     * is cleared by closeOperation, removeGiftCardInVendita and updateInContoCardPay.
     */
    protected PayedCardBasic cardBasicInserted = null;
    /**
     * Electronic payment results keyed by payment method name (launchPaymentPos uses "CARTE").
     * closeOperation clears it at the end of each sale.
     */
    protected HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid = new HashMap<>();
    protected FidelitySaleObject currentFidelitySaleObject;

    /**
     * cassaSpenta true means the last fiscal operation failed; checkStatusCassa turns it into the
     * visibility of the status icon. usaBilanciaInLocale comes from the "NO_BALANCE" extra.
     * lockProdotti is exposed through isLockedProducts and cleared by unLockProduct. The last two
     * flags let drawer events 8 and 9 coordinate with pagamentoContantiCassetto.
     */
    protected boolean resizeMyCalc = false,
            comeFromLogin = false,
            firstClick = false,
            cassaSpenta = false,
            usaBilanciaInLocale = false,
            lockProdotti = false,
            gloryCheckStampato = false,
            gloryCheckCassetto = false;

    /**
     * The active refund mode. DISATTIVO means a normal sale. While another mode is active,
     * resetDigits shows the refund label in dark red instead of an empty keypad line.
     */
    protected ResoType reso = ResoType.DISATTIVO;

    protected ManualRefund manualRefund;
    protected ModelPrinter modelloEcr;
    protected TaraObj taraObj;
    protected ActivationObject ao;
    protected FileManagerController fileManagerController;
    protected FiscalController fiscalController;
    protected ArrayList<Contenitore> contenitoriWork;

    protected PresentationDisplay presentationDisplay;
    /**
     * Stays -1 until drawer event 8 sets it to the database's last receipt number minus one. Logs
     * and drawer prints use lastVenbanNumber + 1 as the receipt number whenever no progress dialog
     * supplies a transaction number.
     */
    protected int lastVenbanNumber = -1;
    protected PianificazioneListini pianificazioneActive;
    /**
     * inventarioPrimaDellaVendita of -1 means no pre-sale drawer total has been recorded. Event 11
     * records it and later compares it with the post-sale total. For example, 500.00 before the
     * sale plus a totalVendita of 12.30 should give 512.30 after it.
     */
    protected double inventarioPrimaDellaVendita = -1, totalVendita = 0;

    /**
     * Set through setPaymentsDialog. When the drawer was opened from the subtotal, event 8 hands
     * the result to this dialog, and it also suppresses the change popup for direct cash payments.
     */
    protected PaymentsDialog paymentsDialog = null;

    /**
     * Keeps the customer-facing presentation display's list in step with the cashier's list. Each
     * scroll refreshes the display's write time, and when both lists have rows, the display is
     * scrolled to the edge item of the cashier list.
     */
    protected final RecyclerView.OnScrollListener syncListView = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (presentationDisplay != null && presentationDisplay.getListView() != null) {
                presentationDisplay.updateTimeWrite();
                if (!getRows().isEmpty() && presentationDisplay.getListView().getChildCount() > 0) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int scroll;
                    // A positive dy means the list moved toward later items, so the last visible
                    // position is mirrored; otherwise the first is. For example, after scrolling
                    // down with items 4–9 visible, the display is asked to go to item 9.
                    if (dy > 0) {
                        // Scroll Down
                        scroll = linearLayoutManager.findLastVisibleItemPosition();
                    } else {
                        // Scroll Up
                        scroll = linearLayoutManager.findFirstVisibleItemPosition();
                    }
                    // The target is used only when it is below the display list's child count.
                    // With 6 children, a target of 9 is ignored and the display stays where it is.
                    if (scroll >= 0 && scroll < presentationDisplay.getListView().getChildCount())
                        presentationDisplay.getListView().smoothScrollToPosition(scroll);
                }
            }
        }
    };

    /**
     * Long press on an operator tile logs that operator out through doLogoutOperator. When a gift
     * or prepaid card is already in the sale, a confirmation is shown first, with a message chosen
     * by whether the card is a GiftCard.
     */
    protected final View.OnLongClickListener gestioneOperatoriLongClickHandler = ev -> {
        LinearLayout tmp = ((LinearLayout) ev);
        if (tmp.getTag() instanceof Cassiere) {
            if (cardBasicInserted != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setTitle(R.string.warning);
                confirmDialog.setSubtitle((cardBasicInserted instanceof GiftCard) ? R.string.warningChangeContoWithGiftCard : R.string.warningChangeContoWithPrepagata);
                confirmDialog.setPositiveButton(R.string.confirm, view -> doLogoutOperator((Cassiere) tmp.getTag()));
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
            } else {
                doLogoutOperator((Cassiere) tmp.getTag());
            }
        }
        // Returning true consumes the long press, so no click is delivered on release.
        return true;
    };

    /**
     * Tap on an operator tile asks to switch the screen to that operator. The same card
     * confirmation as for the long press is shown first when a gift or prepaid card is in the
     * sale. Tiles whose tag is not a Cassiere are ignored.
     */
    protected final View.OnClickListener gestioneOperatoriClickHandler = ev -> {
        LinearLayout tmp = ((LinearLayout) ev);
        if (tmp.getTag() instanceof Cassiere) {
            if (cardBasicInserted != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setTitle(R.string.warning);
                confirmDialog.setSubtitle((cardBasicInserted instanceof GiftCard) ? R.string.warningChangeContoWithGiftCard : R.string.warningChangeContoWithPrepagata);
                confirmDialog.setPositiveButton(R.string.confirm, view -> changeOperatorRequest((Cassiere) tmp.getTag()));
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
            } else {
                changeOperatorRequest((Cassiere) tmp.getTag());
            }
        }
    };

    /**
     * Both product long-press handlers open the product quick menu for the Prodotto stored in the
     * view's tag. Returning true consumes the long press, so the view's click handler does not
     * also add the product when the finger lifts.
     */
    private final View.OnLongClickListener productsLongLinearClickHandler = ev -> {
        showQuickActionProducts((Prodotto) ev.getTag(), ev);
        return true;
    };

    private final View.OnLongClickListener productsLongClickHandler = v -> {
        showQuickActionProducts((Prodotto) v.getTag(), v);
        return true;
    };

    /**
     * Function buttons carry their TastoFunzione in the tag. A click on a button whose tag is
     * anything else does nothing.
     */
    protected final View.OnClickListener actionClickHandler = v -> {
        Button tmp = ((Button) v);
        if (tmp.getTag() instanceof TastoFunzione)
            doTastoFuzioneOperation(((TastoFunzione) tmp.getTag()).getOperazione());
    };

    /**
     * Card views and plain product buttons share doOneClick, so both styles add a product the same
     * way.
     */
    private final View.OnClickListener productsLinearClickHandler = this::doOneClick;

    private final View.OnClickListener productsClickHandler = this::doOneClick;

    /**
     * Category buttons and breadcrumb entries share this handler: both implement IButtonCategory
     * and pass their tree node to updateLastCategory.
     */
    private final View.OnClickListener categoryClickHandler = v -> updateLastCategory(((IButtonCategory) v).getRaggruppamento());

    /**
     * Installed on the top area only in the horizontal category layout. A quick tap there brings
     * the grid back to the root categories.
     */
    protected final View.OnTouchListener backToTop = new View.OnTouchListener() {
        private long lastTouchDown;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchDown = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // A press released under 200 ms counts as a tap. Pressed at t and released at
                    // t+150 reloads the root categories, a 300 ms hold does not, and nothing
                    // reloads while categoryLoaded is true.
                    if (System.currentTimeMillis() - lastTouchDown < 200 && !categoryLoaded)
                        loadCategories();
                    break;
            }
            // Stops the parent from taking over the gesture. Returning false leaves the event to
            // the view's own handling.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Callback for RowByPrecontoWorker. On success it loads the account returned by
     * getCurentConto(), not the conto passed in. On error it shows the worker's message and puts
     * focus back on the scanner field.
     */
    protected final IContoPuntoVenditaCom completeReadPrecontoRow = new IContoPuntoVenditaCom() {
        @Override
        public void successCom(ContiPuntoVendita curentConto) {
            completeLoadConto(getCurentConto());
        }

        @Override
        public void errorComm(int idError, String messageError) {
            MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, messageError, x -> barcodeRequestFocus());
        }
    };

    /**
     * Callback for MobiBarcodeOrderWorker when a kiosk order barcode is read. Success refreshes
     * the sale rows. Each listed error code has its own message, and any other code gets the
     * generic order-recovery message; every message hands focus back to the scanner.
     */
    protected final ICommunication completeKiosk = new ICommunication() {
        @Override
        public void SuccessCommunication() {
            updateRighi(null, true);
        }

        @Override
        public void ErrorCommunication(int idError) {
            switch (idError) {
                case 502:
                    MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning, R.string.errorConnectionKiosk, x -> barcodeRequestFocus());
                    break;
                case 404:
                    MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning, R.string.errorRecoveryOrderByBarcode, x -> barcodeRequestFocus());
                    break;
                case 403:
                    MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning, R.string.noAuthOrder, x -> barcodeRequestFocus());
                    break;
                default:
                    MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning, R.string.errorRecoveryOrder, x -> barcodeRequestFocus());
            }
        }
    };

    /**
     * Reads scanner input as hardware key-down events, one character at a time, and dispatches the
     * code on Enter. Returning false lets the EditText still process every key.
     */
    protected final View.OnKeyListener keyListnerBarcode = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                case KeyEvent.KEYCODE_NUM_LOCK:
                    // Non leggo il codice_shift e lo shift
                    break;
                // On Enter, a non-empty code is classified and dispatched in this order: kiosk
                // order, account row generated by the app, scale code (only when the cash point
                // uses scale barcodes), the two trade formats, and finally a product or
                // scratch-ticket lookup. The barcode is reset afterwards even when it was empty.
                case KeyEvent.KEYCODE_ENTER:
                    if (!StringUtils.isEmpty(barcode.getBarcode())) {
                        // The second argument is true only when the cash point's scale-barcode
                        // setting is 1, so the classification can differ between cash points.
                        barcode.setTipoBarcode(MobiposController.tipoBarcode(barcode, pc.getBarcodeCodiciBilancia() == 1));
                        MainLogger.getInstance(this).writeLog(cassiere, "Letto barcode : " + barcode.getBarcode());
                        if (barcode.getTipoBarcode() == Barcode.TipoBarcode.MobiKiosk)// SE è un ordine kiosk
                            new MobiBarcodeOrderWorker(this, barcode.getBarcode().trim(), completeKiosk, TipoOrdineCloud.KIOSK).execute();
                        else if (barcode.getTipoBarcode() == Barcode.TipoBarcode.RowByPreconto) { // SE è un barcode generato dall'app
                            new RowByPrecontoWorker(this, cassiere, getCurentConto(), barcode.getBarcode().trim(), completeReadPrecontoRow).execute();
                        } else if (pc.getBarcodeCodiciBilancia() == 1 && barcode.isTipoCodiceBilancia())
                            launchBarcodeBilance(barcode);
                        else if (pc.getBarcodeCodiciBilancia() == 1 && (barcode.getTipoBarcode() == Barcode.TipoBarcode.CashCarry || barcode.getTipoBarcode() == Barcode.TipoBarcode.GS128))
                            new BarcodeCodiciBilanciaWorker(this, barcode).execute();
                        else {
                            // Codes under 22 characters go to product lookup unless they are 16–21
                            // characters long and start with "3". A 13-character "8001234567890"
                            // goes to product lookup, an 18-character code starting with "3" goes
                            // to CheckGrattaVinciWorker, the same length starting with "8" goes to
                            // product lookup, and any code of 22 or more characters goes to
                            // CheckGrattaVinciWorker.
                            if (barcode.getBarcode().trim().length() < 22 && (!(barcode.getBarcode().trim().length() >= 16) || !String.valueOf(barcode.getBarcode().trim().charAt(0)).equalsIgnoreCase("3")))
                                new CheckProductFromBarcodeAndCodart(BancoAbstractActivity.this, barcode.getBarcode().trim()).execute();
                            else
                                new CheckGrattaVinciWorker(BancoAbstractActivity.this, barcode.getBarcode().trim()).execute();
                        }
                    }
                    initializeBarcode();
                    break;
                default:
                    // Every other key is recorded twice: its raw keycode is added to the list, and
                    // its Unicode character is appended to the untrimmed text. A key with no
                    // Unicode character appends char 0, which is why later checks use the trimmed
                    // code.
                    barcode.getKeyCodes().add(keyCode);
                    barcode.setBarcode(barcode.getBarcodeNoTrim() + (char) event.getUnicodeChar());
                    break;
            }
        }
        return false;
    };

    /**
     * Drawer listener for putting cash into the drawer without a sale, used by
     * openCashRegisterFunction. Most outcomes first close the progress dialog. Failures and
     * cancellations are reported through startInsertWithoutSave, which only shows messages.
     */
    protected final CassettoController.PagamentoListner startInsertWithoutSavePay = new CassettoController.PagamentoListner() {

        @Override
        public void CompletePagamento(double totalePagato, double totaleDaPagare) {
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();

            // A completion with nothing paid (0 or less) is reported as a cancelled operation. A
            // positive amount ends silently once the dialog is closed.
            if (totalePagato <= 0)
                startInsertWithoutSave.CancelComunication(getString(R.string.operationCancel));

        }

        @Override
        public void RimuovereMonete() {

        }

        @Override
        public void ResetCassetto(boolean emptyCasette) {
            // When the drawer reports that it must be emptied (true), the progress dialog stays
            // open; otherwise it is closed.
            if (!emptyCasette)
                if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                    progressDialogCassetto.dismiss();
        }

        @Override
        public void CassettoNonPronto() {
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();
        }

        @Override
        public void ErrorPagamento(String error, DialogType dialogType, boolean resetComunication) {
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();
            startInsertWithoutSave.ErrorComunication(error, resetComunication, null);
        }

        @Override
        public void ShowPopUpMessage(String messaggio, View.OnClickListener onClickListener) {
            // The previous verification popup is closed before a new one is made, so at most one
            // is on screen. The click listener passed in is attached to the popup.
            if (customPopupWindowVerification != null && customPopupWindowVerification.isShowing())
                customPopupWindowVerification.dismiss();

            customPopupWindowVerification = new CustomPopupWindow(BancoAbstractActivity.this, getResources().getString(R.string.warning), messaggio, 0, onClickListener, DialogType.WARNING);
            customPopupWindowVerification.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
        }

        @Override
        public void CancelPagamento() {
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();
            startInsertWithoutSave.CancelComunication(getString(R.string.operationCancel));
        }
    };

    /**
     * Listener that only shows messages. Errors and cancellations open a dialog, while completion
     * and float updates do nothing here.
     */
    protected final IDrawerInventory.InventoryDrawerOperation startInsertWithoutSave = new IDrawerInventory.InventoryDrawerOperation() {
        @Override
        public void ErrorComunication(String message, boolean z, CustomProgressDialog progressDialog) {
            MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, message);
        }

        @Override
        public void CancelComunication(String message) {
            MessageController.generateMessage(BancoAbstractActivity.this, DialogType.INFO, message);
        }

        @Override
        public void CompleteComunicatoin(double importo) {
        }

        @Override
        public void UpdateFondoCassa(ArrayList<ItemDenominationStampa> denominations) {
        }
    };

    // Every 20 seconds, while the activity is loaded, re-checks the scheduled price lists on the UI thread
    protected final Thread threadCheckListino = new Thread(() -> {
        MainLogger.getInstance(this).writeLog("AVVIATO THREAD CHECK LISTINI");
        // The loop re-reads activityIsLoad after each 20-second sleep, so a stop that arrives
        // during the wait does not run one more check. An interrupt from stopThread ends the sleep
        // early, is swallowed, and then the flag ends the loop.
        while (activityIsLoad) {
            try {
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
            }
            if (activityIsLoad) {
                // checkListinoPianificazione updates views, so it is posted to the UI thread
                // instead of running on this background thread.
                runOnUiThread(() -> checkListinoPianificazione(false));
            }
        }
    });

    /**
     * The order of steps here matters. pv, pc and ao must be loaded before setContentView(), which
     * reads the category layout from pc and the restaurant module from ao to choose the layout and
     * keypad. Every findViewById comes after it, and calculatorBanco exists only once the keypad
     * stub has been inflated there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to landscape, reversed when MobiposController.needToRotateWyCash()
        // asks for it.
        if (MobiposController.needToRotateWyCash()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The keypad-visible preference defaults to true. hideShowNumericHandler, called at the
        // end of onCreate, turns this value into the keypad's visibility.
        resizeMyCalc = (boolean) Utils.LoadPreferences("show_tastiera",this,"boolean",true);

        dbHandler = DBHandler.getInstance(this);

        // These extras are the same keys that createIntent writes (cassiere and
        // CASH_REGISTER_IS_ACTIVE), so the cashier and cassaSpenta pass unchanged from one banco
        // screen to the next.
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromLogin = getIntent().getBooleanExtra("come_from_login", false);

        fileManagerController = FileManagerController.getInstance(this);

        pv = MobiPOSApplication.getPv(this);
        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);

        setContentView();

        toolBarScroller = findViewById(R.id.toolbarScroller);
        toolBarScroller.setBackground(getResources().getDrawable(R.color.backtoolfunction, getTheme()));
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        toolBarScrollerGestioneOperatori = findViewById(R.id.toolbarGestioneOperatori);
        linearLayoutTastiBilancia = findViewById(R.id.layoutTastiBilancia);
        linearLayoutGestioneOperatori = findViewById(R.id.linearLayoutGestioneOperatori);
        categoryHistory = findViewById(R.id.categoryHistory);
        hideSelector = findViewById(R.id.hideSelector);
        hideImage = findViewById(R.id.hideImage);
        statusCassa = findViewById(R.id.status_cassa);
        statusBalance = findViewById(R.id.no_balance);
        importo_totale = findViewById(R.id.importo_totale);
        btnTara  = findViewById(R.id.btnTara);
        btnBloccaTara = findViewById(R.id.btnBloccaTara);
        btnClearTara = findViewById(R.id.btnClearTara);
        btnZeroBalance = findViewById(R.id.btnZeroBalance);
        subtotal = findViewById(R.id.subtotal);
        subtotal2 = findViewById(R.id.subtotal2);
        scontrinoContanti = findViewById(R.id.scontrinoContanti);
        scontrinoContanti2 = findViewById(R.id.scontrinoContanti2);
        scontrinoCarte = findViewById(R.id.scontrinoCarte);
        scontrinoCarte2 = findViewById(R.id.scontrinoCarte2);
        labelCurrency = findViewById(R.id.currency);
        digits = findViewById(R.id.digits);
        productsLayout = findViewById(R.id.gridProdotti);
        topOne = findViewById(R.id.topOne);
        barcodeListener = findViewById(R.id.barcodeListener);
        listview = findViewById(R.id.listview);

        toolBarScrollerGestioneOperatori.setBackground(getResources().getDrawable(R.color.colorPrimary, getTheme()));

        subtotal.setEnabled(true);
        subtotal2.setEnabled(true);
        scontrinoContanti.setEnabled(true);
        scontrinoContanti2.setEnabled(true);
        scontrinoCarte.setEnabled(true);
        scontrinoCarte2.setEnabled(true);

        // In the horizontal layout, a quick tap on the top area reloads the root categories and
        // firstClick makes the back key do the same. The vertical layout instead gets a long-press
        // menu for creating products (topOneHandler).
        if(pc.getTastiCategorie() == Parameters.CAT_LAYOUT_HORIZONTAL) {
            firstClick = true;
            topOne.setOnTouchListener(backToTop);
        }else{
            topOneHandler();
        }

        // A scale-code setting of 0 means no scale is in use, so the tare and zero keys are
        // hidden.
        if(pc.getCodiciBilancia() == 0)
            linearLayoutTastiBilancia.setVisibility(View.GONE);


        funzioniQuickAction = new QuickAction(BancoAbstractActivity.this, 1);

        setStatusBalance(usaBilanciaInLocale);

        loadDrawerAndTool();

        qty = 1;
        // The stored tare is loaded here; preimpostaTara, called below, decides whether to keep
        // it.
        taraObj = MobiposController.LoadTaraObj(this);
        btnTara.setText(getResources().getString(R.string.bil01));
        btnBloccaTara.setText(getResources().getString(R.string.bil02));
        btnClearTara.setText(getResources().getString(R.string.bil04));
        btnZeroBalance.setText("->0<-");
        barcodeListener.setOnKeyListener(keyListnerBarcode);
        labelCurrency.setText(DigitUtils.currencySymbol());
        listview.addOnScrollListener(syncListView);
        listview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listview.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setIcon(R.drawable.lg);
            getSupportActionBar().setTitle("");
        }
        
        if(pc.getDrawerConfiguration() != null) {
            MainLogger.getInstance(this).writeLog(cassiere, "AVVIO " + getClass().getCanonicalName() + " - " + (checkDrawerIsActive() ? "CASSETTO ATTIVO" : "CASSETTO DISSATIVATO"));
        }

        hideSelector.setOnClickListener(this);
        statusCassa.setOnClickListener(this);
        statusBalance.setOnClickListener(this);
        btnClearTara.setOnClickListener(this);
        btnTara.setOnClickListener(this);
        btnZeroBalance.setOnClickListener(this);
        btnBloccaTara.setOnClickListener(this);

        // Clears any manual refund left over and sets the keypad line to its normal empty state
        // before the rest of the setup uses it.
        unsetRefund();

        initializeBarcode();
        // preimpostaTara can start a scale worker, and initializePresentationDisplay opens the
        // customer display, so both run before focus is handed to the scanner field.
        preimpostaTara();
        initializePresentationDisplay();
        checkStatusCassa();

        barcodeRequestFocus();

        calculatorBanco.setTxtToWrite(digits);
        calculatorBanco.addStringsToIgnore(getString(R.string.resto), getString(R.string.reso), getString(R.string.resolower));
        calculatorBanco.addClickListner(tastoCliccato -> MainLogger.getInstance(BancoAbstractActivity.this).writeLog(cassiere,"CLICCATO TASTO "+tastoCliccato.getTag()));
        // Weight entries use at least 3 decimals: a price list with 2 decimals gives 3, and one
        // with 4 gives 4.
        calculatorBanco.setAPeso(Math.max(3,getDecimali()));

        getAnchorCustomPop();

        // Because hideShowNumericHandler toggles the keypad, a stored preference of true leaves
        // the keypad visible and false leaves it hidden.
        hideShowNumericHandler();
    }

    /**
     * Ricavo importo TOT dai digits
     * @return Il totale da Digits
     */
    protected double getTotaleByDigits(){
        // Change or refund text in the keypad line counts as 0, and a trailing "X" is dropped. For
        // example, "2 X" returns 2, and "5" returns 5.
        String prezzo = getDigits();
        if(prezzo.isEmpty() || prezzo.contains(getString(R.string.resto)) || prezzo.contains(getString(R.string.reso)))
            prezzo = "0";
        if(prezzo.endsWith("X"))
            prezzo = prezzo.replace("X","");
        // "qty X price" is evaluated as the quantity rounded to 3 decimals times the price rounded
        // to getDecimali(), and the product is rounded again. With 2 decimals, "2 X 1.50" gives 2
        // × 1.50 = 3.00.
        if(prezzo.contains("X")) {
            String[] prezzi = digits.getText().toString().trim().split("X");
            return Precision.round(Precision.round(Utils.zeroIfNullOrEmpty(prezzi[0]),3, BigDecimal.ROUND_HALF_UP) * Precision.round(Utils.zeroIfNullOrEmpty(prezzi[1]), getDecimali(), BigDecimal.ROUND_HALF_UP), getDecimali(), BigDecimal.ROUND_HALF_UP);
        }else {
            return Utils.zeroIfNullOrEmpty(prezzo);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onClick(View v) {
        // Each id maps to its handler. Clicking the cash-register status icon only clears
        // cassaSpenta and hides the icon; the printer is not contacted. backCategoria exists only
        // in the horizontal layout, where setContentView registers it.
        switch (v.getId()) {
            case R.id.hideSelector:
                hideShowNumericHandler();
                break;
            case R.id.status_cassa:
                cassaSpenta = false;
                checkStatusCassa();
                break;
            case R.id.no_balance:
                noBalanceHandler();
                break;
            case R.id.btnTara:
                taraHandler();
                break;
            case R.id.btnClearTara:
                clearTaraHandler();
                break;
            case R.id.btnBloccaTara:
                bloccaTaraHandler();
                break;
            case R.id.backCategoria:
                if(!categoryLoaded) {
                    loadCategories();
                }
                break;
            case R.id.btnZeroBalance:
                zeroBalanceHandler();
                break;
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public void showCustomPopUp(CustomPopupWindow popUp) {
        // Every custom popup is placed at the bottom centre of the window's root view, 5 px from
        // the side and 50 px from the edge.
        popUp.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
    }

    /**
     * Builds the product long-press menu. Which entries appear depends on the cashier's add, edit
     * and delete rights. After any dialog closes, the current category's products are reloaded so
     * the grid shows the change.
     */
    protected void showQuickActionProducts(final Prodotto prodotto, final View v){
        QuickAction quickAction = new QuickAction(BancoAbstractActivity.this, 1);
        // Result handler for the remote delete. Success reloads the grid without a progress
        // dialog, and each error code shows its own message and then refocuses the scanner.
        ICommunication iCommunication = new ICommunication() {
            @Override
            public void SuccessCommunication() {
                new ProductsLoaderWorker(BancoAbstractActivity.this, null, currentRaggruppamento).execute();
            }

            @Override
            public void ErrorCommunication(int codeError) {
                switch (codeError){
                    case 400: //Operazione Fallita
                        MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning,R.string.cantDoOperation, v1 -> BancoAbstractActivity.this.barcodeRequestFocus());
                        break;
                    case -3: //Check Connectivity
                        MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning,R.string.connectivity_check, v1 -> BancoAbstractActivity.this.barcodeRequestFocus());
                        break;
                    case -6: //Product can't be deleted
                        MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning,R.string.cantDeleteMoviment, v1 -> BancoAbstractActivity.this.barcodeRequestFocus());
                        break;
                    case -8: //Il prodotto esiste già
                        MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning,R.string.productAlreadyCreate, v1 -> BancoAbstractActivity.this.barcodeRequestFocus());
                        break;
                    default:
                        MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, R.string.warning,R.string.generic_error, v1 -> BancoAbstractActivity.this.barcodeRequestFocus());
                        break;
                }
            }
        };
        // Action ids: 1 new, 2 edit, 3 delete, 4 duplicate
        quickAction.setOnActionItemClickListener((quickAction1, pos, actionId) -> {
            switch (actionId){
                case 1:
                    final NewOrEditProductDialog aggiungiProdottoDialog = new NewOrEditProductDialog(BancoAbstractActivity.this, cassiere, null, listinoSelected, currentRaggruppamento.getValue());
                    aggiungiProdottoDialog.setOnDismissListener(dialog -> new ProductsLoaderWorker(BancoAbstractActivity.this, currentRaggruppamento).execute());
                    aggiungiProdottoDialog.show();
                    break;
                case 4:
                    final NewOrEditProductDialog duplicaProdotto = new NewOrEditProductDialog(BancoAbstractActivity.this, cassiere, new Prodotto(prodotto), listinoSelected, prodotto.getId(), currentRaggruppamento.getValue());
                    duplicaProdotto.setOnDismissListener(dialog -> new ProductsLoaderWorker(BancoAbstractActivity.this, currentRaggruppamento).execute());
                    duplicaProdotto.show();
                    break;
                case 2:
                    final NewOrEditProductDialog modificaProdottoDialog = new NewOrEditProductDialog(BancoAbstractActivity.this, cassiere, prodotto, listinoSelected, currentRaggruppamento.getValue());
                    modificaProdottoDialog.setOnDismissListener(dialog -> new ProductsLoaderWorker(BancoAbstractActivity.this, currentRaggruppamento).execute());
                    modificaProdottoDialog.show();
                    break;
                case 3:
                    ConfirmDialog deleteCnf = new ConfirmDialog(BancoAbstractActivity.this);
                    deleteCnf.setTitle(R.string.warning);
                    deleteCnf.setSubtitle(getString(R.string.secureDeleteProduct, prodotto.getCodice(), prodotto.getDescrizione()));
                    deleteCnf.setPositiveButton(R.string.yesDelete, v1 -> new RemoteProductsWorker(BancoAbstractActivity.this, "D", prodotto, iCommunication).execute());
                    deleteCnf.setNegativeButton(R.string.cancel, v12 -> BancoAbstractActivity.this.barcodeRequestFocus());
                    deleteCnf.show();
                    break;
            }
        });

        // Menu products (isMenu) can be created from this menu but cannot be duplicated or edited
        // here. Delete is offered to any cashier with delete rights, whatever the product type.
        if(cassiere.getAddProdotto()){
            quickAction.addActionItem(new ActionItem(1, getString(R.string.newProduct), getResources().getDrawable(R.drawable.ic_addone, getTheme())));
            if(!prodotto.isMenu())
                quickAction.addActionItem(new ActionItem(4, getString(R.string.duplicaProduct), getResources().getDrawable(R.drawable.ic_add, getTheme())));
        }
        if(cassiere.getEditProdotto() && !prodotto.isMenu())
            quickAction.addActionItem(new ActionItem(2, getString(R.string.editProduct), getResources().getDrawable(R.drawable.ic_edit, getTheme())));
        if(cassiere.getDeleteProdotto())
            quickAction.addActionItem(new ActionItem(3, getString(R.string.deleteProduct), getResources().getDrawable(R.drawable.ic_delete, getTheme())));

        quickAction.show(v);
    }

    @Override
    public IGenericResponse getResponsePreconto(IOperation iOperation) {
        // A null response counts as a failure but leaves cassaSpenta unchanged. A real response
        // sets cassaSpenta to its inverse success and refreshes the status icon. On success the
        // operation completes with code 0; on failure the error dialog is shown first, and
        // completeOperation(-1, "") runs only when it is dismissed.
        return response -> {
            boolean success;
            CustomDialog customDialog;

            if(response == null) {
                success = false;
                customDialog = new CustomDialog(BancoAbstractActivity.this, R.string.warning, R.string.generic_error, DialogType.ERROR);
            }else{
                success = response.isSuccess();
                customDialog = new CustomDialog(BancoAbstractActivity.this, DialogType.ERROR, response.getErrorMessage());
                cassaSpenta = !response.isSuccess();
                checkStatusCassa();
            }

            if(success){
                iOperation.completeOperation(0,"");
            }else{
                customDialog.setOnDismissListener(dialog -> {
                    barcodeRequestFocus();
                    iOperation.completeOperation(-1, "");
                });
                customDialog.show();
            }
        };
    }

    @Override
    public void insertOrderKyosk(JSONObject json) throws JSONException {
        // org.json's getJSONObject throws when "order" is missing. The caller declares
        // JSONException, so such a failure reaches the caller before anything is logged.
        JSONObject obj = json.getJSONObject("order");
        String type = getString(R.string.discountFidelity);

        MainLogger.getInstance(getApplicationContext()).writeLog("LETTURA KIOSK : " + json);

        // Recupero fidelity
        if (obj.has("fidelityCard")) {
            if (!obj.getString("fidelityCard").isEmpty()) {
                Fidelity fd = dbHandler.getFidelityFromFidelityCard(obj.getString("fidelityCard"), false);
                if (fd != null) {
                    ProfiloFidelity pa = dbHandler.getFidelityProfileById(fd.getIdProfilo(), getIdListino());

                    // "puntiUsati" is read only once a card and its fidelity record have been
                    // found, so orders without a card do not need that key.
                    int puntiUsatiPrimaChiamata = obj.getInt("puntiUsati");

                    if (pa != null) {
                        // APPLICARE LA STESSA LOGICA PER I PUNTI GUADAGNATI DEL PROFILO PER I KIOSK
                        if (pa.isRaccoltaPunti()) {
                            // Point-collecting profiles need a live score check. The order is
                            // completed only inside this worker's callback, and only when the
                            // result is 0; any other result shows the worker's message and the
                            // order is not added.
                            CheckFidelityScoresWorker checkFidelityScoresWorker = new CheckFidelityScoresWorker(this, fd, ao, (result, message) -> {
                                // LOG DI VISIFICA fidelità
                                MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE KIOSK " + fd.getId() + " - " + fd.getNumCard()
                                        + " PUNTI PRESI " + fd.getPuntiPresi() + " PUNTI USATI " + fd.getPuntiUsati() + " PUNTI DISPONIBILI " + fd.getPuntiDisponibli());

                                if (result == 0) {
                                    try {
                                        FidelitySaleObject fso = new FidelitySaleObject(
                                                fd,
                                                pa
                                        );

                                        currentFidelitySaleObject = fso;

                                        fso.setPuntiGuadagnati(obj.getInt("puntiVirtualiPresi"));
                                        fso.setPuntiUsati(puntiUsatiPrimaChiamata);

                                        completeOrderKiosk(json, currentFidelitySaleObject.getProfiloFidelity().getDescrizione());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // MESSAGGIO DI ERRORE CHE BLOCCA L'OPERAZIONE
                                    MessageController.generateMessage(this, DialogType.ERROR, message, v -> barcodeRequestFocus());
                                }
                            }, pa);

                            checkFidelityScoresWorker.execute();

                            // Returning here stops the synchronous completion below, so the order
                            // is never completed twice.
                            return;
                        } else {
                            FidelitySaleObject fso = new FidelitySaleObject(
                                    fd,
                                    pa
                            );

                            currentFidelitySaleObject = fso;
                            type = currentFidelitySaleObject.getProfiloFidelity().getDescrizione();

                            // LOG DI VISIFICA fidelità
                            MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE KIOSK " + fd.getId() + " - " + fd.getNumCard()
                                    + " PUNTI PRESI " + fd.getPuntiPresi() + " PUNTI USATI " + fd.getPuntiUsati() + " PUNTI DISPONIBILI " + fd.getPuntiDisponibli());

                            fso.setPuntiGuadagnati(obj.getInt("puntiVirtualiPresi"));
                            fso.setPuntiUsati(puntiUsatiPrimaChiamata);
                        }
                    }
                }
            }
        }
        // Reached without a card, with an unknown card or profile, or with a profile that does not
        // collect points. In the first cases the description stays the default discount text; in
        // the last it is the profile's description.
        completeOrderKiosk(json, type);
    }

    /**
     * Returns true only when the point of sale's rule logs the cashier out after this kind of
     * operation. The cashier is then marked logged out and a password prompt collects the next
     * one.
     */
    protected boolean logOutOperatoreByOperation(OpCashierType operationsCashier) {
        if (pv.logoutCashierByOp(operationsCashier)) {
            MainLogger.getInstance(this).writeLog("Logout Cassiere : " + cassiere.getId() + " - " + cassiere.getNominativo() + " - dopo operazione : " + operationsCashier.getOp());
            dbHandler.setLoggedOutCassiere(cassiere.getId());

            // apro operatore dialog password
            if (operatorePasswordDialog == null || !operatorePasswordDialog.isShowing()) {
                operatorePasswordDialog = new OperatorePasswordDialog(this, false);
                operatorePasswordDialog.show();
            }

            // Dismissing without a cashier does nothing. With one, that cashier's pending messages
            // are shown first, and only after they are closed is the cashier marked logged in.
            operatorePasswordDialog.setOnDismissListener(dialogInterface -> {
                if (operatorePasswordDialog.getCassiere() != null) {
                    // IN QUESTO CASO CONTROLLO SE CI SONO DELEL COMUNICAZIONI PER IL TIZIO CHE PROVA A
                    // LOGGARE
                    LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(operatorePasswordDialog.getCassiere().getId());
                    if (comunicazioni != null && !comunicazioni.isEmpty()) {
                        ComunicazioniDialog comunicazioniDialog = new ComunicazioniDialog(this, comunicazioni, operatorePasswordDialog.getCassiere(), true);
                        comunicazioniDialog.setOnDismissListener(dialogInterface1 -> {
                            dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                            // With operator management enabled, the switch goes through
                            // changeOperatorRequest. Otherwise the field is swapped directly, and
                            // the permissions and status bar are refreshed for the new cashier.
                            if(pv.getGestioneOperatori()) changeOperatorRequest(operatorePasswordDialog.getCassiere());
                            else{
                                cassiere = operatorePasswordDialog.getCassiere();
                                reloadCassiereFunction();
                                setBottomStatusbar();
                            }
                        });
                        comunicazioniDialog.show();
                    } else {
                        dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                        if(pv.getGestioneOperatori()) changeOperatorRequest(operatorePasswordDialog.getCassiere());
                        else{
                            cassiere = operatorePasswordDialog.getCassiere();
                            reloadCassiereFunction();
                            setBottomStatusbar();
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Acts only on a cashier the database lists as logged in. After confirmation, the screen moves
     * to the first other logged-in cashier if one exists; otherwise it asks for a password.
     */
    protected void doLogoutOperator(Cassiere cassiere) {
        final int id = cassiere.getId();

        if (dbHandler.getLoggedInCassiere(cassiere.getId())) {
            ConfirmDialog confirm = new ConfirmDialog(BancoAbstractActivity.this);
            confirm.setTitle(getResources().getString(R.string.bil10));
            confirm.setSubtitle(getResources().getString(R.string.sureLogoutCashier, cassiere.getNominativo()));
            confirm.setPositiveButton(R.string.logout, v -> {
                MainLogger.getInstance(BancoAbstractActivity.this).writeLog("Logout Cassiere : " + cassiere.getId() + " - " + cassiere.getNominativo());
                dbHandler.setLoggedOutCassiere(id);

                Cassiere cas = dbHandler.getFirstLoggedInCassiere();
                if (cas != null) {
                    changeOperatorRequest(cas);
                } else {
                    // apro operatore dialog password
                    if (operatorePasswordDialog != null && operatorePasswordDialog.isShowing()) {
                        return;
                    }

                    operatorePasswordDialog = new OperatorePasswordDialog(BancoAbstractActivity.this, false);
                    operatorePasswordDialog.setOnDismissListener(dialogInterface -> {
                        if (operatorePasswordDialog.getCassiere() != null) {
                            // IN QUESTO CASO CONTROLLO SE CI SONO DELEL COMUNICAZIONI PER IL TIZIO CHE PROVA A
                            // LOGGARE
                            LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(operatorePasswordDialog.getCassiere().getId());
                            if (comunicazioni != null && !comunicazioni.isEmpty()) {
                                ComunicazioniDialog comunicazioniDialog = new ComunicazioniDialog(BancoAbstractActivity.this, comunicazioni, operatorePasswordDialog.getCassiere(), true);
                                comunicazioniDialog.setOnDismissListener(dialogInterface1 -> {
                                    dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                                    changeOperatorRequest(operatorePasswordDialog.getCassiere());
                                });
                                comunicazioniDialog.show();
                            } else {
                                dbHandler.setLoggedInCassiere(operatorePasswordDialog.getCassiere().getId());
                                changeOperatorRequest(operatorePasswordDialog.getCassiere());
                            }
                        }
                    });

                    operatorePasswordDialog.show();
                }
            });
            confirm.setNegativeButton(R.string.cancel, null);
            confirm.show();
        }
    }

    /**
     * Moves the grid to a category node. It highlights the node's root among the vertical category
     * buttons, rebuilds the breadcrumb, and then shows either the node's child categories or, for
     * a leaf, its products. A null node is ignored.
     */
    protected void updateLastCategory(TreeNode<RaggruppamentoPulsante> raggr) {
        if (raggr != null) {
            currentRaggruppamento = raggr;
            // The node is also stored as the tag of the top area, where the vertical layout's
            // long-press handler reads it back.
            topOne.setTag(raggr);

            RaggruppamentoPulsante first = raggr.getFirstParent().getValue();

            if (pc.getTastiCategorie() == Parameters.CAT_LAYOUT_VERTICAL) {
                for (int i = 0; i < verticalCategoryLayout.getChildCount(); i++) {
                    if (verticalCategoryLayout.getChildAt(i) instanceof IButtonCategory) {
                        if (((IButtonCategory) verticalCategoryLayout.getChildAt(i)).setActiveCat(first)) {
                            verticalCategoryLayout.scrollTo(
                                    verticalCategoryLayout.getChildAt(i).getScrollX(),
                                    verticalCategoryLayout.getChildAt(i).getScrollY()
                            );
                        }
                    }
                }
            }

            categoryHistory.removeAllViews();

            // A breadcrumb is built only for nodes below a root. Clicking a root leaves the
            // history row empty apart from the highlighting step below.
            if (first.getId() != raggr.getValue().getId()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Utils.dpToPx(50.0F)
                );

                // Each arrow is 10% of one grid column wide. For a 1000 px grid with 5 columns,
                // that is 1000 / 5 × 10 / 100 = 20 px.
                LinearLayout.LayoutParams imageVParams = new LinearLayout.LayoutParams(
                        ((productsLayout.getWidth() / productsLayout.getColumnCount()) * 10) / 100,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );

                HistoryCategory t;
                View image = null;

                for (TreeNode<RaggruppamentoPulsante> r : raggr.listOfParent()) {
                    image = new ImageView(getMContext());
                    image.setLayoutParams(imageVParams);
                    ((ImageView) image).setImageDrawable(getResources().getDrawable(R.drawable.ic_right_arrow));

                    t = new HistoryCategory(BancoAbstractActivity.this, r, params);
                    t.setOnClickListener(categoryClickHandler);

                    categoryHistory.addView(t);
                    categoryHistory.addView(image);
                }

                // Each breadcrumb entry is followed by an arrow, so the last arrow is removed to
                // leave none after the final entry.
                if (image != null) {
                    categoryHistory.removeView(image);
                }
            }

            for (int i = 0; i < categoryHistory.getChildCount(); i++) {
                if (categoryHistory.getChildAt(i) instanceof IButtonCategory) {
                    if (((IButtonCategory) categoryHistory.getChildAt(i)).setActiveCat(raggr.getValue())) {
                        categoryHistory.scrollTo(
                                categoryHistory.getChildAt(i).getScrollX(),
                                categoryHistory.getChildAt(i).getScrollY()
                        );
                    }
                }
            }

            // A node with no children is a leaf category: its products are loaded asynchronously
            // and the child-button code below is skipped.
            if (!raggr.hasChildren()) {
                new ProductsLoaderWorker(this, currentRaggruppamento).execute();
                return;
            }

            productsLayout.removeAllViews();
            CategoryButton b;

            for (TreeNode<RaggruppamentoPulsante> tnr : raggr.getChildren()) {
                // Child category buttons are sized from the grid width minus 6 px and the current
                // column count.
                b = new CategoryButton(
                        BancoAbstractActivity.this,
                        tnr,
                        productsLayout.getWidth() - 6,
                        productsLayout.getColumnCount());

                b.setOnClickListener(categoryClickHandler);
                productsLayout.addView(b);
            }
        }
    }

    /**
     * A null callback falls back to the no-argument overload, which refocuses the scanner on
     * success and shows a generic error on failure. The grid is always reset to 5 columns before
     * the worker for the current layout runs.
     */
    protected void loadCategories(ICommunication callback) {
        if (callback == null) {
            loadCategories();
            return;
        }

        productsLayout.removeAllViews();
        productsLayout.setColumnCount(5);

        if (pc.getTastiCategorie() == Parameters.CAT_LAYOUT_HORIZONTAL) {
            new CategoriesLoaderWorkerHorizontal(
                    BancoAbstractActivity.this,
                    getIdListino(),
                    callback,
                    productsLayout,
                    categoryClickHandler
            ).execute();
        } else {
            new CategoriesLoaderWorkerVertical(
                    BancoAbstractActivity.this,
                    getIdListino(),
                    callback,
                    verticalCategoryLayout,
                    categoryClickHandler
            ).execute();
        }
    }

    protected void loadCategories() {
        loadCategories(new ICommunication() {
            @Override
            public void SuccessCommunication() {
                barcodeRequestFocus();
            }

            @Override
            public void ErrorCommunication(int err) {
                showErrorDialogAndBarcodeFocus();
            }
        });
    }

    protected void checkStatusCassa() {
        // The status icon is the only visible sign of cassaSpenta; clicking it clears the flag
        // (see onClick).
        statusCassa.setVisibility(cassaSpenta ? View.VISIBLE : View.GONE);
    }

    /**
     * Each menu id opens its screen or dialog, and most dialogs refocus the scanner field when
     * dismissed. The drawer is always closed afterwards, and returning false tells NavigationView
     * not to show the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_send_report) {
            ConfirmDialog cd = new ConfirmDialog(this);
            cd.setTitle(getResources().getString(R.string.ma_str36));
            cd.setSubtitle(getResources().getString(R.string.ma_str37) + "\n\n" + getResources().getString(R.string.ma_str38));
            cd.setPositiveButton(getResources().getString(R.string.ma_str39), v -> {
                // The report is sent only when a connection is available; otherwise an information
                // message is shown and nothing is sent.
                if (Utils.checkConnectivity(BancoAbstractActivity.this)) {
                    new TransferRSEWorker(BancoAbstractActivity.this,
                                            this.ao.getClId(),
                                            this.ao.getIdPuntoVendita(),
                                            this.ao.getIdPuntoCassa()).execute();
                    barcodeRequestFocus();
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str40, v1 -> barcodeRequestFocus());
                }
            });
            cd.setNegativeButton(getResources().getString(R.string.cancel), v -> barcodeRequestFocus());
            cd.show();
        } else if (id == R.id.nav_gestione_scarto) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Movimenti di Scarto.");
            ActivityController.goTo(this,
                                    createIntent(MovimentiScartoActivity.class));
        } else if (id == R.id.nav_gestione_magazzino) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Movimenti di Magazzino.");
            ActivityController.goTo(this,
                                    createIntent(MovimentiMagazzinoActivity.class));
        } else if (id == R.id.nav_controllo_esistenza) {
            ControlloEsistenzaDialog cedia = new ControlloEsistenzaDialog(this, this.cassiere);
            cedia.setOnDismissListener(dialog -> barcodeRequestFocus());
            cedia.show();
        } else if (id == R.id.nav_ordini_ristomenu) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Self-Orders al banco");
            OrdiniDialog ordiniDialog = new OrdiniDialog(this, this.cassiere, this.cloudOrdini != null && this.cloudOrdini.hasOrdineMenuDigitale(), pc);
            ordiniDialog.setOnDismissListener(e -> {
                if (ordiniDialog.getSelectedOrdineMenuDigitale() != null && ordiniDialog.isEmettiScontrinoFiscale()) {
                    TrasferisciOrdineInVendita(ordiniDialog.getSelectedOrdineMenuDigitale());
                }
                barcodeRequestFocus();
            });
            ordiniDialog.show();
        } else if (id == R.id.nav_ordini_estore) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Ordini Delivery");
            IDialogOrdini ordini;
            // The stored "dialog_ordini" preference chooses the view: 0 opens the list dialog, any
            // other value opens the calendar dialog. In both cases, only an order chosen for a
            // fiscal receipt is moved into the sale.
            if ((int) Utils.LoadPreferences("dialog_ordini", this, "int", 0) == 0) {
                ordini = it.brasabex.mobipos.dialogs.estore.OrdiniDialog.display(getSupportFragmentManager(), this.cassiere, null, this.cloudOrdini != null && this.cloudOrdini.hasOrdineDelivery());
            } else {
                ordini = OrdiniCalendarDialog.display(getSupportFragmentManager(), this.cassiere, null, this.cloudOrdini != null && this.cloudOrdini.hasOrdineDelivery());
            }
            ordini.setDismissListner(dialog -> {
                IDialogOrdini idialog = ordini.getIDialog();

                if (idialog.isEmettiScontrinoFiscale()) {
                    if (idialog.getSelectedOrdineEstore() != null) {
                        TrasferisciOrdineInVendita(idialog.getSelectedOrdineEstore());
                    } else if (idialog.getSelectedOrdineDeliverect() != null) {
                        TrasferisciOrdineInVendita(idialog.getSelectedOrdineDeliverect());
                    }
                }
                barcodeRequestFocus();
            });
        } else if (id == R.id.nav_gestione_estore) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "APERTURA PIANIFICAZIONE DELIVERY " + getResources().getString(R.string.app_name));
            MenuEstoreDialog med = new MenuEstoreDialog(this, this.cassiere, this.ao);
            med.setOnDismissListener(dialog -> {
                barcodeRequestFocus();
                MainLogger.getInstance(this).writeLog(this.cassiere, "CHIUSURA PIANIFICAZIONE DELIVERY " + getResources().getString(R.string.app_name));
            });
            med.show();
        } else if (id == R.id.nav_gestione_estore_channels) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "APERTURA PIANIFICAZIONE DELIVERY ALTRE PIATTAFORME");
            MenuEstoreOtherChannelsDialog med = new MenuEstoreOtherChannelsDialog(this, this.cassiere, this.ao);
            med.setOnDismissListener(dialog -> {
                barcodeRequestFocus();
                MainLogger.getInstance(this).writeLog(this.cassiere, "CHIUSURA PIANIFICAZIONE DELIVERY ALTRE PIATTAFORME");
            });
            med.show();
        } else if (id == R.id.nav_elenco_kiosk) {
            MenuKioskDialog mkd = new MenuKioskDialog(this, this.cassiere);
            mkd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            mkd.show();
        } else if (id == R.id.nav_kioproducts_availability) {
            AvailabilityProductsDialog apd = new AvailabilityProductsDialog(this, this.cassiere);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_orderproducts_availability) {
            it.brasabex.mobipos.dialogs.presaComanda.AvailabilityProductsDialog apd = new it.brasabex.mobipos.dialogs.presaComanda.AvailabilityProductsDialog(this, this.cassiere, this.dbHandler);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_comande_availability) {
            AvailabilityComandePrintersDialog apd = new AvailabilityComandePrintersDialog(this, this.cassiere);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_ristomenuproducts_availability) {
            it.brasabex.mobipos.dialogs.estore.menudigitale.AvailabilityProductsDialog apd = new it.brasabex.mobipos.dialogs.estore.menudigitale.AvailabilityProductsDialog(this, this.cassiere);
            apd.setOnDismissListener(dialogInterface -> barcodeRequestFocus());
            apd.show();
        } else if (id == R.id.nav_import_db) {
            // Restoring a backup needs the secret code first. A completed restore restarts the app
            // at SplashScreen, while a dismissed dialog just refocuses the scanner.
            UIController.createCustomPasswordDialog(this, "Backup recovery", MobiposController.getCodiceSegreto(), view -> {
                BackupRecoveryDialog brd = new BackupRecoveryDialog(BancoAbstractActivity.this, this.cassiere, this.fileManagerController);
                brd.setOnDismissListener(dialog -> {
                    if (brd.isBackupCompleted())
                        ActivityController.goTo(BancoAbstractActivity.this, SplashScreen.class);
                    else barcodeRequestFocus();
                });
                brd.show();
            }).show();
        } else if (id == R.id.nav_erease_table) {
            // Emptying tables is refused without an activation object or on a trial. Otherwise the
            // dialog's dismissal always restarts at SplashScreen, whatever the user did inside it.
            if (this.ao == null || this.ao.isTrial()) {
                MessageController.generateMessage(
                        this,
                        DialogType.INFO,
                        R.string.warning,
                        R.string.ma_str47,
                        v -> barcodeRequestFocus()
                );
            } else {
                DatabaseDialog ddd = new DatabaseDialog(this, this.cassiere);
                ddd.setOnDismissListener(dialog -> ActivityController.goTo(this, SplashScreen.class));
                ddd.show();
            }
        } else if (id == R.id.nav_sync_button_images) {
            ConfirmDialog cd = new ConfirmDialog(this);
            cd.setTitle(R.string.ma_str45);
            cd.setSubtitle(R.string.ma_str46);
            cd.setPositiveButton(R.string.yes, v -> new ButtonImagesSyncWorker(this).execute());
            cd.setNegativeButton(R.string.no, null);
            cd.show();
        } else if (id == R.id.nav_movimenti) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Movimenti cassa.");
            ActivityController.goTo(this, createIntent(MovimentiVenbanActivity.class));
        } else if (id == R.id.nav_fatture) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Fatture.");
            ActivityController.goTo(this, createIntent(FattureActivity.class));
        } else if (id == R.id.nav_comunicazioni) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Comunicazioni.");
            ActivityController.goTo(this, createIntent(ComunicazioniActivity.class));
        } else if (id == R.id.nav_fatture_riepilogative) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Fatture Riepilogative.");
            ActivityController.goTo(this, createIntent(FatturaRiepilogativaActivity.class));
        } else if (id == R.id.nav_rapporto_finanziario) {
            RFChoiceDialog rfcd = new RFChoiceDialog(this);
            rfcd.setOnDismissListener(dialogInterface -> {
                // -1 means nothing was chosen. Cashiers with distinta rights must complete the
                // DistintaCassaDialog before the financial report opens with the chosen type.
                if (rfcd.getSelected() != -1) {
                    if (cassiere.getDistintaRF()) {
                        DistintaCassaDialog dcd = new DistintaCassaDialog(this, this.cassiere, "RF");
                        dcd.setOnDismissListener(dialog -> {
                            MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Rapporto Finanziario.");
                            Intent intent = createIntent(RapportoFinanziarioActivity.class);
                            intent.putExtra("type", rfcd.getSelected());
                            ActivityController.goTo(this, intent);
                        });
                        dcd.show();
                    } else {
                        MainLogger.getInstance(this).writeLog(this.cassiere, "Consultazione Rapporto Finanziario.");
                        Intent intent = createIntent(RapportoFinanziarioActivity.class);
                        intent.putExtra("type", rfcd.getSelected());
                        ActivityController.goTo(this, intent);
                    }
                } else
                    barcodeRequestFocus();
            });
            rfcd.show();
        } else if (id == R.id.nav_info) {
            InfoDialog infoDialog = new InfoDialog(this, ao);
            infoDialog.setOnDismissListener(dialog -> barcodeRequestFocus());
            infoDialog.show();
        } else if (id == R.id.nav_func_cassa) {
            openCashRegisterFunction();
        } else if (id == R.id.axon_configurazione) {
            OpenAxonConfigurazione();
        } else if (id == R.id.nav_settings) {
            SettingsDialog settingsDialog = new SettingsDialog(this, getLastVenban(), this.cassiere, this.listinoSelected);
            settingsDialog.setOnDismissListener(v -> reloadRows());
            settingsDialog.show();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * When the point of sale's country is Malta, this opens a date picker for printing the
     * journal. Otherwise it opens the cash-register functions dialog and acts on the choice made
     * there when it closes.
     */
    protected void openCashRegisterFunction() {
        if (getContryID() != 0 && dbHandler.getCountryBy(new FiltroCountry(getContryID(), "")).getDescription().equalsIgnoreCase("malta")) {
            MainLogger.getInstance(this).writeLog(this.cassiere, "Stampa del giornale di fondo");
            DatePicketGDFEDialog dpgdfeDialog = new DatePicketGDFEDialog(this, this.cassiere);
            dpgdfeDialog.setOnDismissListener(di -> {
                barcodeRequestFocus();
            });
            dpgdfeDialog.show();
        } else {
            CashRegisterFunctionsOp cashRegisterFunctionsOp = new CashRegisterFunctionsOp(this, cassiere);
            cashRegisterFunctionsOp.setOnDismissListener(dialog -> {
                AbstractDrawerConfiguration drawerConfiguration = pc.getDrawerConfiguration();

                // Credit-note choices restart the sale through startBillAndReload. Any other
                // choice matters only when a drawer is configured and enabled.
                if (cashRegisterFunctionsOp.isCNorCNF()) {
                    startBillAndReload();
                } else {
                    if (checkDrawerIsActive()) {
                        boolean bool = false;
                        //APERTURA CASSETTO
                        if (cashRegisterFunctionsOp.isActionGlory()) {
                            OperationGloryLogger.getInstance(this).writeLog(this.cassiere, "Iniziata operazione di inserimento - (APRI CASSETTO)");
                            // With a sale in progress, the open-drawer action becomes a cash
                            // payment for the current total. With a total of 0 or less, it starts
                            // a cash-in without a sale, using a progress dialog set to 0.0.
                            if (getTotaleBanco() > .0) {
                                pagamentoContantiCassetto(true);
                            } else {
                                // Each drawer model has its own cash-in worker. Two of them
                                // receive the fixed amounts 1000.00 and 9999.0 exactly as written,
                                // and a model not listed starts nothing.
                                this.progressDialogCassetto = new ProgressCustomDialogCassetto(this, 0.0, 0.0, false);
                                this.progressDialogCassetto.setMessage(R.string.insertMoneyAndCloseOperation);
                                switch (drawerConfiguration.getModelloCassetto()) {
                                    case CIMA:
                                        new VersamentoRequest(this,
                                                (CimaConfiguration) drawerConfiguration,
                                                cassiere,
                                                startInsertWithoutSave).execute();
                                        break;
                                    case GLORY_CI5:
                                    case GLORY_CI10:
                                        new GloryInsertCoinStartWorker(this, startInsertWithoutSave, true).execute();
                                        break;
                                    case CASHMATIC:
                                        new PagamentoCashMatic(this, 1000.00, startInsertWithoutSavePay, progressDialogCassetto, true).execute();
                                        break;
                                    case VNE:
                                        new VersamentoAutomaticCash(this, cassiere, startInsertWithoutSave, progressDialogCassetto).execute();
                                        break;
                                    case LOGY:
                                        new CashLogyVersamento(this, (CashLogyConfiguration) drawerConfiguration, cassiere, 9999.0, startInsertWithoutSave, progressDialogCassetto).execute();
                                        break;
                                }
                            }
                            bool = true;
                        }

                        if (!bool)
                            barcodeRequestFocus();
                    } else
                        barcodeRequestFocus();
                }
            });
            cashRegisterFunctionsOp.show();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        barcodeRequestFocus();
    }

    protected ContiPuntoVendita getContoFromConf() {
        ContiPuntoVendita contoPV;
        // The id is the cashier's own only when operator management is on; otherwise 0 is passed.
        // In the transmit-order preconto mode, the first free account is preferred.
        if (this.pc.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE) {
            contoPV = this.dbHandler.getFirstContoPVFree(this.pv.getGestioneOperatori() ? this.cassiere.getId() : 0);
        } else {
            contoPV = this.dbHandler.getFirstContoBy(this.pv.getGestioneOperatori() ? this.cassiere.getId() : 0);
        }

        // Nothing found: fall back to the first account.
        if (contoPV == null) {
            contoPV = this.dbHandler.getFirstContoBy(this.pv.getGestioneOperatori() ? this.cassiere.getId() : 0);
        }

        return contoPV;
    }

    @Override
    public double getTaraByTaraObj() {
        // With no tare object, the tare is 0.
        return this.taraObj != null ? this.taraObj.getTara() : 0f;
    }

    @Override
    public void updateWaageTara(boolean visible, double tara) {
        if (visible) {
            this.btnBloccaTara.setText(getResources().getString(R.string.bil03));
            this.btnBloccaTara.setTextColor(Color.BLACK);
            this.btnBloccaTara.setBackground(getResources().getDrawable(R.drawable.yellow_balance_button_selector, getTheme()));
        }
        this.btnTara.setText(getResources().getString(R.string.bil01) + " : " + Utils.replaceChar(String.format("%.3f", tara), ".", DigitUtils.getDecimalSeparator()) + " kg");
        this.btnTara.setTextColor(Color.BLACK);
        this.btnTara.setBackground(getResources().getDrawable(R.drawable.yellow_balance_button_selector, getTheme()));
    }


    /**
     * Returns true only when thermal tallons are enabled, an ECR is configured and that model is
     * thermal. As a side effect it refreshes modelloEcr from the cash point.
     */
    protected boolean launchTallonTermica() {
        if (pc.getTallonBarcodeTermica() > 0 && pc.getModelloEcr().isConfigured()) {
            modelloEcr = pc.getModelloEcr();
            return modelloEcr.isTermic();
        }
        return false;
    }

    protected void initializeBarcode() {
        barcode = new Barcode("");
    }

    @Override
    public void barcodeRequestFocus() {
        barcodeListener.setText("");
        barcodeListener.setInputType(InputType.TYPE_NULL);
        barcodeListener.requestFocus();
    }

    @Override
    public void showErrorDialogAndBarcodeFocus() {
        MessageController.generateMessage(this, DialogType.WARNING, R.string.generic_error, view -> barcodeRequestFocus());
    }

    /**
     * The full stack trace goes only to the log. The user sees a generic exception message, and
     * focus then returns to the scanner.
     */
    public void catchExceptionAndShow(String label, Throwable e) {
        MainLogger.getInstance(this).writeLog(cassiere, label + " -> " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
        MessageController.generateMessage(this, DialogType.WARNING, R.string.errorException, view -> barcodeRequestFocus());
    }

    protected void loadDrawerAndTool() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);
        // The toggle connects the toolbar's hamburger icon to the navigation drawer; syncState
        // makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    protected void zeroBalanceHandler() {
        // Scale commands need a network connection. Without one, each handler shows the same "no
        // connection" message and sends nothing.
        if (Utils.checkConnectivity(this))
            new WaageSetZeroBalanceWorker(this, pc).execute();
        else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil05, view -> barcodeRequestFocus());
    }

    protected void bloccaTaraHandler() {
        // Locking or unlocking requires a tare object. The worker receives the current lock state
        // and the button so it can update the button's label.
        if (taraObj != null) {
            if (Utils.checkConnectivity(this))
                new BloccaSbloccaTaraWorker(this, taraObj.isBloccaTara(), pc, btnBloccaTara).execute();
            else
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil05, view -> barcodeRequestFocus());
        } else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil06, view -> barcodeRequestFocus());
    }

    /**
     * Clicking the icon only clears the local-scale flag and hides the icon.
     */
    protected void noBalanceHandler() {
        usaBilanciaInLocale = false;
        statusBalance.setVisibility(View.GONE);
    }

    protected void setStatusBalance(boolean status) {
        // The icon shows only when the local-scale flag is set and the point of sale uses operator
        // management.
        statusBalance.setVisibility((status && pv.getGestioneOperatori()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registrazione evento di pausa app!
        ActivityController.onPauseApp();
        // Unregistering here pairs with the register call in onResume, so device events are
        // handled only while the screen is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // pv, pc and ao are reloaded from the application on each resume, so settings changed on
        // other screens take effect here.
        pv = MobiPOSApplication.getPv(this);
        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);
        EventBus.getDefault().register(this);
        barcodeRequestFocus();
        ActivityController.tryToRestartServices(this, pc, pv, ao);
    }

    /**
     * The keypad line is cleared whatever the outcome. Any non-zero status marks the cash register
     * as off, shows the status icon and displays the worker's message.
     */
    protected void stampaRapidaScontrino(Venban venban, int nScontrini) {
        //Stampa in rapida lo scontrino
        new StampaRapidaWorker(this, this.cassiere, venban, nScontrini, (status, msg) -> {
            //Azzera display
            resetDigits();
            if (status != 0) {
                this.cassaSpenta = true;
                //Ricontrollo status cassa!!
                checkStatusCassa();
                //Mostra messaggio di errore
                MessageController.generateMessage(getMContext(), DialogType.WARNING, msg, view -> barcodeRequestFocus());
            }
        }).execute();
    }

    @Override
    public void showDialogWrongFunction() {
        showDialogWrongFunction(null);
    }

    @Override
    public void showDialogWrongFunction(@Nullable View.OnClickListener click) {
        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.not_valid_op, view -> {
            if (click != null)
                click.onClick(view);
            barcodeRequestFocus();
        });
    }


    @Override
    public double getTotaleDigit() {
        if (getDigits().contains("X")) {
            String[] _digits = getDigits().split("X");
            if (_digits.length == 2 && !_digits[1].trim().isEmpty() && !_digits[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator()))
                return Utils.zeroIfNullOrEmpty(_digits[1]);
        } else if (!getDigits().isEmpty() && !getDigits().contains(getResources().getString(R.string.resto)) && !getDigits().equalsIgnoreCase(barcodeListener.getText().toString().trim()))
            try {
                // A value that cannot be parsed is logged and gives -1, the same as no price at
                // all.
                return Utils.zeroIfNullOrEmpty(getDigits());
            } catch (Exception e) {
                MainLogger.getInstance(this).writeLog(cassiere, "ERROR - IMPOSED PRICE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
                return -1.0d;
            }
        return -1.0d;
    }

    @Override
    public int getIdListino() {
        // 0 means no price list is selected.
        return listinoSelected != null ? listinoSelected.getId() : 0;
    }

    /************************************< GET LISTINO >************************************/
    @Nullable
    public Listino getListino() {
        // When no list is selected, it is looked up through the application by getIdListino(),
        // which is 0 in that case.
        return listinoSelected != null ? listinoSelected : MobiPOSApplication.getListino(this, getIdListino());
    }

    @Override
    public double getQty() {
        return qty;
    }

    @Override
    public void showNotFoundProductAndBarcodeFocus() {
        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.ma_str10, view -> barcodeRequestFocus());
    }

    @Override
    public void unsetRefund() {
        switch (reso) {
            case RESO:
                MainLogger.getInstance(this).writeLog(cassiere, "Disattivata procedura di reso manuale.");
                break;
            case RESO_TABACCHI:
                MainLogger.getInstance(this).writeLog(cassiere, "Disattivata procedura di reso manuale TABACCHI.");
                break;
            default:
                break;
        }
        manualRefund = null;
        reso = ResoType.DISATTIVO;
        resetDigits();
    }

    @Override
    public void setRefund(ResoType typeRefund) {
        reso = typeRefund;
        switch (reso) {
            case RESO:
                MainLogger.getInstance(this).writeLog(cassiere, "Attivata procedura di reso manuale.");
                break;
            case RESO_TABACCHI:
                MainLogger.getInstance(this).writeLog(cassiere, "Attivata procedura di reso manuale TABACCHI.");
                break;
            case DISATTIVO:
                unsetRefund();
                break;
            default:
                break;
        }
        resetDigits();
    }

    @Override
    public void resetDigits() {
        // An active refund keeps the refund label in the keypad line. onCreate registers that
        // label with the calculator as text to ignore, and getTotaleByDigits reads it as 0.
        if (reso.isActive()) {
            digits.setText(R.string.reso);
            digits.setTextColor(getResources().getColor(R.color.DarkRed));
        } else {
            digits.setTextColor(getResources().getColor(R.color.digitsLcd));
            digits.setText("");
        }
    }

    @Override
    public void insertSelfOrderMenuDigitale(JSONObject body) {
        try {
            //Richiamo funzione trasferisci ordine per popolare vendita con prodotti!
            TrasferisciOrdineInVendita(MenuDigitaleController.jsonToObjectConverter(body.getJSONObject("order"), dbHandler, pv));
        } catch (JSONException e) {
            e.printStackTrace();
            MainLogger.getInstance(this).writeLog(cassiere, "Si è verificata una eccezione " + e.getMessage());
            MessageController.generateMessage(this, DialogType.ERROR, getString(R.string.warning), getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (firstClick)
            loadCategories();
        else
            super.onBackPressed();
    }

    @Override
    public ResoType resoActive() {
        return reso;
    }


    /*****************************************************************************************************************************//*****************************************************************************************************************************
     ************************************************************************************************************************DISPLAY*************************************************************************************************************************
     *****************************************************************************************************************************//*****************************************************************************************************************************/

    @Override
    public ManualRefund getManualRefund() {
        return manualRefund;
    }

    @Override
    public void manageDisplaySconto(RigaVenditaAbstract riga, double perc) {
        String up = DigitUtils.currencyName().toUpperCase() + " ";
        String res = up + String.format("%" + Math.max(modelloEcr.displaySize() - up.length(), 1) + "s", Utils.decimalFormat(Math.abs(riga.getTotale())));
        String desc = "";
        if (riga.getTipo().equalsIgnoreCase("SC") || riga.getTipo().equalsIgnoreCase("SCF")) {
            desc = perc > 0
                    ? getString(R.string.scontoPercTotal, Utils.decimalFormat(perc)).toUpperCase()
                    : getString(R.string.scontoCurrTotal, DigitUtils.currencyName().toUpperCase()).toUpperCase();
        } else if (riga.getTipo().equalsIgnoreCase("MG")) {
            desc = perc > 0
                    ? getString(R.string.magPercTotal, Utils.decimalFormat(perc)).toUpperCase()
                    : getString(R.string.magCurrTotal, DigitUtils.currencyName().toUpperCase()).toUpperCase();
        }
        manageDisplay(desc, res, false);
    }

    @Override
    public void manageDisplayTotale() {
        if (modelloEcr != null) {
            String up = DigitUtils.currencyName().toUpperCase() + " ";
            // The amount is right-aligned in the space left after the currency prefix. With a
            // 20-character display and a 4-character prefix it gets "%16s", and the width never
            // drops below 1.
            int patternLen = Math.max(modelloEcr.displaySize() - up.length(), 1);
            String res = up + String.format("%" + patternLen + "s", importo_totale.getText().toString().trim());
            manageDisplay(getString(R.string.totalUpper), res, true);
        }
    }

    @Override
    public void manageDisplayOpen() {
        if (modelloEcr != null) {
            // Both display lines are centred to the display width. pdfReset is true, so this
            // message also reaches displays that only show totals.
            String desc = Utils.centerString(getString(R.string.openCassa), modelloEcr.displaySize());
            String res = Utils.centerString(getString(R.string.benvenuti), modelloEcr.displaySize());
            manageDisplay(desc, res, true);
        }
    }

    @Override
    public void manageDisplayClose() {
        if (modelloEcr != null) {
            String desc = Utils.centerString(getString(R.string.closeCassa), modelloEcr.displaySize());
            String res = Utils.centerString("", modelloEcr.displaySize());
            manageDisplay(desc, res, true);
        }
    }

    @Override
    public void manageDisplayNewRow(RigaVenditaAbstract newRow) {
        if (newRow != null && modelloEcr != null) {
            String desc = newRow.getDescrizioneProdottoEcr();
            String up = DigitUtils.currencyName().toUpperCase() + " ";
            int situation = Math.max(modelloEcr.displaySize() - up.length(), 1);
            String numberToShow;
            // Without a discount, the line shows price × qty after the currency prefix. With a
            // discount, the layout depends on how long the formatted full price is.
            if (newRow.getPrezzoScontato() == newRow.getPrezzo()) { //Non applicato sconto!
                numberToShow = up + String.format("%" + situation + "s", Utils.decimalFormat(newRow.getPrezzo() * newRow.getQty()));
            } else { //Applicato sconto
                // A full price longer than 7 characters leaves room only for "-<discount>%
                // <discounted total>". A shorter one shows "<full> -<int discount>% <discounted>".
                // With price 10, qty 2 and a 10% discount to 9, that is "20" padded to 7, then "
                // -10% ", then 18 aligned to the end.
                if (Utils.decimalFormat(newRow.getPrezzo() * newRow.getQty()).length() > 7) { //Prezzo lungo (più di 7 caratteri)!
                    numberToShow = "-" + String.format("%-5s", Utils.decimalFormat(newRow.getSconto())) + "% " + String.format(modelloEcr.formatDisplayToAllingEnd(8), Utils.decimalFormat(newRow.getPrezzoScontato() * newRow.getQty()));
                } else {
                    numberToShow = String.format("%-7s", Utils.decimalFormat(newRow.getPrezzo() * newRow.getQty())) + " -" + String.format("%-2s", (int) newRow.getSconto()) + "% " + String.format(modelloEcr.formatDisplayToAllingEnd(13), Utils.decimalFormat(newRow.getPrezzoScontato() * newRow.getQty()));
                }
            }
            // The product description is cut to 20 characters for the first line.
            manageDisplay(Utils.substring(desc, 20), numberToShow, false);
        }
    }

    @Override
    public void manageDisplayProdEPrezzo(String prodName, double prezzo) {
        String up = DigitUtils.currencyName().toUpperCase() + " ";
        int situation = Math.max(modelloEcr.displaySize() - up.length(), 1);
        // The price is rounded to 2 decimals before formatting; 3.456 shows as 3.46.
        String numberToShow = up + String.format("%" + situation + "s", Utils.decimalFormat(Precision.round(prezzo, 2, BigDecimal.ROUND_HALF_UP)));
        manageDisplay(prodName, numberToShow, false);
    }

    @Override
    public void manageDisplay(String desc, String resultMsg, boolean pdfReset) {
        try {
            // Writes to the fiscal display when it is configured and active, or when it is in
            // total-only mode and pdfReset is true. Because && binds tighter than ||, the
            // total-only branch does not check isConfigured. Any exception is caught, so a display
            // failure never interrupts the sale.
            ItemMonitorFiscale fiscale = new ItemMonitorFiscale(modelloEcr, desc, resultMsg);
            //Se ho un monitor fiscale e configurato gestisco scrittura
            if ((modelloEcr.isConfigured() && pc.getGestioneDisplay() == PuntoCassa.DISPLAY_ECR_ATTIVO) || pc.getGestioneDisplay() == PuntoCassa.DISPLAY_ECR_SOLO_A_TOTALE && pdfReset)
                DisplayController.getInstance().writeOnQueues(fiscale);
            //Se ho un display esterno, gestisco scrittura!
            if (pc.getGestioneDisplayEsterno()) {
                AxonDisplay.getInstance(this).writeOnDisplay(fiscale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommandFiscal(String cmd) {
        // The result handler marks the register off on failure and refocuses the scanner. Without
        // a configured ECR, the information message's click reports a failure, so the status icon
        // is shown.
        IResult result = res -> {
            //Se l'operazione non è andata a buon fine segnalo l'impossibilità di stampare!
            this.cassaSpenta = !res;
            checkStatusCassa();
            //Ridò focus per successivo inserimento articoli
            barcodeRequestFocus();
        };
        //Verifico se configurato gestionale fiscale!
        if (pc.getModelloEcr().isConfigured()) {
            //Controllo stato cassa
            checkStatusCassa();
            //Effettuo comando fiscale
            new OperationFiscalWorker(this, modelloEcr, cmd, "", "", true, result).execute();
        } else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.noFiscalConfigured, view -> result.updateRes(false)); //Segnalo errore e ridò focus
    }

    protected String getNumCardFidelity() {
        // An empty string stands for "no fidelity card in this sale".
        return currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null ? currentFidelitySaleObject.getFidelity().getNumCard() : "";
    }

    @Override
    public FidelitySaleObject getFidelityObj() {
        return currentFidelitySaleObject;
    }

    /*****************************************************************************************************************************//*****************************************************************************************************************************
     *********************************************************************************DISPLAY PRESENTATION OVERRIDE***********************************************************************************
     *****************************************************************************************************************************//*****************************************************************************************************************************/

    @Override
    public void WriteTotaleVenditaOnPresentationDisplay(double totale, PuntoCassa pc, double taraBil) {
        if (presentationDisplay != null && pc.getPresentationDisplay())
            presentationDisplay.WriteTotaleVendita(totale, taraBil);
    }

    public void WriteOnPresentationDisplay(RigaVenditaAbstract riga, PuntoCassa pc, double totale, double tara) {
        // Wraps the sale row in a PresentationDisplayRow and calls the row-based overload.
        WriteOnPresentationDisplay(new PresentationDisplayRow(riga), pc, totale, tara);
    }

    /**
     * With no rows yet, null is passed instead of a display row.
     */
    @Override
    public void WriteOnPresentationDisplay(PuntoCassa pc, double totale, double tara) {
        //Potrebbe essere ancora vuota l'ultima riga!
        WriteOnPresentationDisplay(getLastRow() != null ? new PresentationDisplayRow(getLastRow()) : null, pc, totale, tara);
    }

    @Override
    public void showErrorResoNoFiscalAndBarcodeFocus() {
        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.operationResoEscludiFiscale);
    }

    protected void preimpostaTara() {
        // At startup only a locked tare survives, and only if it can be re-sent to the scale
        // online. An unlocked tare, or a locked one while offline, is dropped so later scale calls
        // do not use stale data.
        if (taraObj != null) {
            if (taraObj.isBloccaTara()) {
                if (Utils.checkConnectivity(this))
                    new WaageSetTaraPreimpostataAndBloccaWorker(this, pc).execute();
                else //Pulisco per non avere errori successivi...
                    taraObj = null;
            } else //Pulisco tara
                taraObj = null;
        }
    }

    protected void clearTaraHandler() {
        // Clearing needs a tare that exists, is not locked, and a network connection. Each failed
        // condition has its own message.
        if (taraObj != null) {
            if (!taraObj.isBloccaTara()) {
                if (Utils.checkConnectivity(this))
                    new WaageClearTaraWorker(this, pc, btnTara).execute();
                else
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil05, view -> barcodeRequestFocus());
            } else
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil07, view -> barcodeRequestFocus());
        } else
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.bil06, view -> barcodeRequestFocus());
    }

    @Override
    public TaraObj getTaraObj() {
        return taraObj;
    }

    @Override
    public void setTaraObj(TaraObj taraObj) {
        this.taraObj = taraObj;
    }

    protected void taraHandler() {
        // Reading the tare always goes to the scale through WaageSetTaraWorker and needs a network
        // connection.
        if (Utils.checkConnectivity(this))
            new WaageSetTaraWorker(this, pc).execute();
        else
            MessageController.generateMessage(this, DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.bil05), view -> barcodeRequestFocus());
    }

    @Override
    public void resetTaraObj() {
        // Only an unlocked tare is reset. A locked tare keeps its weight and its button styling.
        if (taraObj != null && !taraObj.isBloccaTara()) {
            taraObj.setTara(0.0);
            taraObj.setBloccaTara(false);
            if (!taraObj.isBloccaTara()) {
                if (btnTara != null) {
                    btnTara.setText(getResources().getString(R.string.bil01));
                    btnTara.setBackground(getResources().getDrawable(R.drawable.balance_selector, getTheme()));
                    btnTara.setTextColor(Color.WHITE);
                }
                if (btnBloccaTara != null) {
                    btnBloccaTara.setText(getResources().getString(R.string.bil02));
                    btnBloccaTara.setTextColor(Color.WHITE);
                    btnBloccaTara.setBackground(getResources().getDrawable(R.drawable.balance_selector, getTheme()));
                }
                // The customer display is refreshed with a total and tare of 0.
                WriteOnPresentationDisplay(pc, 0d, 0d);
            }
        }
    }

    @Override
    public Cassiere getCassiere() {
        return cassiere;
    }

    protected long addRowServizioFromOrdine(String name, double price, double qty, double perc, String codice_barre, int id_prodotto) {
        // The service row carries price × perc rounded to 2 decimals alongside the raw values;
        // price 20 with perc 0.1 gives 2.00. saveRiga returns -1 on failure, and the display is
        // updated only when the save succeeded.
        RigaVenditaAbstract riga = newRigaVendita(0, 0, 0, id_prodotto, 0, 0, codice_barre, name, name, "", "", 0, price, qty, perc, Precision.round(price * perc, 2, BigDecimal.ROUND_HALF_UP), 1, 0, false, false);
        long id = saveRiga(riga);
        if (id != -1) {
            updateRighi(riga, true);
            WriteOnPresentationDisplay(riga, pc, 0, 0);
        }
        return id;
    }

    public void updateListino(int idListino, boolean setCategory) {
        // The application's list is always updated. The screen is refreshed only when the id
        // differs from the one already selected.
        MobiPOSApplication.updateListino(idListino);
        if (getIdListino() != idListino) {
            this.listinoSelected = dbHandler.getListinoById(idListino);
            if (this.labelListino != null && listinoSelected != null) {
                this.labelListino.setText(listinoSelected.getDescrizione());
            }
            if (setCategory)
                loadCategories();
            // The base list is shown bold on a transparent background; any other list is shown
            // highlighted, so the cashier can see that a different list is in force.
            this.labelListino.setTextColor(getResources().getColor(idListino != this.idListinoBase ? R.color.WhiteSmoke : R.color.selectedRow, getTheme()));
            this.labelListino.setBackgroundColor(getResources().getColor(idListino != this.idListinoBase ? R.color.colorAccent : R.color.transparent, getTheme()));
            this.labelListino.setTypeface(null, idListino != this.idListinoBase ? Typeface.NORMAL : Typeface.BOLD);
            if (calculatorBanco != null)
                calculatorBanco.setAPeso(Math.max(3, getDecimali()));
        }
    }

    protected void topOneHandler() {
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(@Nonnull MotionEvent e) {
                // The grouping is read from the top area's tag, which updateLastCategory keeps
                // current. The BOOKMARKS template does not get this menu.
                TreeNode<RaggruppamentoPulsante> currentRaggruppamento = (TreeNode<RaggruppamentoPulsante>) topOne.getTag();
                if (currentRaggruppamento != null && !currentRaggruppamento.getValue().getButtonTemplate().equalsIgnoreCase("BOOKMARKS")) {
                    QuickAction quickAction = new QuickAction(BancoAbstractActivity.this, 1);
                    quickAction.setOnActionItemClickListener((source, pos, actionId) -> {
                        switch (actionId) {
                            case 1:
                                NewOrEditProductDialog dialog = new NewOrEditProductDialog(BancoAbstractActivity.this, cassiere, null, listinoSelected, currentRaggruppamento.getValue());
                                dialog.setOnDismissListener(dialog1 -> new ProductsLoaderWorker(BancoAbstractActivity.this, BancoAbstractActivity.this.currentRaggruppamento).execute());
                                dialog.show();
                                break;
                        }
                    });

                    // The menu is shown only to cashiers allowed to add products; for other
                    // cashiers the long press does nothing.
                    if (cassiere.getAddProdotto()) {
                        quickAction.addActionItem(new ActionItem(1, getString(R.string.newProduct), getResources().getDrawable(R.drawable.ic_add, getTheme())));
                        quickAction.show(topOne);
                    }
                }
            }
        };
        GestureDetector gesture = new GestureDetector(this, gestureListener);
        // Every touch on the top area goes to the gesture detector, and its result decides whether
        // the event counts as handled.
        topOne.setOnTouchListener((v, event) -> gesture.onTouchEvent(event));
    }

    protected void multiplierHandler() {
        // The keypad value becomes the quantity, rounded to 3 decimals, and " X " is appended so
        // the price can follow. Typing "2.5" and pressing X sets qty to 2.5 and shows "2.5 X ". A
        // value of 0, a second X, or a cashier without keypad-quantity rights is refused.
        if (cassiere.getAllowQtyKeyboard()) {
            try {
                if (!getDigits().contains("X")) {
                    qty = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 3, BigDecimal.ROUND_HALF_UP);
                    if (qty == 0) {
                        showDialogWrongFunction(v -> resetDigits());
                    } else {
                        digits.setText(getDigits() + " X ");
                        MainLogger.getInstance(this).writeLog(cassiere, "X BUTTON CLICK - " + digits.getText().toString());
                        barcodeRequestFocus();
                    }
                } else
                    showDialogWrongFunction();
            } catch (Exception ex) {
                catchExceptionAndShow(" X FUNCTION", ex);
            }
        } else {
            MessageController.generateMessage(BancoAbstractActivity.this, DialogType.INFO, R.string.warning, R.string.cantUseTastieraQta, view -> {
                resetDigits();
                barcodeRequestFocus();
            });
        }
    }

    protected void cancelHandler() {
        // Clears the keypad line and the multiplier together, so an abandoned "qty X" entry does
        // not apply to the next product.
        resetDigits();
        qty = 1;
        barcodeRequestFocus();
    }

    protected String getDigits() {
        return digits.getText().toString().trim();
    }

    protected void setContentView() {
        // The horizontal layout alone has the backCategoria button. The keypad stub is filled with
        // the restaurant or the standard keypad, and every view looked up after inflate() comes
        // from that keypad layout.
        if (pc != null && pc.getTastiCategorie() == Parameters.CAT_LAYOUT_HORIZONTAL) {
            setContentView(R.layout.activity_banco);
            findViewById(R.id.backCategoria).setOnClickListener(this);
        } else
            setContentView(R.layout.activity_banco_vertical);
        includeTastieraBanco = (ViewStub) findViewById(R.id.includeTastieraBanco);
        includeTastieraBanco.setLayoutResource(ao.isModuloRistorazione() ? R.layout.digitbanco_tavolo : R.layout.digitbanco_main);
        includeTastieraBanco.inflate();
        bancoTastieraLayout = (LinearLayout) findViewById(R.id.bancoTastieraLayout);
        calculatorBanco = (CalculatorView) findViewById(R.id.caulculatorBanco);
        llTastiChiusuraCollaps = (LinearLayout) findViewById(R.id.llTastiChiusuraCollaps);
        btMult = (ImageButton) findViewById(R.id.mult);
        btCancel = (Button) findViewById(R.id.cancel);
        labelConto = (TextView) findViewById(R.id.labelConto);
        labelCassiere = (TextView) findViewById(R.id.labelCassiere);
        labelListino = (TextView) findViewById(R.id.labelListino);
        llBancoPayment = (LinearLayout) findViewById(R.id.llBancoPayment);
        labelConto.setText("");
        labelPezzi = (TextView) findViewById(R.id.labelPezzi);
        labelBancoInfo = (TextView) findViewById(R.id.labelBancoInfo);
        // Only one of labelTurno and labelVendita is assigned, depending on the restaurant module;
        // the other stays null.
        if (ao.isModuloRistorazione())
            labelTurno = (TextView) findViewById(R.id.labelTurno);
        else
            labelVendita = (TextView) findViewById(R.id.labelVendita);
        // Raising this flag lets the listino check thread run.
        activityIsLoad = true;
    }

    protected void hideShowNumericHandler() {
        // resizeMyCalc is toggled and then saved inverted, so the preference always means "keypad
        // visible". Starting from a stored true, the keypad is shown, the field becomes false and
        // true is saved again.
        if (resizeMyCalc) {
            bancoTastieraLayout.setVisibility(LinearLayout.VISIBLE);
            llTastiChiusuraCollaps.setVisibility(LinearLayout.GONE);
            hideImage.setBackground(getResources().getDrawable(R.drawable.arrow_down, getTheme()));
            resizeMyCalc = false;
        } else {
            bancoTastieraLayout.setVisibility(LinearLayout.GONE);
            llTastiChiusuraCollaps.setVisibility(LinearLayout.VISIBLE);
            hideImage.setBackground(getResources().getDrawable(R.drawable.arrow_up, getTheme()));
            resizeMyCalc = true;
        }
        Utils.SavePreference("show_tastiera", !resizeMyCalc, BancoAbstractActivity.this);
    }

    protected void loadNavigationView() {
        if (ao != null && pc != null && pv != null) {
            // The cash-register function item is hidden first and shown again only for the ECR and
            // country combinations below. A thermal printer shows it only with electronic payments
            // configured, or in Malta with the journal-print title.
            navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(false);
            if (ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                navigationView.getMenu().findItem(R.id.nav_func_cassa).setTitle(R.string.functionCassa);
            }
            modelloEcr = pc.getModelloEcr();
            if (modelloEcr.isConfigured()) {
                if (modelloEcr.isTermic()) {
                    if (getContryID() == 0)
                        navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null);
                    else {
                        if (dbHandler.getCountryBy(new FiltroCountry(getContryID(), "")).getDescription().equalsIgnoreCase("malta")) {
                            navigationView.getMenu().findItem(R.id.nav_func_cassa).setTitle(getResources().getString(R.string.printGdfe));
                            navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(true);
                        } else {
                            navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(false);
                        }
                    }
                } else {
                    navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(true);
                }
            }
            // Module-specific items all start hidden. reloadCassiereFunction shows them again
            // according to the cashier's rights.
            navigationView.getMenu().findItem(R.id.nav_erease_table).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_controllo_esistenza).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_gestione_magazzino).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_magazzino).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_ordini_ristomenu).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_ordini_estore).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_estore).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_presa_comanda).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_stampanti_comande).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_kiosk).setVisible(false);
            navigationView.getMenu().findItem(R.id.menu_ristomenu).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_gestione_estore).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_gestione_estore_channels).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_backup).setVisible(pc.getLocalBackup());
            navigationView.getMenu().findItem(R.id.axon_configurazione).setVisible(pc.getIdModelloEcr() > 0);
            MobiposController.populateNav(navigationView, this, pc, pv);
        }
    }

    protected void launchStampaPreconto(ItemPrecontoStampa item) {
        // The preconto printer is built from the cash point's preconto model and IP address. Its
        // result goes through getResponsePreconto with the callback stored by
        // setCompleteOperationPreconto.
        ModelloPreconto modello = ModelloPreconto.getModelloByID(pc.getIdModelloPreconto());
        ModelPrinter printer = new ModelPrinter(modello, pc.getIpAddressPreconto());
        new PrintPrecontoWorker(this, printer, item, getResponsePreconto(completeOperationPreconto)).execute();
    }

    protected void initializePresentationDisplay() {
        // Any failure in opening the customer display is caught, so the sales screen works without
        // it.
        try {
            this.presentationDisplay = DisplayController.getInstance().getPresentationDisplay(BancoAbstractActivity.this);
            if (this.presentationDisplay != null && !this.presentationDisplay.isShowing())
                presentationDisplay.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void checkPreconto(ItemPrecontoStampa item) {
        // In keep-preconto mode, a hall with automatic service and a positive percentage gets a
        // service row added before printing. This happens only when the sale total is positive and
        // the table has no service row yet.
        if (pc.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_CONSERVA && getCurrentSala() != null && getCurrentSala().isServizioAutomatico() && getCurrentSala().getServizioPerc() > 0 && getTotaleBanco() > 0 && !dbHandler.containsServizio(getCurrentTavolo(), FilterMovTavolo.ALL))
            doTastoFuzioneOperation(TastoFunzione.Operazione.SERVIZIO_PERC);
        if (checkDrawerIsActive() && pc.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_CONSERVA) {
            // With a drawer active in keep-preconto mode, the drawer setting decides the route:
            // MAI prints directly, SEMPRE takes cash through the drawer first, and A_RICHIESTA
            // asks the cashier.
            switch (pc.getDrawerConfiguration().getUsaAltroPagamenti()) {
                case MAI:
                    launchStampaPreconto(item);
                    break;
                case SEMPRE:
                    pagamentoContantiCassetto(item);
                    break;
                case A_RICHIESTA:
                    ConfirmDialog dialog = new ConfirmDialog(BancoAbstractActivity.this, R.string.saveMovment, R.string.activeDrawer);
                    dialog.setPositiveButton(R.string.yes, v -> pagamentoContantiCassetto(item));
                    dialog.setNegativeButton(R.string.no, v -> launchStampaPreconto(item));
                    dialog.activeCloseButton();
                    dialog.show();
                    break;
            }
        } else
            launchStampaPreconto(item);
    }

    /**
     * Aggiorna la visibilità dei pulsanti e dei menu in base ai permessi del cassiere
     * e alla configurazione del punto cassa
     */
    protected void reloadCassiereFunction() {
        // Applies the cashier's rights on top of the cash point's settings. It must run after
        // TastiFunzioneWorker rebuilds funzioniQuickAction, because the functions menu item is
        // shown only when that action has items. A null cashier leaves everything unchanged.
        if (cassiere != null) {

            /**
             * Visibilità contanti
             */
            scontrinoContanti.setVisibility(pc.getShowTastoContanti() && cassiere.getContanti() ? View.VISIBLE : View.GONE);
            // Cash keys need both the cash point's setting and the cashier's cash right.
            scontrinoContanti2.setVisibility(pc.getShowTastoContanti() && cassiere.getContanti() ? View.VISIBLE : View.GONE);

            /*
             * Visibilità carte
             */
            scontrinoCarte.setVisibility(pc.getShowTastoCarte() && cassiere.getCarte() ? View.VISIBLE : View.GONE);
            scontrinoCarte2.setVisibility(pc.getShowTastoCarte() && cassiere.getCarte() ? View.VISIBLE : View.GONE);

            /**
             * Visibiltà subtotale
             */
            if (!pc.getShowTastoSubtotale() || (!cassiere.getContanti() && !cassiere.getAltro() && !cassiere.getFormePagamentoPersonalizzate() && !cassiere.getAssegni() && !cassiere.getCarte() && !cassiere.getCredito())) {
                // The subtotal keys are hidden when the cash point disables them or the cashier
                // has none of the six payment rights. This method only sets them GONE, never
                // VISIBLE.
                subtotal.setVisibility(View.GONE);
                subtotal2.setVisibility(View.GONE);
            }

            /**
             * Visibilità divisione
             */
            if (!pc.isShowTastoDivisioneConto() || (!cassiere.getContanti() && !cassiere.getAltro() && !cassiere.getFormePagamentoPersonalizzate() && !cassiere.getAssegni() && !cassiere.getCarte() && !cassiere.getCredito())) {
                // Split-bill keys follow the same rule as the subtotal keys.
                dividiConto.setVisibility(View.GONE);
                dividiConto2.setVisibility(View.GONE);
            }

            modelloEcr = pc.getModelloEcr();
            if (optionMenu != null) {
                // The open-drawer item needs the cashier's right plus either a configured ECR that
                // is neither of the two thermal models, or a drawer configuration that takes over
                // the open-drawer function.
                optionMenu.findItem(R.id.action_apri_cassetto)
                        .setVisible(cassiere.getAperturaCassetto() && (
                                (modelloEcr.isConfigured() && modelloEcr.getModello().getId() != ModelloEcr.TERMICA80.getId() && modelloEcr.getModello().getId() != ModelloEcr.TERMICA57.getId()) ||
                                        (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration().isAbbinaFunzioneApriCassetto())));

                optionMenu.findItem(R.id.action_fidelity).setVisible(true);

                // The fidelity item is shown first and then hidden unless the module is active,
                // the cashier may manage cards, and the current price list has card profiles.
                if (!cassiere.getGestioneFidelity() || !ao.isModuloFidelity() || dbHandler.getFidelityCardProfili(getIdListino()).isEmpty())
                    optionMenu.findItem(R.id.action_fidelity).setVisible(false);

                optionMenu.findItem(R.id.action_funzioni_fiscale).setVisible(false);
                if (modelloEcr.isConfigured()) {
                    if (modelloEcr.isTermic()) {
                        if(getContryID()==0)
                        {
                            optionMenu.findItem(R.id.action_funzioni_fiscale)
                                    .setVisible(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null);
                        }
                        else
                        {
                            Country country = dbHandler.getCountryBy(new FiltroCountry(getContryID(),""));
                            optionMenu.findItem(R.id.action_funzioni_fiscale)
                                    .setVisible(country.getDescription().equalsIgnoreCase("malta"));
                        }
                    } else {
                        optionMenu.findItem(R.id.action_funzioni_fiscale).setVisible(true);
                    }
                }

                /*
                  imposta la visibilità dell'action Azioni
                 */
                optionMenu.findItem(R.id.action_funzioni).setVisible(!funzioniQuickAction.actionItemsEmpty());
            }

            updateCallIncoming();

            // On a trial activation none of the navigation items below are touched, so they keep
            // the hidden state set by loadNavigationView.
            if (!ao.isTrial()) {
                /**
                 * Se è abilitato il modulo kiosk e la configurazione prevede l'abilitazione
                 * del controllo remoto dei device il menu viene reso visibile altrimenti nascosto
                 */
                navigationView.getMenu().findItem(R.id.menu_kiosk).setVisible(ao.isModuloKiosk() && (cassiere.isKioskRemoteCommands() || cassiere.isKioskProductsAvailability() || cassiere.isKioskOfflineMode()));
                /**
                 * Se è abilitato il modulo mobimenu e la configurazione prevede l'abilitazione
                 * del controllo menu il menu viene reso visibile altrimenti nascosto
                 */
                navigationView.getMenu().findItem(R.id.menu_ristomenu).setVisible(ao.isModuloMobiMenu() && cassiere.isRistomenuGestione() && ao.isModuloRistorazione());

                navigationView.getMenu().findItem(R.id.nav_ristomenuproducts_availability).setVisible(ao.isModuloMobiMenu() && cassiere.isRistomenuProductsAvailability() && ao.isModuloRistorazione());

                navigationView.getMenu().findItem(R.id.nav_elenco_kiosk).setVisible(ao.isModuloKiosk() && (cassiere.isKioskOfflineMode() || cassiere.isKioskRemoteCommands()));

                navigationView.getMenu().findItem(R.id.nav_kioproducts_availability).setVisible(ao.isModuloKiosk() && cassiere.isKioskProductsAvailability());

                navigationView.getMenu().findItem(R.id.nav_ordini_estore).setVisible(cassiere.getGestioneOrdiniEstore() && pv.getEstore());
                navigationView.getMenu().findItem(R.id.nav_ordini_ristomenu).setVisible(cassiere.isRistomenuGestione() && ao.isModuloMobiMenu());
                navigationView.getMenu().findItem(R.id.nav_gestione_estore_channels).setVisible((cassiere.isDeliverectProductsAvailability() || cassiere.isDeliverectShopAvailability()) && pv.getEstore() && pv.isDeliverect());
                navigationView.getMenu().findItem(R.id.nav_gestione_estore).setVisible(cassiere.isEstoreProductsAvailability() && pv.getEstore());

                navigationView.getMenu().findItem(R.id.nav_gestione_scarto).setVisible(cassiere.getGestioneScarto() && cassiere.getConsultaScarto());

                navigationView.getMenu().findItem(R.id.nav_rapporto_finanziario).setVisible(cassiere.getConsultaRapportoFinanziario());

                /**
                 * Se stiamo stampando le proforme possiamo rinominare il nome dell'elenco
                 * fatture
                 */
                if (pc.getFatturaProforma()) {
                    navigationView.getMenu().findItem(R.id.nav_fatture).setTitle(R.string.listProforme);
                    navigationView.getMenu().findItem(R.id.nav_fatture_riepilogative).setTitle(R.string.m4Proforma);
                }

                /**
                 * Se il cassiere non può stampare l'elenco delle fatture nascondo entrambi i menu
                 */
                if (!cassiere.getStampaFattura()) {
                    navigationView.getMenu().findItem(R.id.nav_fatture).setVisible(false);
                    navigationView.getMenu().findItem(R.id.nav_fatture_riepilogative).setVisible(false);
                }

                // Emptying tables needs the cashier's right and is never offered when the point of
                // sale's country is Malta.
                boolean isCassiereSvuotaTabelle = cassiere.getSvuotaTabelle() && (getContryID()==0 || !dbHandler.getCountryBy(new FiltroCountry(getContryID(),"")).getDescription().equalsIgnoreCase("malta"));
                navigationView.getMenu().findItem(R.id.nav_erease_table).setVisible(isCassiereSvuotaTabelle);

                /*
                  Riattivo il menu Presa Comanda
                 */
                navigationView.getMenu().findItem(R.id.menu_presa_comanda).setVisible(cassiere.isPresaComandaProductsAvailability() && pc.getServerAndroid() && ao.isModuloRistorazione());

                /*
                  Riattivo il menu delle impostazioni delle stampanti
                 */
                navigationView.getMenu().findItem(R.id.menu_stampanti_comande).setVisible(cassiere.isManageStampantiComande() && ao.isModuloRistorazione());

                /**
                 * Il menu controllo esistenza è visibile se diverso da -1
                 */
                navigationView.getMenu().findItem(R.id.nav_controllo_esistenza).setVisible(cassiere.getConsultaEsistenza() != -1);

                /**
                 * Il menu gestione magazzino è visibile se il cassiere può creare o consultare il magazzino
                 */
                navigationView.getMenu().findItem(R.id.nav_gestione_magazzino).setVisible(cassiere.isCreaMagazzino() || cassiere.isConsultaMagazzino());

                /**
                 * Il menu magazzino è visibile se almeno una delle sue voci è abilitata
                 */
                navigationView.getMenu().findItem(R.id.menu_magazzino)
                        .setVisible(cassiere.getConsultaEsistenza() != -1 ||
                                cassiere.isCreaMagazzino() || cassiere.isConsultaMagazzino() ||
                                cassiere.getGestioneScarto() || cassiere.getConsultaScarto());

                navigationView.getMenu().findItem(R.id.menu_estore).setVisible((cassiere.getGestioneOrdiniEstore() && pv.getEstore()) || ((cassiere.isDeliverectProductsAvailability() || cassiere.isDeliverectShopAvailability()) && pv.getEstore() && pv.isDeliverect()));
                navigationView.getMenu().findItem(R.id.nav_gestione_estore).setVisible(cassiere.isEstoreProductsAvailability() && pv.getEstore());
                navigationView.getMenu().findItem(R.id.nav_settings).setVisible(cassiere.getVerificaConfigurazione());
            }
        }
    }

    protected void TrasferisciOrdineInVendita(OrdineEstore ordine) {
        // Same flow as insertOrderKyosk for online-store orders. Point-collecting profiles are
        // completed only in the score worker's callback, with the order's earned points; other
        // profiles are completed at once with the profile description.
        String fidelity = getString(R.string.discountFidelity);
        Fidelity currentFidelity = dbHandler.getFidelityFromFidelityId(ordine.getIdFdelity(), false);
        if (currentFidelity != null) {
            ProfiloFidelity scaleProfile = dbHandler.getFidelityProfileById(currentFidelity.getIdProfilo(), getIdListino());
            if (scaleProfile != null) {
                if (scaleProfile.isRaccoltaPunti()) {
                    new CheckFidelityScoresWorker(this, currentFidelity, ao, (result, result_message) -> {
                        if (result == 0) {
                            MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE ESTORE : " + ordine.getDisplayId() + " -  fidelity : " +  currentFidelity.getId() + " - " + currentFidelity.getNumCard() + " PUNTI PRESI " + currentFidelity.getPuntiPresi() + " PUNTI USATI " + currentFidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + currentFidelity.getPuntiDisponibli());
                            currentFidelitySaleObject = new FidelitySaleObject(currentFidelity, scaleProfile);
                            currentFidelitySaleObject.setPuntiGuadagnati(ordine.getPuntiVirtualiPresi());
                            completeTrasferisciOrdineEstore(ordine,currentFidelitySaleObject.getProfiloFidelity().getDescrizione());
                        } else {
                            MessageController.generateMessage(this, DialogType.ERROR, result_message, view -> {
                                barcodeRequestFocus();
                            });
                            MainLogger.getInstance(this).writeLog(cassiere, "ERRORE RECUPERO FIDELITY CARD DA ORDINE ESTORE :" + ordine.getDisplayId() + " -  fidelity : " + currentFidelity.getId() + " - " + currentFidelity.getNumCard() + " PUNTI PRESI " + currentFidelity.getPuntiPresi() + " PUNTI USATI " + currentFidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + currentFidelity.getPuntiDisponibli());
                        }
                    },scaleProfile ).execute();
                    // il trasferimento viene completato dal callback del worker
                    return;
                } else {
                    currentFidelitySaleObject = new FidelitySaleObject(currentFidelity, scaleProfile);
                    fidelity = currentFidelitySaleObject.getProfiloFidelity().getDescrizione();
                    MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE ESTORE : " + ordine.getDisplayId() + " -  fidelity : " +  currentFidelity.getId() + " - " + currentFidelity.getNumCard() + " PUNTI PRESI " + currentFidelity.getPuntiPresi() + " PUNTI USATI " + currentFidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + currentFidelity.getPuntiDisponibli());
                    currentFidelitySaleObject.setPuntiGuadagnati(ordine.getPuntiVirtualiPresi());
                }
            }
        }

        completeTrasferisciOrdineEstore(ordine,fidelity);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RefreshUIEvent event) {
        try {
            // The drawer configuration is kept only for the three drawer models listed. Events 6,
            // 7 and 8 do nothing for other models.
            AbstractDrawerConfiguration configurationCassetto = null;
            if (pc != null && pc.getDrawerConfiguration() != null) {
                switch (pc.getDrawerConfiguration().getModelloCassetto()) {
                    case GLORY_CI5:
                    case GLORY_CI10:
                    case CIMA:
                        configurationCassetto = pc.getDrawerConfiguration();
                        break;
                }
            }


            JSONObject x = new JSONObject(event.getMessage());
            MainLogger.getInstance(this).writeLog(this.cassiere,"EVENT ->"+x);
            //l'attributo "Action" del json indica il tipo di evento ricevuto
            switch (x.getInt("Action")){
                case 3:
                    if(cassiere.getGestioneOrdiniEstore()){
                        JSONObject data = x.getJSONObject("Data");
                        // "Tipo" is used as an index into the enum's values; an index out of range
                        // throws and is only logged.
                        final TipoOrdineCloud type = TipoOrdineCloud.values()[data.getInt("Tipo")];
                        MenuItem menuItem = optionMenu.findItem(R.id.item_delivery_notification);
                        menuItem.setVisible(true);
                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        LinearLayout l1= (LinearLayout) optionMenu.findItem(R.id.item_delivery_notification).getActionView();
                        ImageView textView =l1.findViewById(R.id.takeAway);
                        //Imposto l'icona corretta
                        if(type==TipoOrdineCloud.MENU_DIGITALE){
                            textView.setImageResource(R.drawable.ic_read);
                        }else{
                            textView.setImageResource(R.drawable.take_away);
                        }
                        textView.setOnClickListener(view -> {
                            if(type==TipoOrdineCloud.MENU_DIGITALE){
                                MainLogger.getInstance(this).writeLog(this.cassiere,"Consultazione Self-Orders al banco");
                                OrdiniDialog dialog = new OrdiniDialog(this,this.cassiere, cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale(), this.pc);
                                dialog.setOnDismissListener(di -> {
                                    optionMenu.findItem(R.id.item_delivery_notification).setVisible(false);
                                    if (dialog.isEmettiScontrinoFiscale()) {
                                        if (dialog.getSelectedOrdineMenuDigitale() != null) {
                                            TrasferisciOrdineInVendita(dialog.getSelectedOrdineMenuDigitale());
                                        }
                                    }
                                    barcodeRequestFocus();
                                });
                                dialog.show();
                                return;
                            }
                            MainLogger.getInstance(this).writeLog(this.cassiere,"Consultazione Ordini Delivery");
                            IDialogOrdini dialog;
                            if((Integer) Utils.LoadPreferences("dialog_ordini",this,"int",0)==0){
                                dialog = it.brasabex.mobipos.dialogs.estore.OrdiniDialog.display(getSupportFragmentManager(),this.cassiere,type,null, cloudOrdini != null && cloudOrdini.hasOrdineDelivery());
                            }else{
                                dialog = OrdiniCalendarDialog.display(getSupportFragmentManager(),this.cassiere,null, cloudOrdini != null && cloudOrdini.hasOrdineDelivery());
                            }
                            dialog.setDismissListner(di -> {
                                optionMenu.findItem(R.id.item_delivery_notification).setVisible(false);
                                IDialogOrdini d = dialog.getIDialog();
                                if (d.isEmettiScontrinoFiscale()) {

                                    if (d.getSelectedOrdineEstore() != null) {
                                        TrasferisciOrdineInVendita(d.getSelectedOrdineEstore());
                                    } else if (d.getSelectedOrdineDeliverect() != null) {
                                        TrasferisciOrdineInVendita(d.getSelectedOrdineDeliverect());
                                    }
                                }
                                barcodeRequestFocus();
                            });
                        });
                        textView.startAnimation(shake);
                    }
                    return;
                case 4:
                    // The bell appears only when this cashier has messages. The list is read again
                    // on click, so messages handled in the meantime are not shown a second time.
                    LinkedList<Comunicazione> comunicazioni = dbHandler.getComunicazioniByIdCassiere(this.cassiere.getId());
                    if(comunicazioni!=null && !comunicazioni.isEmpty()){
                        MenuItem menuItem = optionMenu.findItem(R.id.item_notification);
                        menuItem.setVisible(true);
                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        LinearLayout l1= (LinearLayout) optionMenu.findItem(R.id.item_notification).getActionView();
                        ImageView textView =l1.findViewById(R.id.bell);
                        textView.setOnClickListener(view -> {
                            LinkedList<Comunicazione> comunicazioneLinkedList = dbHandler.getComunicazioniByIdCassiere(cassiere.getId());
                            if(comunicazioneLinkedList!=null && !comunicazioneLinkedList.isEmpty()){
                                ComunicazioniDialog c = new ComunicazioniDialog(this,comunicazioneLinkedList, this.cassiere, true);
                                c.setOnDismissListener(di -> optionMenu.findItem(R.id.item_notification).setVisible(false));
                                c.show();
                            }
                        });
                        textView.startAnimation(shake);
                    }
                    return;
                case 6:
                    // A newer heartbeat popup replaces any one still showing. When the stored
                    // verify flag (written by event 21) is set, the popup's message asks for a
                    // check, and a click opens DrawerFeaturesDialog.
                    if(configurationCassetto!=null){
                        if(customPopupHeartBeat!=null && customPopupHeartBeat.isShowing()){
                            customPopupHeartBeat.dismiss();
                        }

                        View.OnClickListener listener = null;

                        if((boolean) Utils.LoadPreferences("check_glory_verify",this,"boolean",false)){
                            listener= v -> {
                                DrawerFeaturesDialog dialog=new DrawerFeaturesDialog(this,cassiere);
                                dialog.show();
                            };
                        }

                        String msgError=(boolean) Utils.LoadPreferences("check_glory_verify",this,"boolean",false)?getString(R.string.requestCheckRulliMsg):getString(R.string.noConnectionFound);
                        customPopupHeartBeat = new CustomPopupWindow(this, getString(R.string.controlloDrawer,configurationCassetto.getModelloCassetto().getDescrizione()),msgError, 3*60000, DialogType.ERROR);

                        customPopupHeartBeat.setonClickListenerLayout(listener);

                        customPopupHeartBeat.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.START, 5,50);
                    }
                    barcodeRequestFocus();
                    return;
                case 7: //EVENT_DENOMINATION_CASH_COUNT_UPDATE
                    JSONObject j = x.getJSONObject("Data");
                    final int deviceReadName = j.getInt("DeviceId");
                    if(configurationCassetto!=null) {
                        if (progressDialogCassetto != null && progressDialogCassetto.isShowing() && !progressDialogCassetto.isFindError()) {
                            // Amounts arrive in cents. Three pieces of 200 and one of 50 give 3 ×
                            // 2.00 + 1 × 0.50 = 6.50, rounded to 2 decimals (mode 4 is
                            // BigDecimal.ROUND_HALF_UP).
                            ArrayList<Denomination> denominationlist = CassettoController.jSonArrayToDenomination(j.getJSONArray("Denomination"));
                            double inserited = 0;
                            for (Denomination d : denominationlist)
                                inserited += ((double) d.getPiece() * (d.getValue() / 100d));

                            inserited = Precision.round(inserited, 2, 4);

                            // Device 1 updates the banknote total, and any other device updates
                            // the coin total.
                            if (deviceReadName == 1)
                                progressDialogCassetto.updateTotaleBanconote(inserited);
                            else
                                progressDialogCassetto.updateTotaleMonete(inserited);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 8: //EVENT_CASH_COUNT_COMPLETE
                    // Acts only during a sale whose receipt print position was confirmed (event
                    // 9). The flag is cleared at once, so a repeated completion event is ignored.
                    if(operationChangeActive && gloryCheckStampato) { //Controllo che sia in stato di vendita e che sia stata stampata la colonnina sullo scontrino fiscale
                        gloryCheckStampato=false;
                        if(configurationCassetto!=null) {
                            if (progressDialogCassetto != null && progressDialogCassetto.isShowing() && !progressDialogCassetto.isFindError()) {

                                double resto=0;
                                // The sale amount is what was due minus what was already inserted
                                // before, and the change is everything inserted minus that. Due
                                // 12.30 with 0 already inserted gives 12.30; inserting 20.00 gives
                                // change of 7.70.
                                totalVendita=Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(),2,4);
                                //ho inserito l'importo totale e devo emettere lo scontrino
                                resto=Utils.substract(progressDialogCassetto.getTotalAmountInserted(),totalVendita);

                                lastVenbanNumber = dbHandler.getLastVenbanNumber() - 1;

                                // A drawer opened for a direct cash sale prints the cash receipt
                                // and shows a change popup when change is due and no payments
                                // dialog exists. A drawer opened for validation or preconto
                                // (gloryCheckCassetto) prints the preconto instead.
                                if (!progressDialogCassetto.isOpentedFromSubTotale()) { //non è stato aperto da subtotale
                                    if (!gloryCheckCassetto) {
                                        stampaScontrinoContanti(Precision.round(progressDialogCassetto.getTotalAmountInserted(), 2, 4));
                                        progressDialogCassetto.dismiss();
                                        if(paymentsDialog==null && resto>0){

                                            if(customPopupWaitingResto==null || !customPopupWaitingResto.isShowing()) {
                                                customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRest, 10000);
                                                customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                            }
                                        }
                                    } else {
                                        if(progressDialogCassetto!=null) {
                                            if (progressDialogCassetto.isPreconto() && progressDialogCassetto.getItemPrecontoStampa() != null) {
                                                launchStampaPreconto(progressDialogCassetto.getItemPrecontoStampa());
                                            }
                                            if(progressDialogCassetto.isShowing())
                                                progressDialogCassetto.dismiss();
                                        }
                                    }

                                } else {
                                    //Controllare se l'operazione era un preconto o una stampa fattura
                                    if (progressDialogCassetto.getItemInvoicePrintable() != null) {
                                        // A drawer opened from the subtotal hands the result to
                                        // paymentsDialog: an invoice is printed, a preconto is
                                        // completed, or the cash amount is marked paid and the
                                        // mixed payment is checked.
                                        paymentsDialog.SendInvoiceToPrinter(pc, progressDialogCassetto.getItemInvoicePrintable());
                                    } else {
                                        if (progressDialogCassetto.isPreconto()) {
                                            paymentsDialog.completeOperationPreconto();
                                        } else {
                                            double payment = Precision.round(progressDialogCassetto.getTotalAmountInserted(), 2, 4);
                                            paymentsDialog.setContantiPaid(true, payment);
                                            paymentsDialog.checkPricePagamentiMisti(paymentsDialog.paymentItem);
                                        }
                                    }
                                    progressDialogCassetto.dismiss();
                                }
                            }
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 9: //EVENT_FISCAL_RECEIPT_PRINT_POSITION_OK
                    if(progressDialogCassetto==null || !progressDialogCassetto.isFindError()) {
                        // The receipt print position is confirmed, so the sale becomes active and
                        // the progress dialog's operation key is enabled. This is skipped while
                        // the dialog shows an error.
                        operationChangeActive = true;
                        gloryCheckStampato = true;
                        if (paymentsDialog != null && paymentsDialog.isShowing()) {
                            paymentsDialog.updateTotalAmountDepositGlory();
                        }
                        if(progressDialogCassetto!=null && progressDialogCassetto.isShowing()) {
                            progressDialogCassetto.setBtOperation1Enable(true);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 10: //EVENT_CASH_PAYMENT_RECEIVED
                    operationChangeActive=false;
                    // Payment received ends the active phase and fixes the sale amount that event
                    // 11 uses for its inventory check.
                    totalVendita=Precision.round(progressDialogCassetto.getImportToPaid()-progressDialogCassetto.getImportInserted(),2,4);

                    barcodeRequestFocus();
                    return;
                case 11:
                    j=x.getJSONObject("Data");
                    if(j!=null){
                        // "ControlPane" carries the post-sale inventory; any other segment records
                        // the pre-sale inventory. TotalInventory is in cents, so 51230 becomes
                        // 512.30.
                        if(j.getString("SegNo").equalsIgnoreCase("ControlPane")){
                            double inventario=Precision.round(j.getDouble("TotalInventory")/100,2,4);

                            MainLogger.getInstance(this).writeLog(this.cassiere,"CHECK INVENTARIO - TOTALE PRIMA DELLA VENDITA "+inventarioPrimaDellaVendita+" TOTALE DOPO LA VENDITA "+inventario);
                            String msgError="";
                            // The check runs only with a recorded pre-sale total, a positive
                            // post-sale total and a non-zero sale amount. The state is reset
                            // afterwards in every case.
                            if(inventarioPrimaDellaVendita!=-1 && inventario>0 && totalVendita!=0){
                                //Controllo l'inventario
                                modelloEcr = pc.getModelloEcr();
                                double diff=0;

                                if(operationChangeActive) {
                                    // During a sale, before + sale amount must equal after. For
                                    // 500.00 + 12.30 against 512.00, the difference is 0.30.
                                    double sumTotalVendita = inventarioPrimaDellaVendita + totalVendita;
                                    if (sumTotalVendita != inventario) {
                                        //Devo emettere un errore e sbloccare la vendita
                                        diff=Precision.round(inventarioPrimaDellaVendita+ totalVendita - inventario,2,4);
                                        if (Precision.round(diff,2,4)==0) {
                                            diff = 0;
                                        }

                                        //dissbloccare l'operazione di pagamento
                                        inventarioPrimaDellaVendita = -1;
                                        //Eliminare pop-up
                                        if(customPopupWaitingResto!=null && customPopupWaitingResto.isShowing()) {
                                            customPopupWaitingResto.dismiss();
                                        }
                                    }
                                }else{
                                    // Outside a sale, any rounded difference between before and
                                    // after counts.
                                    if(inventarioPrimaDellaVendita!=inventario && Precision.round(inventarioPrimaDellaVendita-inventario,2,4)!=0) {
                                        diff = Precision.round(inventarioPrimaDellaVendita - inventario, 2, 4);
                                    }
                                }

                                if(diff!=0) {
                                    //EMETTO
                                    if (modelloEcr != null) { //Stampo solo se la cassa ha un modello ECR
                                        // A non-zero difference is printed as a change report,
                                        // under the dialog's transaction number or
                                        // lastVenbanNumber + 1. The products are then unlocked,
                                        // and " ERROR" is passed to the fiscal controller's
                                        // withdrawal check.
                                        int numTransaction = progressDialogCassetto != null ? progressDialogCassetto.getNumtransaction() : lastVenbanNumber + 1;
                                        new StampaInfoDrawerWorker(this, diff, numTransaction, TypeOperationStampaDrawer.RESTO).execute();
                                    }
                                    msgError=" ERROR";
                                    unLockProduct();
                                }

                                if(fiscalController!=null)
                                    fiscalController.completePrelievoCheck(msgError);
                            }

                            inventarioPrimaDellaVendita = -1;
                            operationChangeActive = false;
                            totalVendita = 0;
                        }else{
                            inventarioPrimaDellaVendita = Precision.round(j.getDouble("TotalInventory")/100,2,4);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 12: //EVENT_CASH_CANCELED_BY_ERROR
                    j = x.getJSONObject("Data");
                    if(j!=null) {
                        long errorcode = j.getLong("ErrorCode");
                        String urlIntervento = j.getString("RecoveryUrl");

                        // When the last popup was anchored to a dialog that is no longer showing,
                        // the error popup is dismissed so it is rebuilt on the window below.
                        if(anchorCustomPop != getWindow().getDecorView().getRootView() && (saveDialog==null || !saveDialog.isShowing())){
                            if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing())
                                customPopupErrorDrawer.dismiss();
                        }

                        if(customPopupErrorDrawer==null || !customPopupErrorDrawer.isShowing()) {
                            View.OnClickListener l = v -> CassettoController.launchResetDrawer(this,cassiere);

                            // The 100 ms sleep runs on the main thread before the progress dialog
                            // is retitled.
                            Thread.sleep(100);
                            if(progressDialogCassetto!=null && progressDialogCassetto.isShowing())
                                progressDialogCassetto.setTitle("Errore cassetto...");

                            View rootView = null;
                            int xoff=5;
                            if(saveDialog!=null && saveDialog.isShowing()){
                                rootView = saveDialog.getRootView();
                                xoff = 0;
                            }
                            if(rootView != null){
                                anchorCustomPop = rootView;
                            }else {
                                anchorCustomPop = getWindow().getDecorView().getRootView();
                            }

                            String strMessageError = "";

                            // The message starts with "Error code : N" only for positive codes.
                            // The text always contains a line break, which event 15 relies on when
                            // it cuts the first line.
                            if(errorcode>0){
                                strMessageError = "Error code : "+errorcode+"\n";
                            }
                            strMessageError += "Eseguire l'operazione consigliata dall'immagine.\n" +
                                    "Cliccare per resettare";
                            customPopupErrorDrawer = new CustomPopupWindow(this, "Errore", strMessageError, 0, l, urlIntervento,DialogType.ERROR);

                            // Cancelling is offered only when money is already inside. It prints a
                            // hardware-error report for the inserted amount and closes the
                            // progress dialog.
                            if(progressDialogCassetto!=null && progressDialogCassetto.isShowing() && progressDialogCassetto.getTotalAmountInserted()>0){
                                customPopupErrorDrawer.setAnnullaOperazione(v -> {
                                    MainLogger.getInstance(this).writeLog(cassiere,"ANNULLATA OPERAZIONE - CON ERROR CODE : "+errorcode);
                                    new StampaInfoDrawerWorker(this, progressDialogCassetto.getTotalAmountInserted(), 0, TypeOperationStampaDrawer.ERRHARDWARE).execute();
                                    if(progressDialogCassetto!=null && progressDialogCassetto.isShowing())
                                        progressDialogCassetto.dismiss();
                                });
                            }

                            customPopupErrorDrawer.showAtLocation(anchorCustomPop, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xoff, 50);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 13: //Evento Popup attesa Banconote

                    j=x.getJSONObject("Data");
                    if(j!=null){
                        // Device 1 at position 2 is the only source handled here. The banknote
                        // popup replaces the coin "remove change" popup, or is shown when none is
                        // up, but only during an active sale.
                        if(j.getInt("DeviceId")==1 && j.getInt("DevicePositionId")==2){
                            if(operationChangeActive){
                                if(customPopupWaitingResto!=null && customPopupWaitingResto.isShowing()) {
                                    if (customPopupWaitingResto!=null && customPopupWaitingResto.isShowing() && customPopupWaitingResto.getStrMessage().equalsIgnoreCase(getString(R.string.removeRest))) {
                                        customPopupWaitingResto.setOnDismissListener(this::barcodeRequestFocus);
                                        customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRestBanknote, 10000);
                                        customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                    }
                                }else{
                                    customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRestBanknote, 10000);
                                    customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                }
                            }
                        }
                    }
                    barcodeRequestFocus();

                    return;
                case 14: //Evento Popup attesa Banconote
                    j=x.getJSONObject("Data");
                    if(j!=null){
                        if(j.getInt("DeviceId")==1 && j.getInt("DevicePositionId")==2){
                            // The same device and position close the coin popup only while it
                            // still shows the "remove change" text.
                            if(customPopupWaitingResto!=null && customPopupWaitingResto.isShowing() && customPopupWaitingResto.getStrMessage().equalsIgnoreCase(getString(R.string.removeRest))){
                                customPopupWaitingResto.dismiss();
                            }
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 15: //EVENT_WINDOW_CLOSING_CASSETTO
                    if(progressDialogCassetto!=null && progressDialogCassetto.isShowing()){
                        progressDialogCassetto.setTitle(R.string.loadingResettingDrawer);
                    }
                    if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing()){
                        customPopupErrorDrawer.setonClickListenerLayout(null);
                        String msg = customPopupErrorDrawer.getStrMessage();
                        // Keeps the first line of the error text and replaces the rest with the
                        // reset message. "Error code : 7\n…" becomes "Error code : 7\n<reset
                        // text>". The click action is removed at the same time.
                        int lineEnd = msg.indexOf("\n");
                        msg = msg.substring(0,lineEnd)+"\n"+getString(R.string.resetDrawer);
                        customPopupErrorDrawer.updateStrMessage(msg);
                    }
                    barcodeRequestFocus();
                    return;
                case 16: //EVENT_CASSO_PAYMENT_MODE
                case 17: //EVENT_CASSO_REFUND_MODE:
                    // Entering payment or refund mode means the drawer is working again, so any
                    // error popup is closed.
                    if(progressDialogCassetto!=null && progressDialogCassetto.isShowing()){
                        progressDialogCassetto.setTitle(R.string.insertPaymentDrawer);
                    }
                    if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing()){
                        customPopupErrorDrawer.dismiss();
                    }
                    barcodeRequestFocus();
                    return;
                case 18: //EVENT_DEVICE_RM_CASSETTE_EXCHANGE_FOR_CASH_TRANSPORT
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        // Only devices 1 and 2 at positions 21 or 73 start an exchange. Device 1
                        // maps to banknotes and device 2 to coins, and the inventory dialog that
                        // is open is used before a new one is created.
                        if ((j.getInt("DeviceId")==1 || j.getInt("DeviceId")==2)  &&  (j.getInt("DevicePositionId") == 21  || j.getInt("DevicePositionId") == 73)){
                            ValigiaType type;
                            if(j.getInt("DeviceId")==1 ){
                                type = ValigiaType.BANCONOTE;
                            }else{
                                type = ValigiaType.MONETE;
                            }

                            if(dialogDrawer!=null && dialogDrawer.isShowing()){
                                dialogDrawer.removedValigia(type);
                            }else if(saveDialog!=null && saveDialog instanceof DrawerInventoryDialog && saveDialog.isShowing()) {
                                ((DrawerInventoryDialog) saveDialog).removedValigia(type);
                            }else {
                                dialogDrawer = DrawerInventoryDialog.instance(cassiere,type);
                                dialogDrawer.show(getSupportFragmentManager());
                            }
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 19: //EVENT_DEVICE_RM_CASSETTE_EXCHANGE_AMOUNT_PRINT
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        // The cassette amount arrives in cents, so 12345 becomes 123.45.
                        double importoValigia = Precision.round(j.getLong("Amount")/100d,2,4);
                        if(dialogDrawer!=null && dialogDrawer.isShowing()){
                            dialogDrawer.printValigia(importoValigia);
                        }else if(saveDialog!=null && saveDialog instanceof DrawerInventoryDialog && saveDialog.isShowing()) {
                            ((DrawerInventoryDialog) saveDialog).printValigia(importoValigia);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 20: //EVENT_DEVICE_RM_CASSETTE_EXCHANGE_AMOUNT_PRINT_COMPLETION
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        // An Amount of 0 is passed on as success when the exchange popup is
                        // closed.
                        long ok = j.getLong("Amount");
                        if(dialogDrawer!=null && dialogDrawer.isShowing()){
                            dialogDrawer.updateClosePopUpValigia(ok==0);
                        }else if(saveDialog!=null && saveDialog instanceof DrawerInventoryDialog && saveDialog.isShowing()) {
                            ((DrawerInventoryDialog) saveDialog).updateClosePopUpValigia(ok==0);
                        }else if(saveDialog!=null && saveDialog instanceof ProgressCustomDialogCassetto && saveDialog.isShowing()) {
                            saveDialog.dismiss();
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 21: //EVENT_VERIFY_SERVICES_GLORY
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        if(customPopupWindowVerification ==null || !customPopupWindowVerification.isShowing()){
                            String msg = getString(R.string.requestCheckRulli);

                            StringBuilder text=new StringBuilder(msg);
                            // The verify flag is stored as "the list is not empty" whenever a
                            // denomination array is present. The values are written five to a
                            // line: a newline before the 1st, 6th and 11th values and " - "
                            // between the others.
                            if(j.optJSONArray("Denomination")!=null) {
                                ArrayList<Denomination> denominationlist = CassettoController.jSonArrayToDenomination(j.getJSONArray("Denomination"));
                                Utils.SavePreference("check_glory_verify",!denominationlist.isEmpty(),this);
                                if(!denominationlist.isEmpty()) {
                                    text = new StringBuilder((getString(R.string.requestCheckRulliCoin) + " : \n"));
                                    int i = 0;
                                    for (Denomination d : denominationlist) {
                                        text.append((i % 5 != 0) ? " - " : "\n").append(Utils.decimalFormat(d.getValue() / 100d));
                                        i++;
                                    }
                                }
                            }

                            View.OnClickListener listener= v -> {
                                DrawerFeaturesDialog dialog=new DrawerFeaturesDialog(this,cassiere);
                                dialog.show();
                            };
                            customPopupWindowVerification = new CustomPopupWindow(this, getResources().getString(R.string.warning),text.toString(), 0, listener, DialogType.WARNING);

                            customPopupWindowVerification.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.START, 5,50);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 22: //CLOSE AND RESET CASSETTO CONFIGURATION.
                    j=x.getJSONObject("Data");
                    if(j!=null) {
                        String type = j.getString("type");
                        // Uses the same anchor rule as event 12. The popup names the module type
                        // received in "type".
                        if(anchorCustomPop != getWindow().getDecorView().getRootView() && (saveDialog==null || !saveDialog.isShowing())){
                            if(customPopupErrorDrawer!=null && customPopupErrorDrawer.isShowing())
                                customPopupErrorDrawer.dismiss();
                        }

                        if(customPopupErrorDrawer==null || !customPopupErrorDrawer.isShowing()) {
                            customPopupErrorDrawer = new CustomPopupWindow(this, getResources().getString(R.string.warning), getString(R.string.pleaseCloseModule,type), 10000, DialogType.WARNING);
                            customPopupErrorDrawer.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        }
                    }
                    barcodeRequestFocus();
                    return;
                case 25:
                    // Kiosk assistance requests are shown only with the kiosk module. Clicking the
                    // popup writes a log line recording that the operator read the request.
                    if(ao.isModuloKiosk()){
                        j=x.getJSONObject("Data");
                        MainLogger.getInstance(this).writeLog(this.cassiere,"Ricevuta richiesta di intervento dalla postazione kiosk "+j.getString("PostazioneKiosk")+"per il seguente problema "+j.getString("ErrorMessage"));
                        Spanned span= Html.fromHtml("La postazione Kiosk "+j.getString("PostazioneKiosk")+" richiede l'intervento di un operatore per il seguente problema:\n<span>" +
                                "<b><font color='#8B0000'>"+ j.getString("ErrorMessage")+"</font></b>" +
                                "</span>");
                        String text=" Ha letto la richiesta di intervento dalla postazione kiosk "+j.getString("PostazioneKiosk")+"per il seguente problema "+j.getString("ErrorMessage");
                        View.OnClickListener l = v -> MainLogger.getInstance(this).writeLog(cassiere,text);

                        CustomPopupWindow customPop=new CustomPopupWindow(this, getString(R.string.requestKioskOperator, j.getString("PostazioneKiosk")), span, 0, l,DialogType.WARNING);
                        customPop.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.START, 5,50);
                    }
                    return;
                case 26:
                    j=x.getJSONObject("Data");
                    // Calls starting and ending both refresh the call menu item. Only the popup
                    // for the ending number is closed.
                    openCallPopUp(j.getString("Number"));
                    updateCallIncoming();
                    return;
                case 27:
                    j=x.getJSONObject("Data");
                    if(callPopupWindow!=null && callPopupWindow.isShowing() && callPopupWindow.isCurrentNumber(j.getString("Number")))
                        callPopupWindow.dismiss();
                    updateCallIncoming();
                    return;
                case 28:
                    //Risincronizzato - quindi verifico impostazioni.
                    Cassiere c = dbHandler.getCassiereSync(cassiere.getId(),null,false);
                    if(c!=null){
                        cassiere = c;
                    }
                    return;
                case 29:
                    if(customPopupCloseTavolo==null || !customPopupCloseTavolo.isShowing()){
                        customPopupCloseTavolo = new CustomPopupWindow(this, R.string.warning,R.string.closeTavloBySale,0, null, DialogType.WARNING);
                        customPopupCloseTavolo.showAtLocation(getAnchorCustomPop(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 5,50);
                    }
                    return;
                default:
                    return;
            }
        }catch (Exception e){
            MainLogger.getInstance(this).writeLog(this.cassiere,"BANCO ON EVENT "+e.getMessage()+" | "+Arrays.toString(e.getStackTrace()));
        }
    }

    protected Intent createIntent(final Class<?> activity) {
        // Carries the cashier and cassaSpenta under the same keys that onCreate reads, so the next
        // screen starts with the same operator and register state.
        final Intent result = new Intent(this, activity);
        result.putExtra("SRZ_OBJ_CASSIERE", cassiere); // Pass cashier identity forward.
        result.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
        return result;
    }

    @Override
    public double applicaArrotondamento(final double totale, final boolean due, final boolean conferma, final boolean logTicketNumberEnabled) {
        // The total is rounded to 2 decimals first; every comparison below uses that value.
        double result = Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP);
        double dif = 0.0, risultato = 0.0;
        String tipoDif = "SC";
        RigaVenditaAbstract rigaVenditaArrotondamento = null;
        String descrizioneTypeArrotondamento = MobiposController.descrizioneArrotondamentoScontrino(
                this,
                pc.getTipoArrotondamento()
        );
        switch (pc.getTipoArrotondamento()) {
            case 1:
                // Type 1 applies only when due is true. If it stays false, risultato remains 0.0
                // and the method returns 0 further down.
                if (due) {
                    risultato = Precision.arrotondamentoDL70(result);
                    if (risultato < result) {
                        dif = Utils.substract(risultato, result);
                        tipoDif = "SC";
                    } else if (risultato > result) {
                        dif = Math.abs(Utils.substract(result, risultato));
                        tipoDif = "MG";
                    }
                }
                break;
            case 2:
            case 3:
            case 5:
                // Types 2, 3 and 5 record a difference only when the rounding lowers the total.
                // For example, if applyRounding turns 10.03 into 10.00, the SC row carries
                // Utils.substract(10.00, 10.03).
                risultato = Utils.applyRounding(result, pc.getTipoArrotondamento() - 1);
                if (risultato != result && result > risultato) {
                    dif = Utils.substract(risultato, result);
                    tipoDif = "SC";
                }
                break;
            case 4:
            case 6:
                // Types 4 and 6 record a difference only when the rounding raises the total. The
                // absolute value is stored as MG, so a rise from 10.03 to 10.05 gives
                // |substract(10.03, 10.05)|.
                risultato = Utils.applyRounding(result, pc.getTipoArrotondamento() - 1);
                if (risultato != result && result < risultato) {
                    dif = Math.abs(Utils.substract(result, risultato));
                    tipoDif = "MG";
                }
                break;
        }
        // A rounded result of exactly 0 returns 0 before any row is considered. This covers
        // unknown types, type 1 without due, and totals that round to 0.
        if (risultato == 0.0) {
            return 0.0; // No rounding applied
        } else if (dif != 0.0) {
            // The rounding row uses the difference as its price and total, with quantity 1. The
            // sixth argument is 1 only when logTicketNumberEnabled is true.
            rigaVenditaArrotondamento = newRigaVendita(
                    0L,
                    0,
                    0,
                    1,
                    0L,
                    logTicketNumberEnabled
                            ? 1
                            : 0,
                    tipoDif,
                    descrizioneTypeArrotondamento,
                    descrizioneTypeArrotondamento,
                    "",
                    "",
                    0.0,
                    1.0,
                    dif,
                    dif,
                    dif,
                    1,
                    0L,
                    false,
                    false
            );
        }
        // A failed save shows the wrong-function dialog but still returns dif.
        if (rigaVenditaArrotondamento != null && conferma) {
            long idRVArrotondamento = saveRiga(rigaVenditaArrotondamento);
            if (idRVArrotondamento != -1) {
                // Rounding row saved: log it and show it
                MainLogger.getInstance(this).writeLog(cassiere, "Arrotondamento Automatico di euro " + dif + " Tipo : "
                        + descrizioneTypeArrotondamento + " - Numero scontrino : " + (lastVenbanNumber + 1));
                WriteOnPresentationDisplay(rigaVenditaArrotondamento, pc, 0.0, 0.0);
                updateRighi(rigaVenditaArrotondamento, false);
            } else {
                showDialogWrongFunction(); //Error on db insert
            }
        }
        return dif;
    }

    /**
     * In this class both receipt methods only write a log line.
     */
    protected void stampaScontrinoContanti(double importo) {
        MainLogger.getInstance(this).writeLog(cassiere, "Stampa scontrino contanti");
    }

    protected void stampaScontrinoCarte() {
        MainLogger.getInstance(this).writeLog(cassiere, "Stampa scontrino carte");
    }

    protected void pagamentoContantiCassetto(boolean validate) {
        pagamentoContantiCassetto(validate, null);
    }

    protected void pagamentoContantiCassetto(ItemPrecontoStampa itemPrecontoStampa) {
        pagamentoContantiCassetto(true, itemPrecontoStampa);
    }

    /**
     * Send information to the cash register and control the deposit of cash and return of change
     */
    protected void pagamentoContantiCassetto(final boolean validate, final ItemPrecontoStampa itemPrecontoStampa) {
        // Starts a cash payment through the drawer for the current total. When a progress dialog
        // is already showing it is reused, so a retry keeps its state.
        final double totaleBanco = getTotaleBanco();
        final double totaleBancoBase = totaleBanco;
        final AbstractDrawerConfiguration configuration = pc.getDrawerConfiguration();
        // finestra con il verso di inserire il denaro nel cassetto
        if (progressDialogCassetto == null || !progressDialogCassetto.isShowing()) {
            progressDialogCassetto = new ProgressCustomDialogCassetto(this, totaleBanco, 0.0d, false);
        }

        // The transaction number is the database's last receipt number at the moment the payment
        // starts.
        progressDialogCassetto.setNumtransaction(dbHandler.getLastVenbanNumber());
        progressDialogCassetto.setItemPrecontoStampa(itemPrecontoStampa);
        // Set for validation or preconto payments. Drawer event 8 reads it to print the preconto
        // instead of a cash receipt.
        gloryCheckCassetto = validate || itemPrecontoStampa != null;
        // schermate per il drawer
        new CassettoController(this, cassiere, progressDialogCassetto, totaleBancoBase, totaleBanco,
                new CassettoController.PagamentoListner() {

                    //Chiamato al completamento del pagamento
                    @Override
                    public void CompletePagamento(final double differenza, double resto) {
                        switch (configuration.getModelloCassetto()) {
                            case GLORY_CI5:
                            case GLORY_CI10:
                                // Glory drawers go on only once the print check is set
                                if (!gloryCheckStampato)
                                    return;
                                break;
                            default:
                                break;
                        }

                        gloryCheckStampato = false;
                        // Same calculation as event 8. totalVendita is later compared against the
                        // drawer inventory in event 11.
                        totalVendita = Precision.round(progressDialogCassetto.getImportToPaid() - progressDialogCassetto.getImportInserted(), 2, BigDecimal.ROUND_HALF_UP);

                        // A plain payment prints the cash receipt for the amount the drawer
                        // reports. A validated payment prints only when it belongs to a preconto.
                        if (!validate) {
                            stampaScontrinoContanti(differenza);
                        } else if (progressDialogCassetto.isPreconto() && progressDialogCassetto.getItemPrecontoStampa() != null) {
                            // Print a preconto.
                            launchStampaPreconto(progressDialogCassetto.getItemPrecontoStampa());
                        }
                        //Chiudo il popup
                        if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                            progressDialogCassetto.dismiss();
                        // Change is printed as a drawer report; the dialog is still referenced, so
                        // its transaction number is normally the one used.
                        if (resto > 0) {
                            new StampaInfoDrawerWorker(BancoAbstractActivity.this, resto, progressDialogCassetto != null
                                    ? progressDialogCassetto.getNumtransaction()
                                    : (lastVenbanNumber + 1), TypeOperationStampaDrawer.RESTO
                            ).execute();
                        }
                    }

                    @Override
                    public void ErrorPagamento(String messageError, DialogType tipo, boolean requestChoice) {
                        // A recoverable error offers retry or cancel. Retry calls the one-argument
                        // overload, which passes a null preconto item, and both choices clear the
                        // print-check flag.
                        if (requestChoice) {
                            final ConfirmDialog confirmDialogError = new ConfirmDialog(BancoAbstractActivity.this,
                                    getResources().getString(R.string.warning), messageError);
                            confirmDialogError.setPositiveButton(R.string.retry, v -> {
                                progressDialogCassetto.dismiss();
                                gloryCheckStampato = false;
                                pagamentoContantiCassetto(validate);
                            });
                            confirmDialogError.setNegativeButton(R.string.cancel, v -> {
                                deleteOperation(getString(R.string.operationCancel), DialogType.INFO, null);
                                progressDialogCassetto.dismiss();
                                gloryCheckStampato = false;
                            });
                            confirmDialogError.show();
                        } else {
                            deleteOperation(messageError, tipo, null);
                        }
                    }

                    @Override
                    public void CancelPagamento() {
                        deleteOperation(getString(R.string.operationCancel), DialogType.INFO, null);
                    }

                    @Override
                    public void CassettoNonPronto() {
                        // In this class deleteOperation does not use its message, type or
                        // listener. It only closes the dialog and unlocks the products.
                        deleteOperation(getString(R.string.drawerChecking), DialogType.INFO,
                                (v) -> unLockProduct()
                        );
                    }

                    //per evitare che l'operatore imposti un'altra vendita
                    @Override
                    public void RimuovereMonete() {
                        // The previous operation is closed and a short popup asks for the change
                        // to be taken out before a new sale. The popup sits on the registered
                        // dialog when one is showing.
                        deleteOperation(null, null, null);
                        if (customPopupWaitingResto != null && customPopupWaitingResto.isShowing())
                            customPopupWaitingResto.dismiss();
                        View anchor = getWindow().getDecorView().getRootView();
                        if (saveDialog != null && saveDialog.isShowing())
                            anchor = saveDialog.getRootView();
                        customPopupWaitingResto = new CustomPopupWindow(BancoAbstractActivity.this,
                                R.string.warning, R.string.removeRestBeforeNewTransaction, 2000);
                        customPopupWaitingResto.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                    }

                    @Override
                    public void ShowPopUpMessage(String message, View.OnClickListener retry) {
                        if (customPopupWindowVerification != null && customPopupWindowVerification.isShowing())
                            customPopupWindowVerification.dismiss();
                        customPopupWindowVerification = new CustomPopupWindow(
                                BancoAbstractActivity.this, getString(R.string.warning), message, 0, retry,
                                DialogType.WARNING);
                        customPopupWindowVerification.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5,
                                50);
                    }

                    @Override
                    public void ResetCassetto(boolean reset) {
                        // A reset request closes the operation and shows a popup whose click opens
                        // DrawerFeaturesDialog. Without one, only the progress dialog is closed.
                        if (reset) {
                            final View.OnClickListener confirmReset = view -> new DrawerFeaturesDialog(
                                    BancoAbstractActivity.this,
                                    cassiere
                            ).show();
                            View anchor = getWindow().getDecorView().getRootView();
                            if (saveDialog != null && saveDialog.isShowing())
                                anchor = saveDialog.getRootView();
                            deleteOperation(null, null, null);
                            new CustomPopupWindow(
                                    BancoAbstractActivity.this,
                                    R.string.warning,
                                    R.string.checkDrawerAndReset,
                                    0,
                                    confirmReset,
                                    DialogType.ERROR
                            ).showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        } else {
                            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                                progressDialogCassetto.dismiss();
                        }
                    }
                }, false);
    }

    protected void deleteOperation(String message, DialogType tipo, View.OnClickListener retry) {
        // Closes the drawer dialog if it is open and always unlocks the products; the arguments
        // are not used here.
        if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
            progressDialogCassetto.dismiss();
        unLockProduct();
    }

    protected void completeVenban(Venban venban, double importo, String tipoMovimento, boolean inConto, OpCashierType type) {
        // The change is Utils.substract(importo, venban.getTotale()), the amount received against
        // the receipt total.
        completeVenban(Utils.substract(importo, venban.getTotale()), venban, tipoMovimento, inConto, type);
    }

    @Override
    public void completeVenban(double resto, Venban venban, String tipoMovimento, boolean inConto, OpCashierType type) {
        unsetRefund();
        venban.setCompleted(true);
        venban.setTipoMovimento(tipoMovimento);
        // Only digital-menu or delivery orders are tied to the receipt.
        // UpdateInConsegnaOrdineWorker then moves the order to its delivery state.
        if (cloudOrdini != null && (cloudOrdini.hasOrdineMenuDigitale() || cloudOrdini.hasOrdineDelivery())) {
            venban.setDataMonitorProduzione(cloudOrdini.getDataMonitorProduzione());
            venban.setIdOrdine(cloudOrdini);
            new UpdateInConsegnaOrdineWorker(cloudOrdini, this, dbHandler, cassiere).execute();
        }
        // Negative total: open the drawer for the withdrawal
        if (pc.getDrawerConfiguration() != null && venban.getTotale() < 0.0
                && pc.getDrawerConfiguration().isApertureTotaleNegativo()) {
            updateTotaleVendita(Math.abs(venban.getTotale()));
            // The withdrawal uses the absolute value, so a receipt total of -15.00 withdraws
            // 15.00. Messages from the drawer are shown for 5 seconds.
            CassettoController.launchPrelievoDrawer(this, cassiere, pc, Math.abs(venban.getTotale()), (esito, messaggio) -> {
                if (!messaggio.isEmpty()) {
                    new CustomPopupWindow(this, getResources().getString(R.string.warning), messaggio, 5000,
                            DialogType.WARNING).showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                }
            });
        }
        // Withdrawal links are removed before the empty-receipt check, so a receipt left with no
        // rows after that is deleted.
        dbHandler.removePrelievoFromRow(venban.getId());
        if (dbHandler.checkIfNoRowVenban(venban.getId())) {
            dbHandler.deleteVenbanById(venban, this.getClass().getSimpleName(), cassiere, false);
        } else {
            updateInContoCardPay(venban);
            dbHandler.updateContoStampato(venban.getNConto(), false);
            dbHandler.updateVenbanById(venban);
        }
        closeOperation(venban, resto, inConto, type);
        barcodeRequestFocus();
    }

    @Override
    public void errorOperationDialog(int code, String message) {
        cassaSpenta = true;
        checkStatusCassa();
        if (!StringUtils.isEmpty(message)) {
            MessageController.generateMessage(this, DialogType.ERROR, message, view -> unLockProduct());
        }
    }

    protected void WriteLastOperationOnClose() {
        // After closing, the last printable receipt's total is shown on both the customer display
        // and the total label.
        Venban lastVenbanPrintable = dbHandler.getLastVenbanPrintable();
        if (lastVenbanPrintable != null) {
            WriteTotaleVenditaOnPresentationDisplay(lastVenbanPrintable.getTotale(), pc, getTotaleRestoFromDigit());
            importo_totale.setText(Utils.decimalFormat(lastVenbanPrintable.getTotale()));
        }
    }

    @Override
    public boolean isLockedProducts() {
        return lockProdotti;
    }

    @Override
    public void closeOperation(Venban venban, double resto, boolean printCassetto, OpCashierType type) {
        setFiscalController(null);
        if (dbHandler.checkIfNoRowVenban(venban.getId())) {
            dbHandler.deleteVenbanById(venban, this.getClass().getSimpleName(), cassiere, false);
        }
        MainLogger.getInstance(this).writeLog(cassiere, "Operazione completata");
        // Only this drawer configuration type gets a display-clear worker, which runs on the
        // thread pool so it does not wait behind other AsyncTasks.
        if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration) {
            new LaunchClearDisplayWorker(this, (PagamicoConfiguration) pc.getDrawerConfiguration())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        unsetRefund();
        if (cloudOrdini != null) {
            dbHandler.deleteOrdiniCloud(cloudOrdini);
            this.cloudOrdini = null;
        }

        checkScontrinoEnabled();
        loadEliminaCodeView();
        WriteTotaleVenditaOnPresentationDisplay(printCassetto ? getTotaleBancoInConto() : getTotaleBanco(), pc, resto);
        if (contenitoriWork != null) {// Complete the containers worked in this sale
            // The container list is replaced with an empty one only when completing them succeeds;
            // otherwise they are kept for the next attempt.
            final boolean completed = MobiposController.completeWithContenitori(this, contenitoriWork);
            if (completed) {
                this.contenitoriWork = new ArrayList<>();
            }
        }

        this.cardBasicInserted = null;
        cassaSpenta = false;

        this.electronicPaymentsPaid.clear();
        checkStatusCassa();
    }

    protected boolean contantiIsEnabled() {
        // A cloud order's payment form of -1 or 0 allows cash and -1 or 1 allows cards. For
        // example, an order with form 1 disables both cash keys and enables the card keys.
        return this.cloudOrdini == null
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == -1
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == 0;
    }

    protected boolean carteIsEnabled() {
        return this.cloudOrdini == null
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == -1
                || this.cloudOrdini.getFormaPagamentoMobiposByOrdine() == 1;
    }

    protected void checkScontrinoEnabled() {
        this.scontrinoContanti.setEnabled(contantiIsEnabled());
        this.scontrinoContanti2.setEnabled(contantiIsEnabled());
        this.scontrinoCarte.setEnabled(carteIsEnabled());
        this.scontrinoCarte2.setEnabled(carteIsEnabled());
    }

    @Override
    public ProgressCustomDialogCassetto getDialogCassetto() {
        return this.progressDialogCassetto;
    }

    @Override
    public boolean isDialogCassettoShowing() {
        return this.progressDialogCassetto != null && this.progressDialogCassetto.isShowing();
    }

    @Override
    public void updateDialogCassetto(ProgressCustomDialogCassetto progress) {
        this.progressDialogCassetto = progress;
    }

    @Override
    public void updateTotaleVendita(double totale) {
        // Drawer workers set this amount from outside; event 11 compares it with the drawer
        // inventory.
        this.totalVendita = totale;
    }

    @Override
    public boolean isStampatoGlory() {
        return gloryCheckStampato;
    }

    @Override
    public void setGloryStampato(boolean gloryCheckStampato) {
        this.gloryCheckStampato = gloryCheckStampato;
    }

    @Override
    public IDialog getDialog() {
        return saveDialog;
    }

    @Override
    public CustomPopupWindow getCustomPopResto() {
        return customPopupWaitingResto;
    }

    @Override
    public void setCustomPopResto(CustomPopupWindow customPopResto) {
        this.customPopupWaitingResto = customPopResto;
    }

    @Override
    public void unLockProduct() {
        barcodeRequestFocus();
        lockProdotti = false;
    }

    @Override
    public CloudOrdini getCloudOrdini() {
        return cloudOrdini;
    }

    @Override
    public double applicaArrotondamentoVenban(Venban venban, double totPerc) {
        double arrotondamento = 0.0;
        double roundValue = Precision.round(totPerc, 2, 4);
        String causal = MobiposController.descrizioneArrotondamentoScontrino(this, pc.getTipoArrotondamento());
        String versoArr = "SC";
        switch (pc.getTipoArrotondamento()) {
            case 1:
                if (venban.getTipoPagamento() == 1) {
                    double val = Precision.arrotondamentoDL70(roundValue);
                    if (val < roundValue) {
                        versoArr = "SC";
                        arrotondamento = Utils.substract(val, roundValue);
                    } else if (val > roundValue) {
                        versoArr = "MG";
                        arrotondamento = Math.abs(Utils.substract(roundValue, val));
                    }
                }
                break;
            case 2:
            case 3:
            case 5:
                double val = Utils.applyRounding(roundValue, pc.getTipoArrotondamento() - 1);
                if (val != roundValue && roundValue > val) {
                    versoArr = "SC";
                    arrotondamento = Utils.substract(val, roundValue);
                }
                break;
            case 4:
            case 6:
                val = Utils.applyRounding(roundValue, pc.getTipoArrotondamento() - 1);
                if (val != roundValue && roundValue < val) {
                    versoArr = "MG";
                    arrotondamento = Math.abs(Utils.substract(roundValue, val));
                }
                break;
        }

        VenbanRow venbanRow = null;
        // The row takes the VAT id of the receipt's last row and the current tare. Nothing is
        // written when the difference is 0.
        if (arrotondamento != 0) {
            venbanRow = new VenbanRow(0, venban.getId(), versoArr, 0,
                    dbHandler.getLastIdIvaFromVenbanRows(venban.getId()),
                    0, 1, 0, cassiere.getId(), "", "",
                    DateController.internToday(), DateController.internToday(),
                    0, 1.0d, arrotondamento,
                    arrotondamento, arrotondamento, causal, causal, 0, 0, getTaraByTaraObj(), 0, 0,
                    "", 0, "", 0, 0, 0L, 0L, false, 0);
        }
        if (venbanRow != null && dbHandler.newVenbanRowAndUpdateRef(venbanRow) > 0) {
            MainLogger.getInstance(this).writeLog(cassiere, "Arrotondamento Automatico - Scontrino " + venban.getNumero() + " del " + venban.getData() + " di euro " + arrotondamento + " Tipo : " + causal);
        }
        // The amount is returned even when the row insert fails; only a successful insert is
        // logged.
        return arrotondamento;
    }

    protected double getTotaleRestoFromDigit() {
        // Reads the change amount out of the keypad line. "<change label> 7.70" gives 7.70, and
        // any text without the label gives 0.
        return digits.getText().toString().contains(getString(R.string.resto)) ? Utils.zeroIfNullOrEmpty(digits.getText().toString().trim().replace(getString(R.string.resto), "").trim()) : 0d;
    }

    protected void clickGestioneFidelity(){
        // In this class the fidelity action only writes a log line.
        MainLogger.getInstance(this).writeLog(cassiere, "CLICCATA GESTIONE FIDELITY");
    }

    protected void loadEliminaCodeView() {
        loadEliminaCodeView(false);
    }

    @Override
    public Fidelity getFidelity() {
        if(currentFidelitySaleObject != null) {
            return currentFidelitySaleObject.getFidelity();
        }
        return null;
    }

    @Override
    public void setPaymentsDialog(PaymentsDialog paymentsDialog) {
        this.paymentsDialog = paymentsDialog;
    }

    protected void updateFidelity(double puntiRiscattati){

        if (optionMenu != null) {
            LinearLayout view = (LinearLayout) optionMenu.findItem(R.id.action_fidelity).getActionView();
            view.setOnClickListener(v -> clickGestioneFidelity());
            TextView txtFidelity = view.findViewById(R.id.txtFidelity);
            if (currentFidelitySaleObject == null) {
                txtFidelity.setVisibility(View.GONE);
                txtFidelity.setText("");
            } else {
                txtFidelity.setVisibility(View.VISIBLE);
                if(currentFidelitySaleObject.getProfiloFidelity().getTipo().isRaccolta()){
                    updatePuntiFidelity(puntiRiscattati);
                    txtFidelity.setText(Utils.substring(currentFidelitySaleObject.getFidelity().getNome() + " " + currentFidelitySaleObject.getFidelity().getCognome(), 18)
                            + ((currentFidelitySaleObject.getFidelity().getAcceptLoyalty() != 0) ?  "\nPunti disp. " + (currentFidelitySaleObject.getFidelity().getPuntiDisponibli() + currentFidelitySaleObject.getPuntiGuadagniati()) : ""));
                } else {
                    calculateScontoPercFidelity();
                    txtFidelity.setText(Utils.substring(currentFidelitySaleObject.getFidelity().getNome() + " " + currentFidelitySaleObject.getFidelity().getCognome(), 18));
                }
            }
        }
    }

    protected void updateCallIncoming() {
        // The call item needs the restaurant module, at least one pending call, and either booking
        // rights or take-away management.
        if (optionMenu != null) {
            boolean prenotazione = cassiere != null && cassiere.getNewPrenotazione() && cassiere.getPrenotaTavolo();
            boolean asporto = pc != null && pc.getGestioneAsporto(pv, this);
            optionMenu.findItem(R.id.action_call).setVisible(
                    ao.isModuloRistorazione() && MobiposController.GetCallsIncoming(this).length() > 0
                            && (prenotazione || asporto));
        }
    }

    protected void loadEliminaCodeView(boolean showAsPopup) {
        // The queue item is hidden first and shown again only when queues exist and the cash point
        // uses them. The codes are refreshed on a background thread, and the views are built
        // afterwards on the UI thread.
        if (optionMenu != null) {
            ArrayList<PreparazioneCode> preparazioneCodes = dbHandler.getPreparazioneCode();
            optionMenu.findItem(R.id.item_code).setVisible(false);
            if (preparazioneCodes != null && !preparazioneCodes.isEmpty() && pc.isEliminaCode()) {
                new Thread(() -> {
                    EliminaCodeController.getInstace(BancoAbstractActivity.this).updateAllPrepaCode(preparazioneCodes);
                    runOnUiThread(() -> {
                        LinearLayout view = (LinearLayout) optionMenu.findItem(R.id.item_code).getActionView();
                        view.removeAllViews();
                        QuickViewBars popupWindow = new QuickViewBars(BancoAbstractActivity.this, 1);
                        // The preferred queue id is read from preferences. A stored 0 or an id
                        // that is no longer present falls back to the first queue.
                        long idPrepFromPreferences = (Long) Utils.LoadPreferences("id_preparazione_code", BancoAbstractActivity.this, "long", 0);
                        int index = idPrepFromPreferences != 0l ? Utils.findItem(preparazioneCodes, code -> code.getId() == idPrepFromPreferences) : 0;
                        if (index < 0) {
                            index = 0;
                        }
                        PreparazioneCode preparazioneCodeView = preparazioneCodes.get(index);
                        // The chosen queue is moved to the front of the list, so the popup's first
                        // view is the one shown in the menu item.
                        preparazioneCodes.remove(preparazioneCodeView);
                        preparazioneCodes.add(0, preparazioneCodeView);
                        View.OnClickListener onClickListener = btn -> loadEliminaCodeView(true);
                        popupWindow.addActionItem(preparazioneCodes);
                        PreparazioneCodeView preparazioneView = new PreparazioneCodeView(BancoAbstractActivity.this, preparazioneCodeView, onClickListener,
                                btn -> ((PreparazioneCodeView) popupWindow.getFirstView()).updatePreprazione());
                        ((PreparazioneCodeView) popupWindow.getFirstView()).setHandlerUpdate(v -> preparazioneView.updatePreprazione());
                        ImageButton btnSetting = new ImageButton(BancoAbstractActivity.this);
                        btnSetting.setBackgroundColor(getResources().getColor(R.color.transparent, getTheme()));
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(40), 0);
                        param.setMargins(Utils.dpToPx(2), Utils.dpToPx(20), Utils.dpToPx(2), Utils.dpToPx(5));
                        btnSetting.setLayoutParams(param);
                        btnSetting.setImageDrawable(getDrawable(R.drawable.ic_settings));
                        btnSetting.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        btnSetting.setPadding(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
                        btnSetting.setOnClickListener(v -> {
                            GestioneCodeDialog dialog = new GestioneCodeDialog(BancoAbstractActivity.this);
                            dialog.setOnDismissListener(d -> loadEliminaCodeView());
                            dialog.show();
                            popupWindow.dismiss();
                        });
                        popupWindow.addActionItem(btnSetting);
                        view.addView(preparazioneView);
                        optionMenu.findItem(R.id.item_code).setVisible(true);
                        // Showing the popup is posted to the action view, so it opens after the
                        // view has been laid out.
                        if (showAsPopup) {
                            optionMenu.findItem(R.id.item_code).getActionView().post(() -> popupWindow.show(optionMenu.findItem(R.id.item_code).getActionView()));
                        }
                    });
                }).start();
            }
        }
    }


    protected void checkPianificazioneActive(long now) {
        // The icon appears while a schedule is active or another one starts later today, and it is
        // tinted with the accent colour only when one is active.
        if (optionMenu != null) {
            boolean currentPianifiche = dbHandler.todayAfterNowIsPresentPianificazione(now);
            optionMenu.findItem(R.id.item_notification_pianificazione).setVisible(pianificazioneActive != null || currentPianifiche);
            LinearLayout view = (LinearLayout) optionMenu.findItem(R.id.item_notification_pianificazione).getActionView();
            ImageView imgPianificazione = view.findViewById(R.id.imgPianificazione);
            imgPianificazione.setColorFilter(getResources().getColor((pianificazioneActive != null) ? R.color.colorAccent : R.color.WhiteSmoke, getTheme()), PorterDuff.Mode.MULTIPLY);
        }
    }

    protected void checkListinoPianificazione(boolean onStart, int listinoActive, long now) {
        // Applies the scheduled price list. A listinoActive of 0 means "follow the schedule"; any
        // other id is applied once at start.
        pianificazioneActive = dbHandler.getPianificazioneCurrent(now);
        if (listinoActive == 0) {
            if (pianificazioneActive != null) {
                setDefaultListino = true;
                if (pianificazioneActive.getIdListino() != getIdListino()) {
                    MainLogger.getInstance(BancoAbstractActivity.this).writeLog("CHECK LISTINI - Trovato pianificazione : " + pianificazioneActive.getDescrizione() + "(" + pianificazioneActive.getIdListino() + ")");
                }
                // Categories are reloaded only after start-up (onStart false). For example,
                // schedule list 7 active at noon switches to 7 and sets the flag; when no schedule
                // is active later, the flag makes the screen switch back to the base list.
                updateListino((int) pianificazioneActive.getIdListino(), !onStart);
            } else if (onStart || setDefaultListino) {
                setDefaultListino = false;
                updateListino(idListinoBase, !onStart);
            }
        } else {
            // A forced list is applied only at start. The flag is set when that list is not the
            // base, so a later schedule check can restore the base list.
            if (onStart) {
                if (listinoActive != idListinoBase) {
                    setDefaultListino = true;
                }
                updateListino(listinoActive, false);
            }
        }
        checkPianificazioneActive(now);
    }

    @Override
    public void finish() {
        super.finish();
        stopThread();
        if(presentationDisplay != null){
            presentationDisplay.dismiss();
        }
    }

    private void stopThread() {
        // The flag is cleared before the interrupt, so the woken thread exits instead of running
        // another check.
        activityIsLoad = false;
        try {
            if (threadCheckListino != null && threadCheckListino.isAlive()) {
                threadCheckListino.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getContryID() {
        // 0 stands for "no point of sale", and callers treat 0 as no specific country.
        if (pv != null) {
            return pv.getCountryId();
        }
        return 0;
    }

    @Override
    public boolean activeElettronics() {
        return (ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (
                pc.getDrawerConfiguration() != null
                        && pc.getDrawerConfiguration() instanceof PagamicoConfiguration
                        && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario());
    }

    @Override
    public boolean stampaRicevutaPos() {
        return (ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null && pc.isStampaRicevutaPos())
                || (pc.getDrawerConfiguration() != null
                && pc.getDrawerConfiguration() instanceof PagamicoConfiguration
                && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()
                && ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos() > 0);
    }

    protected void launchPaymentPos(double totale) {
        // On success the first card payment stores a new result under "CARTE", and later ones
        // update that entry before the card receipt is printed. An error closes the operation and,
        // when the ECR and POS receipts are set up, prints the error text.
        PosController.posPayment("CARTE", this, pc, progressPos, totale, new PosController.PagamentoListner() {
            @Override
            public void CompletePagamento(double prezzo, PaymentPosResult text) {
                if (!electronicPaymentsPaid.containsKey("CARTE")) {
                    electronicPaymentsPaid.put("CARTE", ElectronicPaymentStructure.Instance(true, text, false));
                } else {
                    electronicPaymentsPaid.get("CARTE").updateNotPayedItem(text);
                }
                stampaScontrinoCarte();
            }

            @Override
            public void ErrorPagamento(String errore, String printErrorText, boolean displayError) {
                deleteOperation(errore, DialogType.ERROR, null);
                if (pc.getIdModelloEcr() != 0 && stampaRicevutaPos() && !StringUtils.isEmpty(printErrorText)) {
                    new PrintErrorPaymentWorker(BancoAbstractActivity.this, cassiere, pc, printErrorText, totale).execute();
                }
            }

            @Override
            public void CancelPagamento(String text) {
                deleteOperation(getResources().getString(R.string.transactionCancel), DialogType.INFO, null);
            }
        }, dbHandler.getNextVenbanId(), ao);
    }

    @Override
    public PayedCardBasic getCardBasicInserted() {
        return cardBasicInserted;
    }

    @Override
    public void addCardBasic(PayedCardBasic paymentsCardBasic) {
        cardBasicInserted = paymentsCardBasic;
    }

    private void OpenAxonConfigurazione() {
        // After the password, the printer is queried on a new thread so the network call stays off
        // the UI thread. The configuration screen opens only for a fiscal model that reports
        // itself as G100.
        UIController.createCustomPasswordDialog(BancoAbstractActivity.this, R.string.promDispRt, MobiposController.getCodiceSegreto(), v -> new Thread(() -> {
            ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
            boolean enableConfigurationAxon = false;
            InfoDeviceAxon infoDeviceAxon = null;
            if (modelloEcr.isFiscalAxon()) {
                SF20Printer sf20Printer = new SF20Printer(BancoAbstractActivity.this, new ModelPrinter(modelloEcr, pc.getIpAddress()));
                infoDeviceAxon = sf20Printer.getInfoPrinter();
                if (infoDeviceAxon != null && infoDeviceAxon.isG100()) {
                    enableConfigurationAxon = true;
                }
            }
            if (enableConfigurationAxon) {
                InfoDeviceAxon finalInfoDeviceAxon = infoDeviceAxon;
                // The version is passed to the next screen. Both outcomes switch back to the UI
                // thread before touching the interface.
                runOnUiThread(() -> {
                    Intent intent = createIntent(AxonConfigurationActivity.class);
                    intent.putExtra("SRZ_VERSIONE_AXON", finalInfoDeviceAxon.getVersion());
                    ActivityController.goTo(BancoAbstractActivity.this, intent);
                });
            } else {
                runOnUiThread(() -> MessageController.generateMessage(BancoAbstractActivity.this, DialogType.WARNING, R.string.cantProgramRT));
            }
        }).start()).show();
    }

    protected void setCompleteOperationPreconto(IOperation completeOperationPreconto) {
        this.completeOperationPreconto = completeOperationPreconto;
    }

    protected boolean checkDrawerIsActive() {
        // A drawer counts as active only when it is configured and the "cassetto_attivo"
        // preference, which defaults to true, has not been switched off.
        return pc.getDrawerConfiguration() != null && (boolean) Utils.LoadPreferences("cassetto_attivo", BancoAbstractActivity.this, "boolean", true);
    }

    protected void actionGiftPrepagate() {
        // A sale can hold one card. Adding one needs a connection, and the card's VAT rate must
        // exist locally; without it the card is dropped and an error is shown.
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
                if (dialog.getPayedCardBasic() != null && dialog.isAdded()) {
                    addCardBasic(dialog.getPayedCardBasic());
                    if(cardBasicInserted != null) {
                        if(dbHandler.getAliquotaIvaById(cardBasicInserted.getProfilo().getIdIva()) == null)
                        {
                            MainLogger.getInstance(this).writeLog(cassiere, "INSERIMENTO GIFT CARD - PREPAGATA - ERRORE NON TROVATA ALIQUOTA IVA DEL DB IVA : " + cardBasicInserted.getProfilo().getIdIva());
                            cardBasicInserted = null;
                            MessageController.generateMessage(this, DialogType.ERROR, R.string.checkIvaPrepagateGift);
                        }else {
                            // The card becomes a "GC" or "PC" row whose price and total equal the
                            // card's balance for this sale.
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
        // The field is copied to a local variable, so the worker's callback keeps the card even
        // though the field is cleared.
        PayedCardBasic cardBasicInserted = this.cardBasicInserted;
        if (cardBasicInserted != null) {
            // A card with id 0 and no number is new and is created remotely. Only a 200 result
            // records the issue and prints the tallon, but the field is cleared whatever the code.
            if (cardBasicInserted.getId() == 0L && cardBasicInserted.getNumCard().isEmpty()) {
                new NewOrEditCardWorker(this, cardBasicInserted, (code, message) -> {
                    if (code == 200) {
                        cardBasicInserted.setTypeOperazione(CardOperazioneType.EMISSIONE);
                        dbHandler.insertOperazioneCard(cardBasicInserted, cardBasicInserted.getSaldoInConto(), CardOperazioneType.EMISSIONE, venban.getId());
                        if (pc.getModelloEcr().isConfigured())
                            new PrintTallonsGiftCard(this, pc.getModelloEcr(), cardBasicInserted).execute();
                    } else MessageController.generateMessage(this, DialogType.ERROR, message);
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
        dbHandler.updateRowGiftPrepgateByVenban(venban);
    }

    public void removeGiftCardInVendita() {
        // Only a card being topped up is unlocked remotely; the field is cleared in every case.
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

    @Override
    public double addMancia(int tipo, Mancia mancia, CloseOperation closeOperation) {
        double importoMancia = 0d, prezzo;
        int qta = 1;
        qty = 1;
        switch (mancia.getType()) {
            case PERCENTUALE:
                double totBcompleto = tipo == 1 ? getTotaleBancoInContoMenoMance() : getTotaleBancoMenoMance();
                // A percentage tip on a total of 0 or less is refused.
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
            default:
                prezzo = importoMancia;
                break;
        }
        prezzo = Precision.round(prezzo, 2, BigDecimal.ROUND_HALF_UP);
        RigaVenditaAbstract rigaMancia = newRigaVendita(0L, mancia.getIdIva(), 0, qta, 0L, tipo, "MN", mancia.getDescrizioneScontrino(), mancia.getDescrizioneScontrino(), "", "", 0.0d, 1.0d, prezzo, prezzo, prezzo, 1, 0L, false, false);
        // The tip is linked to the receipt only after the row has an id.
        rigaMancia.setId(saveRiga(rigaMancia));
        if (rigaMancia.getId() > 0) {
            MainLogger.getInstance(this).writeLog(cassiere, dbHandler.writeVenbanMance(rigaMancia) ? "AGGIUNTO MANCIA  : " + prezzo : "ERRORE DURANTE INSERIMENTO MANCIA");
            return prezzo;
        } else showErrorDialogAndBarcodeFocus();
        return 0d;
    }

    protected void checkPagamenti(CloseOperation closeOperation) {
        // modelloEcr is refreshed first, because both payment paths read it. Cash and card go to
        // the single-payment path, and split bill and subtotal go to the subtotal path.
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
        // A negative first product row that is not a return ("RE") is refused on thermal printers.
        RigaVenditaAbstract rigoAtecnico = getFirstRow();
        if (rigoAtecnico != null) {
            if (rigoAtecnico.getTotale() < 0 && !rigoAtecnico.getTipo().equalsIgnoreCase("RE") && modelloEcr.isTermic()) {
                MessageController.generateMessage(this, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.ma_str3), view -> barcodeRequestFocus());
                return;
            }
        }
        double totaleBanco = getTotaleBanco();
        boolean resoMerce = true;
        boolean zeroProduct = false;
        boolean alreadyReso = false;
        // resoMerce stays true only if every row is a return, and alreadyReso is true if any row
        // is. With rows RE −5 and a product +3, the total is −2 with alreadyReso true and
        // resoMerce false, so the negative total is refused unless canCloseNegative allows it.
        for (RigaVenditaAbstract rVend : getRows()) {
            if (rVend.getTipo().equalsIgnoreCase("RE"))
                alreadyReso = true;
            else
                resoMerce = false;
            if (rVend.getTotale() == 0 && rVend.isRowNoZero())
                zeroProduct = true;
        }
        // Zero-priced product rows need the cash point's and the cashier's permission, and are
        // never allowed on the one model named here.
        if (zeroProduct && (!pc.getVenditaServiziImportiZero() || !cassiere.getImportoAZero() || (modelloEcr != null && modelloEcr.getModello().equals(ModelloEcr.RCHPRINTF)))) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantInsertProductAZero, view -> barcodeRequestFocus());
            return;
        }
        if (totaleBanco < 0 && !canCloseNegative()) {
            if (!alreadyReso) {
                MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.cantHaveDocumentNegative, view -> barcodeRequestFocus());
                return;
            } else if (!resoMerce) {
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.cantCloseOperationWithNegativeTotal, view -> barcodeRequestFocus());
                return;
            }
        }
        // Passes whether the whole sale is a return, the total, and whether this is a cash
        // payment.
        checkArrotondamentoEAsporto(resoMerce, totaleBanco, closeOperation.ordinal() == CloseOperation.CONTANTI.ordinal());
        // A scale code setting of 2 with the scale display enabled sends the total to the scale's
        // display as well.
        if (pc.getCodiciBilancia() == 2 && pc.getDisplayBilancia())
            new WriteOnWaageDisplay(this, "", 0.0, Utils.zeroIfNullOrEmpty(importo_totale.getText().toString()), "", pc, true).execute();
        manageDisplayTotale();
        unLockProduct();
        checkFidelityCard(closeOperation, true);
    }

    @Override
    public RigaVenditaAbstract getFirstRow() {
        // Skips "AC" and "PVP" rows; "PVP" is the withdrawal row type written by
        // getOpPagaPrelievo.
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
        // A negative total is allowed only for a pure return or when canCloseNegative permits it.
        // Returns excluded from fiscal printing block the subtotal altogether.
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
        return 2;
    }

    protected void openCallPopUp(String number) {
        // One call popup at a time, and only when bookings or take-away are available. Closing a
        // call removes it from the pending list, and booking or take-away opens the matching flow
        // for the caller.
        boolean showPrenotazione = cassiere != null && cassiere.getNewPrenotazione() && cassiere.getPrenotaTavolo();
        boolean showAsporto = pc != null && pc.getGestioneAsporto(pv, this);
        if ((callPopupWindow == null || !callPopupWindow.isShowing()) && (showPrenotazione || showAsporto)) {
            callPopupWindow = new CallPopupWindow(this, number, showPrenotazione, showAsporto);
            callPopupWindow.showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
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

    protected View getAnchorCustomPop() {
        // Prefers the root of a showing registered dialog, so popups appear above it. Any error
        // getting it is ignored, and the window's root view is used instead.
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
        // Tips are not asked for here; the payment check runs directly.
        checkPagamenti(closeOperation);
    }

    protected IFiscalOp getOpMovCassa() {
        // Sends cash-register operations to the fiscal printer through
        // FiscalController.operationiCassa.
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
        // Records a withdrawal as a cash movement with a negative amount (an importo of 50 is
        // stored as -50), and then adds a "PVP" sale row carrying the movement's value.
        return new IFiscalOp() {
            @Override
            public void commandoToFiscal(String operation, String mod, String testo1, Causale causale) {
                try {
                    MovimentiCassa cassa = new MovimentiCassa(causale, cassiere.getId(), -causale.getImporto());
                    int id = dbHandler.newMovimentoCassa(cassa, false);
                    // A movement id of 0 or less stops the operation with a message. A row that
                    // fails to save shows the generic error, and the sale list is reloaded only
                    // after a successful save.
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

    /**
     * Loads the function keys and the operator list, from the application cache or the database,
     * and then builds the operator strip and the function toolbar. When it finishes it applies the
     * cashier's rights and loads the categories, in that order.
     */
    protected class TastiFunzioneWorker extends AsyncTask<Void, Boolean, Boolean> {
        private ArrayList<TastoFunzione> tastiFunzioni;
        private ArrayList<Cassiere> tastiOperatori;
        private final Context mContext;
        private CustomProgressDialog pd;
        private final Tavolo tavolo;
        private boolean havePulsantiSconto;
        private final Sala sala;
        private final ICommunication iCommunication;

        public TastiFunzioneWorker(Context context, Tavolo tavolo, Sala sala, ICommunication iCommunication) {
            this.mContext = context;
            this.tavolo = tavolo;
            tastiFunzioni = new ArrayList<>();
            tastiOperatori = new ArrayList<>();
            this.havePulsantiSconto = false;
            this.sala = sala;
            this.iCommunication = iCommunication;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.ma_str32);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Both lists are cached by the application. An empty or missing cache entry is
                // filled from the database and read back through the cache.
                tastiFunzioni = MobiPOSApplication.getTastiFunzioniCache(cassiere.getId());
                if (tastiFunzioni == null || tastiFunzioni.isEmpty()) {
                    ArrayList<TastoFunzione> list = dbHandler.getTastiFunzioniCassiere(cassiere.getId());
                    MobiPOSApplication.addTastiFunzioniCache(cassiere.getId(), list);
                    tastiFunzioni = MobiPOSApplication.getTastiFunzioniCache(cassiere.getId());
                }

                //LOAD OPERATORI
                tastiOperatori = MobiPOSApplication.getOperatoriCache();
                if (tastiOperatori == null || tastiOperatori.isEmpty()) {
                    ArrayList<Cassiere> arrayList = dbHandler.getOperatori();
                    MobiPOSApplication.addOperatoriCache(arrayList);
                    tastiOperatori = MobiPOSApplication.getOperatoriCache();
                }

                havePulsantiSconto = dbHandler.havePulsantiSconti();
            } catch (Exception e) {
                MainLogger.getInstance(BancoAbstractActivity.this).writeLog(cassiere, "ERROR - LOAD TASTI FUNZIONI - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // On failure the operator strip and the toolbar keep their previous contents, but the
            // rights and categories are still refreshed.
            if (aBoolean) {
                if (this.tastiOperatori != null) {
                    toolBarScrollerGestioneOperatori.removeAllViews();
                    for (Cassiere cassiere : this.tastiOperatori) {
                        OperatoriLinear linear = new OperatoriLinear(mContext, cassiere, LinearLayout.LayoutParams.WRAP_CONTENT);
                        linear.setLoggedIn(cassiere.getId() == BancoAbstractActivity.this.cassiere.getId());
                        linear.setOnClickListener(gestioneOperatoriClickHandler);
                        linear.setOnLongClickListener(gestioneOperatoriLongClickHandler);
                        // Building the tile of the current cashier also records that cashier as
                        // logged in.
                        if (cassiere.getId() == BancoAbstractActivity.this.cassiere.getId())
                            dbHandler.setLoggedInCassiere(BancoAbstractActivity.this.cassiere.getId());
                        toolBarScrollerGestioneOperatori.addView(linear);
                    }
                    toolBarScrollerGestioneOperatori.scrollTo(0, 0);
                }

                boolean tavoloAttivo = false;
                // Given a non-null table and hall, this is true exactly when the table id is
                // non-zero, whatever the hall id.
                if (tavolo != null && sala != null && (tavolo.getId() != 0 && sala.getId() != 0 || tavolo.getId() != 0 && sala.getId() == 0))
                    tavoloAttivo = true;
                toolBarScroller.removeAllViews();
                funzioniQuickAction = new QuickAction(mContext, 1);
                for (TastoFunzione tastoFunzione : this.tastiFunzioni) {
                    // Keys whose module, setting or cashier right is missing are skipped. For
                    // example, the rounding key is skipped when the cashier's rounding method is
                    // 0, and account keys are skipped while a table is active.
                    if ((tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.ARROTONDAMENTO) && cassiere.getMetodoArrotondamento() == 0) || ((tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.CONTI) || tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.ANNULLA_CONTI)) && tavoloAttivo) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.CONTENITORI) && (!ao.isModuloPuntiPreparazione() || !pc.isServizioPuntiPreparazione())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.LASAGNA_MARKETING) && (!pv.isLasagnaMarketing() || !cassiere.getUsoCoupons())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SCONTI) && !havePulsantiSconto) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.COUPONS) && !cassiere.getUsoCoupons() && !cassiere.getVerificaCoupons()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.RILEVAZIONI) && !pc.isRilevazionePresenze()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.IMPORT_SELFORDER) && (!ao.isModuloMobiMenu() || !cassiere.isRistomenuGestione() || !cassiere.isRistomenuScontrinaOrdini())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.IMPORT_KIOSK) && !ao.isModuloKiosk()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SCARTO) && !cassiere.getGestioneScarto())) {
                        continue;
                    }
                    // Moving an account to a table is offered only in the restaurant module, with
                    // a table whose id and hall id are both 0.
                    if (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SPOSTA_CONTO_TAVOLO) && (!ao.isModuloRistorazione() || tavolo == null || tavolo.getId() != 0 || tavolo.getIdSala() != 0)) {
                        continue;
                    }
                    if ((tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.STAMPA_TURNO) && !ao.isModuloRistorazione()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.AVANZA_TURNO) && (!ao.isModuloRistorazione() || pc.isAvanzaTurnoComanda() || !cassiere.getGestioneTurni())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.SERVIZIO_PERC) && !ao.isModuloRistorazione()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.REPRINT_COMANDA) && (!ao.isModuloRistorazione() || tavolo == null || dbHandler.thereAreMovimentiRistoByTavoloAndSalaToPrint(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()))) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.MANCE) && (!ao.isModuloRistorazione() || dbHandler.getMance().isEmpty())) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.OP_CASSA) && !cassiere.isPrelievo() && !cassiere.isFondoCassa() && !cassiere.isVersamento()) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.ALIQUOTA_ASPORTO) && (!pc.getGestioneAsporto() || pc.getIdIvaAsporto() == 0 || pc.getCategorieIvaAsporto() == null || pc.getCategorieIvaAsporto().length() == 0)) || (tastoFunzione.getOperazione().equals(TastoFunzione.Operazione.PAGA_PRELIEVO) && !cassiere.isPrelievo())) {
                        continue;
                    }
                    // TOOLBAR keys become buttons in the toolbar; every other key goes into the
                    // functions quick menu.
                    if (tastoFunzione.getPosizionamento().equals(TastoFunzione.Posizionamento.TOOLBAR)) {
                        ButtonFunzione buttonFunzione = new ButtonFunzione(mContext, tastoFunzione);
                        buttonFunzione.setOnClickListener(actionClickHandler);
                        toolBarScroller.addView(buttonFunzione);
                    } else {
                        funzioniQuickAction.addActionItem(new ActionItem(tastoFunzione, mContext));
                    }
                }
                funzioniQuickAction.setOnActionItemClickListener((quickAction, pos, actionId) -> {
                    doTastoFuzioneOperation(TastoFunzione.Operazione.getOperazione(quickAction.getActionItem(pos).getOperation()));
                });
            }
            if (pd.isShowing())
                pd.dismiss();
            // reloadCassiereFunction has to come after the rebuild above, because it checks
            // whether the functions menu has items.
            reloadCassiereFunction();
            loadCategories(iCommunication);
        }
    }

    /**
     * Fills the grid with one category's products, publishing them one at a time from the
     * background so they appear as they are processed. Spacer cells end a row early where a
     * product asks for it.
     */
    protected class ProductsLoaderWorker extends AsyncTask<Void, Prodotto, Boolean> {
        private final int collum;
        private final Context mContext;
        private CustomProgressDialog pd;
        private ProductButton productButton;
        private CardViewProduct cardViewProduct;
        private final TreeNode<RaggruppamentoPulsante> raggruppamentoPulsante;
        private View view;
        private File image;
        private LinearLayout.LayoutParams layoutParams;
        private boolean holdsFlag;

        public ProductsLoaderWorker(Context context, TreeNode<RaggruppamentoPulsante> raggruppamentoPulsante) {
            this(context, null, raggruppamentoPulsante);
        }

        public ProductsLoaderWorker(Context context, CustomProgressDialog pd, TreeNode<RaggruppamentoPulsante> raggruppamentoPulsante) {
            this.mContext = context;
            this.raggruppamentoPulsante = raggruppamentoPulsante;
            this.pd = pd;
            productButton = null;
            cardViewProduct = null;
            view = null;
            image = null;
            layoutParams = null;
            // The grid has 5 columns in the horizontal layout and 4 in the vertical one.
            collum = pc.getTastiCategorie() != Parameters.CAT_LAYOUT_VERTICAL ? 5 : 4;
            categoryLoaded = false;
        }

        @Override
        protected void onPreExecute() {
            if (pd == null)
                pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingProduct);
            // A second load started while one is running cancels itself without taking the flag,
            // so two quick category taps load only once.
            if (productsLoading) {
                cancel(true);
                return;
            }
            productsLoading = true;
            // holdsFlag records that this worker set productsLoading, so only that worker clears
            // it when cancelled.
            holdsFlag = true;
            try {
                if (!pd.isShowing())
                    pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            productsLayout.removeAllViews();
            productsLayout.setColumnCount(collum);
            currentRaggruppamento = raggruppamentoPulsante;
            // Cells are one column wide minus 12 px; a 1000 px grid with 5 columns gives 188 px.
            layoutParams = new LinearLayout.LayoutParams(productsLayout.getWidth() / collum - 12, 1, 0f);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            if (holdsFlag)
                productsLoading = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (holdsFlag)
                productsLoading = false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            pd.dismiss();
            // The flag is released on every normal finish, and a false result shows the generic
            // error.
            productsLoading = false;
            if (!aBoolean) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error, v -> barcodeRequestFocus());
            }
        }

        @Override
        protected void onProgressUpdate(Prodotto... values) {
            // A null value adds an invisible, non-clickable spacer cell.
            if (values == null || values[0] == null) {
                view = new View(mContext);
                view.setLayoutParams(layoutParams);
                view.setVisibility(View.INVISIBLE);
                view.setClickable(false);
                productsLayout.addView(view);
            } else {
                // The product image is the file named after the product code with ".jpg" in the
                // app's image folder.
                image = new File(fileManagerController.getImgDir() + values[0].getCodice() + ".jpg");
                switch (values[0].getPulsanteProdotto().getTipoPersonalizzazione()) {
                    case -1:
                    case 1: {
                        // Types -1 and 1 use an image card only when the image file exists.
                        // Without it, the break is skipped and execution falls into the
                        // plain-button case.
                        if (image.exists()) {
                            cardViewProduct = new CardViewProduct(mContext, values[0], getDecimali(), image, productsLayout.getWidth(), collum);
                            cardViewProduct.setOnClickListener(productsLinearClickHandler);
                            cardViewProduct.setOnLongClickListener(productsLongLinearClickHandler);
                            productsLayout.addView(cardViewProduct);
                            break;
                        }
                    }
                    case 0:
                    case 2: {
                        productButton = new ProductButton(mContext, values[0], getDecimali(), productsLayout.getWidth(), collum);
                        productButton.setOnClickListener(productsClickHandler);
                        productButton.setOnLongClickListener(productsLongClickHandler);
                        productsLayout.addView(productButton);
                        break;
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ArrayList<Prodotto> products;

                // Products are cached by grouping id. The grouping with id -11 is always read from
                // the database and never cached.
                products = (ArrayList<Prodotto>) MobiPOSApplication.getProductsCache().get(raggruppamentoPulsante.getValue().getId());

                if (products == null || products.isEmpty()) {
                    products = dbHandler.getProductsByCategory(raggruppamentoPulsante.getValue().getId(), getContryID(), raggruppamentoPulsante.getValue().getButtonTemplate(), getIdListino());
                    if (raggruppamentoPulsante.getValue().getId() != -11)
                        MobiPOSApplication.getProductsCache().put(raggruppamentoPulsante.getValue().getId(), products);
                }

                //MODALITA' GRIGLIA
                if (products != null && pc != null) {
                    int count = 0;
                    for (Prodotto p : products) {
                        publishProgress(p);
                        count++;
                        // A product flagged to end its row is followed by spacers up to the column
                        // count. With 5 columns, a flagged third product adds 2 spacers and the
                        // next product starts a new row.
                        if (p.getPulsanteProdotto().getRigaVuota() == 1) {
                            for (int i = 0; i < collum - count; i++) {
                                publishProgress((Prodotto) null);
                            }
                            count = 0;
                        } else {
                            if (count >= collum) {
                                count = 0;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog(cassiere, "ERROR - LOAD PRODUCTS - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return false;
            }
            return true;
        }
    }

    protected abstract void TrasferisciOrdineInVendita(OrdineDeliverect ordineDeliverect);

    protected abstract void TrasferisciOrdineInVendita(OrdineMenuDigitale ordineMenuDigitale);

    protected abstract void checkAsportoCall(String call, Cliente cliente);

    /**
     * Called from clickPagamentoSingolo with whether every row is a return, the sale total, and
     * whether the payment is cash.
     */
    protected abstract void checkArrotondamentoEAsporto(boolean arrotonda, double diff, boolean haRipartitore);

    protected abstract void checkFidelityCard(CloseOperation closeOperation, boolean checked);

    /**
     * Called every 20 seconds by threadCheckListino with false.
     */
    protected abstract void checkListinoPianificazione(boolean success);

    protected abstract void calculateScontoPercFidelity();

    @Override
    public Context getMContext() {
        return this;
    }

    @Override
    public Cliente getClienteByConto() {
        return null;
    }

    @Override
    public Tavolo getCurrentTavolo() {
        return null;
    }

}
