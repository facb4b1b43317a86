package it.brasabex.mobipos.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.products.NewOrEditProductDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.interfaces.banco.IGenericResponse;
import it.brasabex.mobipos.interfaces.drawer.IDrawerInventory;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.RemoteProductsWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Base screen for the counter sale. Subclasses supply the layout, calculator and the loading and
 * handler hooks this class calls.
 */
public abstract class BancoAbstractActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {
    //WIDGET
    protected NavigationView navigationView;
    protected ScrollView topOne;
    protected ImageView hideImage;
    protected LinearLayout hideSelector;
    protected HorizontalScrollView linearLayoutGestioneOperatori;
    protected LinearLayout toolBarScrollerGestioneOperatori;
    protected LinearLayout linearLayoutTastiBilancia;
    protected LinearLayout categoryHistory;
    protected LinearLayout toolBarScroller;
    protected Button scontrinoContanti;
    protected Button scontrinoContanti2;
    protected Button scontrinoCarte;
    protected Button scontrinoCarte2;
    protected GridLayout productsLayout;
    protected RecyclerView listview;
    protected QuickAction funzioniQuickAction;
    protected EditText barcodeListener;
    protected Button subtotal;
    protected Button subtotal2;
    protected Button btnTara;
    protected Button btnBloccaTara;
    protected Button btnClearTara;
    protected Button btnZeroBalance;
    protected TextView importo_totale;
    protected TextView labelCurrency;
    protected TextView digits;
    protected ImageView statusCassa;
    protected ImageView statusBalance;

    //OPERATIONAL
    protected PuntoVendita pv;
    protected PuntoCassa pc;
    protected ActivationObject ao;
    protected Cassiere cassiere;
    protected double qty;
    protected DBHandler dbHandler;
    protected TaraObj taraObj;
    protected Listino listinoSelected;
    protected CalculatorView calculatorBanco = null;
    protected TreeNode<RaggruppamentoPulsante> currentRaggruppamento = null;
    protected boolean resizeMyCalc = false;
    protected boolean comeFromLogin = false;
    protected boolean firstClick = false;
    protected boolean categoryLoaded;
    protected boolean cassaSpenta = false;
    protected boolean usaBilanciaInLocale = false;
    protected FileManagerController fileManagerController;

    protected boolean activityIsLoad;

    /**
     * Only errors and cancellations reach the user. Completion and cash-fund updates are ignored,
     * so nothing is stored from this operation.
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
        // Only clearing activityIsLoad ends the loop. Interrupts are swallowed, so the thread can
        // take up to 20 s to notice. A Thread can be started only once.
        while (activityIsLoad) {
            try {
                Thread.sleep(20000L);
            } catch (InterruptedException e) {
            }
            // Re-checked after the sleep so no price-list check is posted once the activity has
            // stopped loading.
            if (activityIsLoad) {
                runOnUiThread(() -> checkListinoPianificazione(false));
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Some devices need the reversed landscape orientation; all others use normal landscape.
        if (MobiposController.needToRotateWyCash()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The screen stays on while this window is visible, so the till never dims during a sale.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Defaults to true when the preference was never saved.
        resizeMyCalc = (boolean) Utils.LoadPreferences("show_tastiera",this,"boolean",true);

        dbHandler = DBHandler.getInstance(this);

        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        // The CASH_REGISTER_IS_ACTIVE extra is stored as cassaSpenta and NO_BALANCE as
        // usaBilanciaInLocale. A missing extra leaves both false.
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromLogin = getIntent().getBooleanExtra("come_from_login", false);

        fileManagerController = FileManagerController.getInstance(this);

        pv = MobiPOSApplication.getPv(this);
        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);

        // Subclasses inflate their layout here. It must run before every findViewById below, which
        // all assume these ids exist in it.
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

        // With no category keys, the first touch on topOne scrolls back to the top. Otherwise
        // topOneHandler() configures that area.
        if(pc.getTastiCategorie() == 0) {
            firstClick = true;
            topOne.setOnTouchListener(backToTop);
        }else{
            topOneHandler();
        }

        // Scale keys are hidden when the till has no scale codes.
        if(pc.getCodiciBilancia() == 0)
            linearLayoutTastiBilancia.setVisibility(View.GONE);


        funzioniQuickAction = new QuickAction(BancoAbstractActivity.this, 1);

        setStatusBalance(usaBilanciaInLocale);

        loadDrawerAndTool();

        // Every new session starts with quantity 1 and the stored tare.
        qty = 1;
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
        
        // The drawer state is logged only when a drawer configuration exists, since
        // checkDrawerIsActive() is not consulted otherwise.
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

        unsetRefund();

        initializeBarcode();
        preimpostaTara();
        initializePresentationDisplay();
        checkStatusCassa();

        // Requested after barcode, tare and display setup so scanner input goes to the hidden
        // barcode field from the start.
        barcodeRequestFocus();

        // calculatorBanco starts null and is dereferenced here, so setContentView() or one of the
        // init hooks called above must assign it.
        calculatorBanco.setTxtToWrite(digits);
        calculatorBanco.addStringsToIgnore(getString(R.string.resto), getString(R.string.reso), getString(R.string.resolower));
        calculatorBanco.addClickListner(tastoCliccato -> MainLogger.getInstance(BancoAbstractActivity.this).writeLog(cassiere,"CLICCATO TASTO "+tastoCliccato.getTag()));
        // Weighed quantities use at least 3 decimals: with getDecimali() at 2 the calculator still
        // takes 3.
        calculatorBanco.setAPeso(Math.max(3,getDecimali()));

        getAnchorCustomPop();

        hideShowNumericHandler();
    }

    /**
     * Ricavo importo TOT dai digits
     * @return Il totale da Digits
     */
    protected double getTotaleByDigits(){
        // Empty input, or text holding the change or refund label, counts as 0. A lone trailing
        // "X" (quantity typed, no price yet) is dropped, so "3X" gives 3. With "qty X price",
        // quantity is rounded to 3 decimals, price to getDecimali(), then the product again: with
        // 2 decimals, "2X1.25" gives 2.50.
        String prezzo = getDigits();
        if(prezzo.isEmpty() || prezzo.contains(getString(R.string.resto)) || prezzo.contains(getString(R.string.reso)))
            prezzo = "0";
        if(prezzo.endsWith("X"))
            prezzo = prezzo.replace("X","");
        if(prezzo.contains("X")) {
            // Splits the widget text, not prezzo. Only the first two pieces are used, so anything
            // after a second "X" is ignored.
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
        switch (v.getId()) {
            case R.id.hideSelector:
                hideShowNumericHandler();
                break;
            case R.id.status_cassa:
                // Tapping the status icon clears the off flag first, so checkStatusCassa() retries
                // instead of keeping the old state.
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
                // Categories load only when not already loaded, so repeated taps don't rebuild
                // them.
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
        // Anchored to the root view, bottom-centre, 5 px right and 50 px up, so it sits above the
        // bottom bar whatever view triggered it.
        popUp.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
    }

    /**
     * Product long-press menu. Entries depend on the cashier's add, edit and delete rights, and
     * menu products can't be duplicated or edited.
     */
    protected void showQuickActionProducts(final Prodotto prodotto, final View v){
        QuickAction quickAction = new QuickAction(BancoAbstractActivity.this, 1);
        ICommunication iCommunication = new ICommunication() {
            @Override
            public void SuccessCommunication() {
                new ProductsLoaderWorker(BancoAbstractActivity.this, null, currentRaggruppamento).execute();
            }

            @Override
            public void ErrorCommunication(int codeError) {
                // Every error message hands focus back to the barcode field on dismissal, so
                // scanner input keeps landing there.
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
                    // A null product opens the dialog in create mode. Every case here calls
                    // currentRaggruppamento.getValue(), so a grouping must already be selected.
                    final NewOrEditProductDialog aggiungiProdottoDialog = new NewOrEditProductDialog(BancoAbstractActivity.this, cassiere, null, listinoSelected, currentRaggruppamento.getValue());
                    // Closing the dialog reloads the grid for the current grouping, whether or not
                    // anything was saved.
                    aggiungiProdottoDialog.setOnDismissListener(dialog -> new ProductsLoaderWorker(BancoAbstractActivity.this, currentRaggruppamento).execute());
                    aggiungiProdottoDialog.show();
                    break;
                case 4:
                    // Duplication edits a copy of the product and passes the source id separately,
                    // leaving the shown product untouched.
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
                    // Deletion runs remotely with the "D" operation. The grid reloads only through
                    // iCommunication on success.
                    deleteCnf.setPositiveButton(R.string.yesDelete, v1 -> new RemoteProductsWorker(BancoAbstractActivity.this, "D", prodotto, iCommunication).execute());
                    deleteCnf.setNegativeButton(R.string.cancel, v12 -> BancoAbstractActivity.this.barcodeRequestFocus());
                    deleteCnf.show();
                    break;
            }
        });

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
        // A null response shows a generic error and leaves cassaSpenta alone. Any real response
        // sets cassaSpenta to its failure state and refreshes the status icon, even on success.
        return response -> {
            boolean success;
            CustomDialog customDialog;

            if(response == null) {
                success = false;
                customDialog = new CustomDialog(BancoAbstractActivity.this, R.string.warning, R.string.generic_error, DialogType.ERROR);
            }else{
                success = response.isSuccess();
                // Built for every non-null response but shown only on failure.
                customDialog = new CustomDialog(BancoAbstractActivity.this, DialogType.ERROR, response.getErrorMessage());
                cassaSpenta = !response.isSuccess();
                checkStatusCassa();
            }

            if(success){
                // Success completes at once with code 0, without any dialog.
                iOperation.completeOperation(0,"");
            }else{
                // On failure the caller gets -1 only after the dialog is dismissed, and barcode
                // focus is restored first.
                customDialog.setOnDismissListener(dialog -> {
                    barcodeRequestFocus();
                    iOperation.completeOperation(-1, "");
                });
                customDialog.show();
            }
        };
    }

}
