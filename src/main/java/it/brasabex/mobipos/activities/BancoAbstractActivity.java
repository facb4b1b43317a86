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
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeCodiciBilanciaWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckGrattaVinciWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckProductFromBarcodeAndCodart;
import it.brasabex.mobipos.workers.banco.barcodelistner.MobiBarcodeOrderWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.RowByPrecontoWorker;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Base activity of the banco (sales counter) screens: holds the shared state, the click, touch and key
 * listeners, and the callbacks for the payment cassetto and the remote conto and kiosk lookups.
 */
public abstract class BancoAbstractActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    private static final long serialVersionUID = -7094294003682171796L;

    protected ImageButton btMult;
    protected Button subtotal, btCancel, dividiConto, scontrinoCarte, scontrinoContanti, subtotal2, dividiConto2,
            scontrinoCarte2, scontrinoContanti2;
    protected Button btnClearTara, btnBloccaTara, btnTara;
    protected Button btnZeroBalance;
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

    protected boolean categoryLoaded, productsLoading;

    protected OperatorePasswordDialog operatorePasswordDialog;
    protected OperatoriChoiceDialog operatoriChoiceDialog;
    public IDialog saveDialog;

    protected Barcode barcode;
    protected boolean activityIsLoad;

    protected Menu optionMenu;
    protected Cassiere cassiere;
    protected Listino listinoSelected;
    protected double qty, price;
    protected boolean setDefaultListino, operationChangeActive;
    protected int idListinoBase;
    protected CloudOrdini cloudOrdini;
    protected CallPopupWindow callPopupWindow;
    protected ProgressCustomDialogCassetto progressDialogCassetto = null;
    protected DrawerInventoryDialog dialogDrawer;
    protected CustomProgressDialog progressPos;
    protected IOperation completeOperationPreconto;
    protected PuntoVendita pv;
    protected PuntoCassa pc;
    protected QuickAction funzioniQuickAction, quickAction;
    protected LinearLayout bancoTastieraLayout;
    protected CalculatorView calculatorBanco = null;
    protected ViewStub includeTastieraBanco;
    protected ScrollView topOne;
    protected ScrollView scrollViewCategory;
    protected EditText barcodeListener;

    protected CustomPopupWindow customPopupHeartBeat = null,
            customPopupErrorDrawer = null,
            customPopupWaitingResto = null,
            customPopupWindowVerification = null,
            customPopupCloseTavolo = null;

    protected TreeNode<RaggruppamentoPulsante> currentRaggruppamento = null;

    protected PayedCardBasic cardBasicInserted = null;
    /**
     * Payments already made electronically, keyed by a string. The map starts empty and is never
     * null here.
     */
    protected HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid = new HashMap<>();
    protected FidelitySaleObject currentFidelitySaleObject;

    protected boolean resizeMyCalc = false,
            comeFromLogin = false,
            firstClick = false,
            cassaSpenta = false,
            usaBilanciaInLocale = false,
            lockProdotti = false,
            gloryCheckStampato = false,
            gloryCheckCassetto = false;

    /**
     * Refund mode starts off.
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
    protected int lastVenbanNumber = -1;
    protected PianificazioneListini pianificazioneActive;
    protected double inventarioPrimaDellaVendita = -1, totalVendita = 0;

    protected PaymentsDialog paymentsDialog = null;

    protected final RecyclerView.OnScrollListener syncListView = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (presentationDisplay != null && presentationDisplay.getListView() != null) {
                // Refreshed on every scroll while the display is attached, even when nothing gets
                // mirrored.
                presentationDisplay.updateTimeWrite();
                // The secondary display only follows when the banco has rows and its own list has
                // laid-out children.
                if (!getRows().isEmpty() && presentationDisplay.getListView().getChildCount() > 0) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int scroll;
                    // Scrolling down follows the last visible row and scrolling up follows the
                    // first one, so the mirrored list shows the edge the operator is moving
                    // toward.
                    if (dy > 0) {
                        // Scroll Down
                        scroll = linearLayoutManager.findLastVisibleItemPosition();
                    } else {
                        // Scroll Up
                        scroll = linearLayoutManager.findFirstVisibleItemPosition();
                    }
                    // Positions outside the secondary list's child count are skipped, including
                    // NO_POSITION (-1).
                    if (scroll >= 0 && scroll < presentationDisplay.getListView().getChildCount())
                        presentationDisplay.getListView().smoothScrollToPosition(scroll);
                }
            }
        }
    };

    protected final View.OnLongClickListener gestioneOperatoriLongClickHandler = ev -> {
        LinearLayout tmp = ((LinearLayout) ev);
        if (tmp.getTag() instanceof Cassiere) {
            // With a gift or prepaid card on the sale, logout asks for confirmation first. The
            // warning text depends on the card type.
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
        // Returning false leaves the long press unconsumed, so Android can still deliver a click
        // on release.
        return false;
    };

    protected final View.OnClickListener gestioneOperatoriClickHandler = ev -> {
        LinearLayout tmp = ((LinearLayout) ev);
        if (tmp.getTag() instanceof Cassiere) {
            // Same card confirmation as the long press, but this one leads to an operator change
            // instead of a logout.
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

    private final View.OnLongClickListener productsLongLinearClickHandler = ev -> {
        // The view's tag must be a Prodotto, otherwise the cast fails.
        showQuickActionProducts((Prodotto) ev.getTag(), ev);
        return false;
    };

    private final View.OnLongClickListener productsLongClickHandler = v -> {
        showQuickActionProducts((Prodotto) v.getTag(), v);
        return false;
    };

    protected final View.OnClickListener actionClickHandler = v -> {
        Button tmp = ((Button) v);
        // Buttons whose tag is not a TastoFunzione are ignored.
        if (tmp.getTag() instanceof TastoFunzione)
            doTastoFuzioneOperation(((TastoFunzione) tmp.getTag()).getOperazione());
    };

    private final View.OnClickListener productsLinearClickHandler = this::doOneClick;

    private final View.OnClickListener productsClickHandler = this::doOneClick;

    /**
     * Every view that uses this listener must implement IButtonCategory.
     */
    private final View.OnClickListener categoryClickHandler = v -> updateLastCategory(((IButtonCategory) v).getRaggruppamento());

    protected final View.OnTouchListener backToTop = new View.OnTouchListener() {
        private long lastTouchDown;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchDown = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a tap shorter than 200 ms reloads the categories, and only while they
                    // are not loaded yet. Longer presses and drags leave them alone.
                    if (System.currentTimeMillis() - lastTouchDown < 200 && !categoryLoaded)
                        loadCategories();
                    break;
            }
            // Stops the parent from taking the gesture over. Returning false leaves normal
            // handling of the touch to the view.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    protected final IContoPuntoVenditaCom completeReadPrecontoRow = new IContoPuntoVenditaCom() {
        @Override
        public void successCom(ContiPuntoVendita curentConto) {
            // The conto passed in is ignored, and the current conto is reloaded instead.
            completeLoadConto(getCurentConto());
        }

        @Override
        public void errorComm(int idError, String messageError) {
            MessageController.generateMessage(BancoAbstractActivity.this, DialogType.ERROR, messageError, x -> barcodeRequestFocus());
        }
    };

    protected final ICommunication completeKiosk = new ICommunication() {
        @Override
        public void SuccessCommunication() {
            // A recovered kiosk order is shown by refreshing the rows with a null argument and
            // true.
            updateRighi(null, true);
        }

        @Override
        public void ErrorCommunication(int idError) {
            // Only 502, 404 and 403 get their own message, and every other code shares a generic
            // one. On close, each message gives focus back to the barcode field.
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

    protected final View.OnKeyListener keyListnerBarcode = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // Modifier keys sent by the scanner are skipped, so they add neither a key code
                // nor a character to the buffer.
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                case KeyEvent.KEYCODE_NUM_LOCK:
                    // Non leggo il codice_shift e lo shift
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    // An Enter with an empty buffer starts no worker, but it still resets the
                    // buffer below.
                    if (!StringUtils.isEmpty(barcode.getBarcode())) {
                        // The type is worked out once, on Enter, from the whole buffered code, and
                        // the scale flag changes how it is classified.
                        barcode.setTipoBarcode(MobiposController.tipoBarcode(barcode, pc.getBarcodeCodiciBilancia() == 1));
                        MainLogger.getInstance(this).writeLog(cassiere, "Letto barcode : " + barcode.getBarcode());
                        // Kiosk and preconto codes are checked first, so they are handled whatever
                        // the punto cassa scale setting is. Scale, CashCarry and GS128 codes are
                        // only taken when getBarcodeCodiciBilancia() is 1.
                        if (barcode.getTipoBarcode() == Barcode.TipoBarcode.MobiKiosk)// SE è un ordine kiosk
                            new MobiBarcodeOrderWorker(this, barcode.getBarcode().trim(), completeKiosk, TipoOrdineCloud.KIOSK).execute();
                        else if (barcode.getTipoBarcode() == Barcode.TipoBarcode.RowByPreconto) { // SE è un barcode generato dall'app
                            new RowByPrecontoWorker(this, cassiere, getCurentConto(), barcode.getBarcode().trim(), completeReadPrecontoRow).execute();
                        } else if (pc.getBarcodeCodiciBilancia() == 1 && barcode.isTipoCodiceBilancia())
                            launchBarcodeBilance(barcode);
                        else if (pc.getBarcodeCodiciBilancia() == 1 && (barcode.getTipoBarcode() == Barcode.TipoBarcode.CashCarry || barcode.getTipoBarcode() == Barcode.TipoBarcode.GS128))
                            new BarcodeCodiciBilanciaWorker(this, barcode).execute();
                        else {
                            // Routing rule for plain codes after trimming. Under 22 characters, a
                            // code goes to the product and codart lookup unless it is 16 or more
                            // long and starts with "3". Anything else goes to
                            // CheckGrattaVinciWorker. For example, a 13-character EAN goes to the
                            // lookup, an 18-character code starting with "3" goes to
                            // CheckGrattaVinciWorker, and any 22-character code does too.
                            if (barcode.getBarcode().trim().length() < 22 && (!(barcode.getBarcode().trim().length() >= 16) || !String.valueOf(barcode.getBarcode().trim().charAt(0)).equalsIgnoreCase("3")))
                                new CheckProductFromBarcodeAndCodart(BancoAbstractActivity.this, barcode.getBarcode().trim()).execute();
                            else
                                new CheckGrattaVinciWorker(BancoAbstractActivity.this, barcode.getBarcode().trim()).execute();
                        }
                    }
                    // Runs after every Enter, whether or not a worker was started, so the next
                    // scan always starts from an empty buffer.
                    initializeBarcode();
                    break;
                default:
                    // Every other key is recorded both as a key code and as its Unicode character,
                    // one per key-down event.
                    barcode.getKeyCodes().add(keyCode);
                    barcode.setBarcode(barcode.getBarcodeNoTrim() + (char) event.getUnicodeChar());
                    break;
            }
        }
        // The event is not consumed, so the view still gets the key as usual.
        return false;
    };

    protected final CassettoController.PagamentoListner startInsertWithoutSavePay = new CassettoController.PagamentoListner() {

        @Override
        public void CompletePagamento(double totalePagato, double totaleDaPagare) {
            // Each callback first closes the cassetto progress dialog if it is showing, so it
            // never stays open after the drawer answers.
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();

            // A total paid of zero or less is treated as a cancelled operation. A positive total
            // does not reach startInsertWithoutSave here.
            if (totalePagato <= 0)
                startInsertWithoutSave.CancelComunication(getString(R.string.operationCancel));

        }

        @Override
        public void RimuovereMonete() {

        }

        @Override
        public void ResetCassetto(boolean emptyCasette) {
            // The progress dialog is only closed when the reset is not emptying the cassette.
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
            // The resetComunication flag is passed on unchanged, and the dialog type is not used.
            startInsertWithoutSave.ErrorComunication(error, resetComunication, null);
        }

        @Override
        public void ShowPopUpMessage(String messaggio, View.OnClickListener onClickListener) {
            // The previous verification popup is closed before a new one is made, so at most one
            // is on screen. The click listener passed in is not attached.
            if (customPopupWindowVerification != null && customPopupWindowVerification.isShowing())
                customPopupWindowVerification.dismiss();

            customPopupWindowVerification = new CustomPopupWindow(BancoAbstractActivity.this, getResources().getString(R.string.warning), messaggio, 0, DialogType.WARNING);
            // Anchored bottom centre of the whole window, offset 5 px horizontally and 50 px
            // vertically.
            customPopupWindowVerification.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
        }

        @Override
        public void CancelPagamento() {
            if (progressDialogCassetto != null && progressDialogCassetto.isShowing())
                progressDialogCassetto.dismiss();
            // A cancel always ends the insert with the same operation-cancelled text that a zero
            // payment gives.
            startInsertWithoutSave.CancelComunication(getString(R.string.operationCancel));
        }
    };

}
