/*
 * Shows the Sala list as a horizontal strip of LinearSala views and the Tavolo views of the
 * selected Sala, then routes Tavolo clicks to the ordering screen or to table operations. onCreate
 * builds the menus from the Cassiere's permissions and posts a SaleLoaderWorker; that worker
 * restores the last Sala from preferences and starts a TavoliLoaderWorker, which lays out Tavolo
 * views in a grid, or at positions from a CFSala layout when one is loaded. The selected Sala is
 * kept in backButton's tag. FUNCTIONS, click, tavoloSorgente and tavoloDestinazione form a mode
 * state that the next Tavolo click consumes inside remoteClickTavolo, and isUpdating stops reloads
 * from overlapping. EventBus events are received only between onResume and onPause; they trigger
 * reloads, call popups and notification icons.
 */
package it.brasabex.mobipos.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.library.printerlibrary.axon.InfoDeviceAxon;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.CallIncomingDialog;
import it.brasabex.mobipos.dialogs.CallPopupWindow;
import it.brasabex.mobipos.dialogs.ComunicazioniDialog;
import it.brasabex.mobipos.dialogs.ConfSalaDialog;
import it.brasabex.mobipos.dialogs.DividiTavoloDialog;
import it.brasabex.mobipos.dialogs.InfoTavoloDialog;
import it.brasabex.mobipos.dialogs.LegendaDialog;
import it.brasabex.mobipos.dialogs.MovimentiOnlineDialog;
import it.brasabex.mobipos.dialogs.SelectContiDialog;
import it.brasabex.mobipos.dialogs.StatusCasseDialog;
import it.brasabex.mobipos.dialogs.admin.BackupRecoveryDialog;
import it.brasabex.mobipos.dialogs.admin.DatabaseDialog;
import it.brasabex.mobipos.dialogs.admin.InfoDialog;
import it.brasabex.mobipos.dialogs.admin.SettingsDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditAsportoDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditPrenotazioneDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditSalaDialog;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditTavoloDialog;
import it.brasabex.mobipos.dialogs.asporto.AsportoCalendarDialog;
import it.brasabex.mobipos.dialogs.booking.ElencoPrenotazioniTavoloDialog;
import it.brasabex.mobipos.dialogs.booking.PlannerBookingDialog;
import it.brasabex.mobipos.dialogs.choice.OperatoriChoiceDialog;
import it.brasabex.mobipos.dialogs.choice.RFChoiceDialog;
import it.brasabex.mobipos.dialogs.comande.AvailabilityComandePrintersDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.distinta.DistintaCassaDialog;
import it.brasabex.mobipos.dialogs.estore.OrdiniCalendarDialog;
import it.brasabex.mobipos.dialogs.estore.deliverect.MenuEstoreOtherChannelsDialog;
import it.brasabex.mobipos.dialogs.estore.menudigitale.OrdiniDialog;
import it.brasabex.mobipos.dialogs.estore.mobipos.MenuEstoreDialog;
import it.brasabex.mobipos.dialogs.fiscal.CashRegisterFunctionsOp;
import it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialog;
import it.brasabex.mobipos.dialogs.kiosk.MenuKioskDialog;
import it.brasabex.mobipos.dialogs.magazzino.ControlloEsistenzaDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.gui.LinearSala;
import it.brasabex.mobipos.gui.TavoloLayout;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.interfaces.dialog.IDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.mobipos.models.configurazione.sala.CFTavolo;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.ButtonImagesSyncWorker;
import it.brasabex.mobipos.workers.TransferRSEWorker;
import it.brasabex.mobipos.workers.risto.RemoteTableClickWorker;
import it.brasabex.mobipos.workers.risto.gestsale.RemoteRoomsWorker;
import it.brasabex.mobipos.workers.risto.gestsale.RemoteTablesWorker;
import it.brasabex.mobipos.workers.risto.gestsale.StampaResocontoTavoloWorker;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GestioneSale activity
 */
public class GestioneSaleActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /********************* ATTRIBUTES *************************************/
    // Cassiere object
    private Cassiere cassiere;
    //open asporto
    private boolean openAsporto;
    // CASH REGISTER INFO
    private boolean cassaIsActive;
    //******************* DATABASE - FILE-MANAGER ******************************************************/
    // DB  Handler
    private DBHandler dbHandler;
    // FM controller
    private FileManagerController fileManagerController;
    // ******************** ACTIVATION OBJECT *****************************/
    private ActivationObject activationObject;
    /**
     * Sale-point and till configuration, read in onCreate and read again in onResume. Most menu
     * visibility rules and shared-Sala decisions in this activity come from their flags.
     */
    private PuntoVendita puntoVendita;
    private PuntoCassa puntoCassa;

    // LAYOUT TAVOLI CONTAINER
    private GridLayout tableLayout;
    /**
     * Used instead of tableLayout when the selected Sala has a CFSala layout: its Tavolo views are
     * placed from their CFTavolo, and it may get a background bitmap decoded from the layout's
     * base64 image.
     */
    private RelativeLayout llRelative;

    // SCROLLVIEWSALE ELENCO SALE
    private LinearLayout scrollElencoSale;

    // PRESENTATION DISPLAY
    private PresentationDisplay presentationDisplay;

    /************************************ GUI ELEMENTS *******************/
    private HorizontalScrollView horizontalScrollView;
    /**
     * Besides opening the banco, this button's tag holds the currently selected Sala, and every
     * reload reads it from there. The tag is empty until SaleLoaderWorker or a Sala click sets it,
     * which is why callers test instanceof Sala before casting.
     */
    private Button backButton;
    /**
     * Visible only when the sale point shares Sale and MobiPOSApplication.getActiveSale reports
     * false (see checkActiveSale). Clicking it opens StatusCasseDialog and reloads the Sala list
     * when that dialog closes.
     */
    private ImageButton btSaleTurnOnline;
    /************************************ PIECE CALL *********************/
    protected CallPopupWindow callPopupWindow;

    // ****************                SPOST TAVOLO E DIVIDI TAVOLO           **********************+
    private int FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
    /**
     * Step counter for the two-click operations (sposta, unisci): 1 means the next Tavolo click
     * picks the source, 2 means it picks the destination. The workers set it back to 0 when they
     * finish.
     */
    private int click = 0;
    /**
     * Source and destination of a sposta or unisci, filled by the remoteClickTavolo callback and
     * read by SpostaTavoloWorker or UnisciTavoloWorker on both threads. The workers clear them to
     * null when they finish.
     */
    private Tavolo tavoloSorgente;
    private Tavolo tavoloDestinazione;

    /********************************* POPUP CONFIGURATION *****************/
    private CustomPopupWindow customPopupNoTav;
    /**
     * Null until onCreateOptionsMenu runs. updateCallIncoming and checkActiveSale skip their menu
     * updates while it is null.
     */
    private Menu optionMenu;
    /**
     * True from TavoliLoaderWorker.onPreExecute until its onPostExecute. Most reload triggers skip
     * while it is set, so only one Tavolo load runs at a time. SaleLoaderWorker treats it as a
     * reason to show the no-Sale message instead of loading Tavoli.
     */
    private boolean isUpdating = false;
    /**
     * Built once in onCreate. Its action ids select the mode written to FUNCTIONS or start a
     * direct action such as refresh or legend.
     */
    private QuickAction functionsQuickAction;
    /**
     * Passed to getTavoliByIdSala as a state filter; -1 means no filter. Set through
     * updateStatoMenuFilter from the legend dialog behind the filter menu item.
     */
    private int tavoloFilter = -1;
    /**
     * Kept so that a second planner is not opened while the first one is still showing.
     */
    private PlannerBookingDialog plannerBookingDialog;

    //save dialog
    public IDialog saveDialog;

    /**
     * The Cassiere must be read from the Intent first, because almost every menu item below
     * depends on its permission getters. The first Sala load runs 100 ms later through a Handler,
     * after onCreate has returned. TavoliLoaderWorker sizes grid tiles from tableLayout's width,
     * which is 0 until the view has been laid out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to landscape; reverse landscape is used when
        // MobiposController.needToRotateWyCash() returns true.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.gestione_sale_main);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ///******************************** GETTING CASSIERE PASSED BY PREVIOUS ACTIVITY ******************/
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        // When true, onCreateOptionsMenu triggers the asporto menu action as soon as the menu
        // exists.
        openAsporto = getIntent().getBooleanExtra("SRZ_OPEN_ASPORTO", false);
        // Not used here except to be forwarded: createIntent and the asporto branch of
        // openCallPopUp put it back into every launched Intent.
        cassaIsActive = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);

        //******************************* DB HANDLER ******************************************************/
        dbHandler = DBHandler.getInstance((this));
        //******************** FILE MANAGER CONTROLLER **************************************************/
        fileManagerController = FileManagerController.getInstance(this);
        //******************************* ACTIVIATION OBJECT  *******************************************/
        activationObject = MobiPOSApplication.getAo(this);
        puntoVendita = MobiPOSApplication.getPv(this);
        puntoCassa = MobiPOSApplication.getPc(this);
        // The logged-Cassiere write to the database runs on a plain background thread, so onCreate
        // does not wait for it.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();
        //******************************* TOOLBAR IMPLEMENTATION ***********************************/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // tavoli container sale container
        ScrollView svTavoli =  findViewById(R.id.TavoliScrollView);

        // On API 33 and above back is routed through the OnBackInvokedDispatcher; older versions
        // reach closeApp through onKeyDown.
        registerOnBack();

        scrollElencoSale =  findViewById(R.id.scrollviewSale);
        btSaleTurnOnline = findViewById(R.id.btSaleTurnOnline);

        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        // A long press on the Sala strip offers adding a Sala. The new Sala starts empty but
        // copies the listino and coperto-obbligatorio flag of the Sala in backButton's tag. On
        // dismiss launchRemoteRooms("N", ...) runs, and it does nothing when the dialog returns no
        // Sala.
        final GestureDetector.SimpleOnGestureListener salaGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                QuickAction mQuickAction = new QuickAction(GestioneSaleActivity.this, QuickAction.VERTICAL);
                mQuickAction.setOnActionItemClickListener((source, pos, actionId) -> {
                    switch (actionId) {
                        case 1:
                            Sala salaSelectd = (Sala) backButton.getTag();
                            NewOrEditSalaDialog dialog = new NewOrEditSalaDialog(GestioneSaleActivity.this, new Sala("", 0, salaSelectd.getIdListino(), salaSelectd.getCopertoObbligatorio() ? 1 : 0, 0));
                            dialog.setOnDismissListener(dialogInterface -> launchRemoteRooms("N", dialog.getSelectedSala()));
                            dialog.show();
                            break;
                    }
                });
                // Without the add-Sala permission the quick action is never shown, so the long
                // press does nothing.
                if (cassiere.getAddSala()) {
                    ActionItem addItem = new ActionItem(1, getResources().getString(R.string.addSala), getResources().getDrawable(R.drawable.ic_add, getTheme()));
                    mQuickAction.addActionItem(addItem);
                    mQuickAction.show(horizontalScrollView);
                }
            }
        };

        // Same pattern for the Tavolo area: a long press on empty space offers a new Tavolo bound
        // to the id of the currently selected Sala, sent through launchRemoteTables("N", ...) when
        // the dialog closes.
        final GestureDetector.SimpleOnGestureListener tavoloGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                QuickAction mQuickAction = new QuickAction(GestioneSaleActivity.this, QuickAction.VERTICAL);
                mQuickAction.setOnActionItemClickListener((source, pos, actionId) -> {
                    switch (actionId) {
                        case 1:
                            Sala salaSelectd = (Sala) backButton.getTag();
                            Tavolo tavolo = new Tavolo("", 0, 0, salaSelectd.getId(), 1, 0, 0, 0, 0, 0);
                            NewOrEditTavoloDialog dialog = new NewOrEditTavoloDialog(GestioneSaleActivity.this, tavolo);
                            dialog.setOnDismissListener(dialogInterface -> launchRemoteTables("N", dialog.getSelectedTavolo()));
                            dialog.show();
                            break;
                    }
                });
                if (cassiere.getAddTavolo()) {
                    ActionItem addItem = new ActionItem(1, getResources().getString(R.string.addTavolo), getResources().getDrawable(R.drawable.ic_add, getTheme()));
                    mQuickAction.addActionItem(addItem);
                    mQuickAction.show(tableLayout);
                }
            }
        };

        // The detectors get raw touch events from the touch listeners below. Each listener returns
        // the detector's result, so scrolling keeps working when no gesture is recognised.
        final GestureDetector salaDetector = new GestureDetector(this, salaGestureListener);
        final GestureDetector tavoloDetector = new GestureDetector(this, tavoloGestureListener);

        horizontalScrollView.setOnTouchListener(((view, motionEvent) -> salaDetector.onTouchEvent(motionEvent)));

        // container tavoli
        tableLayout = findViewById(R.id.tableLayout);
        llRelative = findViewById(R.id.llRelative);
        // Long presses are caught on the ScrollView wrapping the Tavolo containers, not on the
        // containers themselves.
        svTavoli.setOnTouchListener(((view, motionEvent) -> tavoloDetector.onTouchEvent(motionEvent)));

        backButton = findViewById(R.id.backButton);
        // One listener serves both buttons and dispatches on the view id.
        View.OnClickListener onClick = view -> {
            int viewId = view.getId();
            if (viewId == R.id.backButton) {
                // With operator management on and the preconto mode set to
                // PRECONTO_STAMPA_TRASMETTI_ORDINE, an operator must be picked before the banco
                // opens. The chosen operator replaces cassiere for the rest of this activity, so
                // later createIntent calls carry it. If no operator is chosen (tag null) nothing
                // opens.
                if (puntoVendita.getGestioneOperatori() && puntoCassa.getFunzionePreconto() == PuntoCassa.PRECONTO_STAMPA_TRASMETTI_ORDINE) {
                    new OperatoriChoiceDialog(this, v -> {
                        if (v.getTag() != null) {
                            cassiere = (Cassiere) v.getTag();
                            openBanco();
                        }
                    }, true).show();
                } else
                    openBanco();
            } else if (viewId == R.id.btSaleTurnOnline) {
                StatusCasseDialog dialog = new StatusCasseDialog(GestioneSaleActivity.this, puntoCassa, null);
                // Closing the till-status dialog always rebuilds the Sala list, because the
                // shared-Sala state may have changed.
                dialog.setOnDismissListener(dialog1 -> new SaleLoaderWorker(GestioneSaleActivity.this).execute());
                dialog.show();
            }
        };

        backButton.setOnClickListener(onClick);
        btSaleTurnOnline.setOnClickListener(onClick);

        // Item ids 1 to 12 (except 7) are added here only when the Cassiere or till allows them.
        // The click listener below maps each id to a mode in FUNCTIONS or to a direct action.
        functionsQuickAction = new QuickAction(this, QuickAction.VERTICAL);
        ActionItem legendaItm = new ActionItem(4, getResources().getString(R.string.legend), getResources().getDrawable(R.drawable.ic_legend, getTheme()));
        functionsQuickAction.addActionItem(legendaItm);
        ActionItem refreshItm = new ActionItem(3, getResources().getString(R.string.udapteSala), getResources().getDrawable(R.drawable.ic_refresh, getTheme()));
        functionsQuickAction.addActionItem(refreshItm);
        if (cassiere.getSvuotaTavolo()) {
            ActionItem clearItem = new ActionItem(1, getResources().getString(R.string.clearTavolo), getResources().getDrawable(R.drawable.ic_delete_table, getTheme()));
            functionsQuickAction.addActionItem(clearItem);
        }
        if (cassiere.getDividiTavolo()) {
            ActionItem dividiItm = new ActionItem(2, getResources().getString(R.string.divideTavolo), getResources().getDrawable(R.drawable.ic_split, getTheme()));
            functionsQuickAction.addActionItem(dividiItm);
        }
        if (cassiere.getSpostaTavolo()) {
            ActionItem spostaItm = new ActionItem(5, getResources().getString(R.string.moveTavolo), getResources().getDrawable(R.drawable.ic_move, getTheme()));
            functionsQuickAction.addActionItem(spostaItm);
        }
        if (cassiere.getUnisciTavolo()) {
            ActionItem unisciItm = new ActionItem(6, getResources().getString(R.string.joinTavolo), getResources().getDrawable(R.drawable.ic_merge, getTheme()));
            functionsQuickAction.addActionItem(unisciItm);
        }

        // The resoconto item needs a fiscal ECR model configured, since printing builds a
        // ModelPrinter from that model id.
        if (puntoCassa.getIdModelloEcr() > 0) {
            ActionItem resoItm = new ActionItem(11, getResources().getString(R.string.printResTavolo), getResources().getDrawable(R.drawable.ic_preconto, getTheme()));
            functionsQuickAction.addActionItem(resoItm);
        }
        ActionItem itemInfoTavolo = new ActionItem(8, getResources().getString(R.string.infoTavolo), getResources().getDrawable(R.drawable.ic_popup, getTheme()));
        functionsQuickAction.addActionItem(itemInfoTavolo);
        if (cassiere.getSvuotaTuttiTavoli()) {
            ActionItem itemSvuotaTavoli = new ActionItem(9, getResources().getString(R.string.clearTavoli), getResources().getDrawable(R.drawable.ic_delete, getTheme()));
            functionsQuickAction.addActionItem(itemSvuotaTavoli);
        }
        if (cassiere.getConfiguraSala()) {
            ActionItem setting = new ActionItem(10, getResources().getString(R.string.settingsSala), getResources().getDrawable(R.drawable.ic_settings, getTheme()));
            functionsQuickAction.addActionItem(setting);
        }
        // Offered only when the sale point shares Sale and the Cassiere may disable that sharing.
        if (puntoVendita.isCondividiSale() && cassiere.getDisabilitaCondivisioneSale()) {
            ActionItem disfasaSale = new ActionItem(12, getResources().getString(R.string.condSale), getResources().getDrawable(R.drawable.ic_settings, getTheme()));
            functionsQuickAction.addActionItem(disfasaSale);
        }

        // Mode items toggle: choosing the active mode again resets FUNCTIONS to NOTHING, and
        // choosing another mode replaces it. The mode does nothing until the next Tavolo click,
        // which remoteClickTavolo handles. Each activation shows a tooltip on the functions icon
        // saying what to select next.
        functionsQuickAction.setOnActionItemClickListener((source, pos, actionId) -> {
            switch (actionId) {
                case 11:
                    if (FUNCTIONS != Parameters.GEST_SALE_RESOCONTO_TAV) {
                        FUNCTIONS = Parameters.GEST_SALE_RESOCONTO_TAV;
                        showToolTip(R.string.selectResocontoTavolo);
                    } else {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    }
                    break;
                // The chosen Sala goes to SaleConfigurationActivity with its cfLayout set to null,
                // so the extra carries the Sala without its loaded layout.
                case 10:
                    ConfSalaDialog settingsDialog = new ConfSalaDialog(this);
                    settingsDialog.setOnDismissListener(dialogInterface -> {
                        if (settingsDialog.getSelectedSala() != null) {
                            Intent confSalasesIntent = createIntent(SaleConfigurationActivity.class);
                            settingsDialog.getSelectedSala().setCfLayout(null);
                            confSalasesIntent.putExtra("SRZ_OBJ_SALA_SALECTED", settingsDialog.getSelectedSala());
                            ActivityController.goTo(GestioneSaleActivity.this, confSalasesIntent);
                        }
                    });
                    settingsDialog.show();
                    break;
                // Clearing every Tavolo asks for confirmation first, then runs SvuotaTavoliWorker
                // on the Sala in backButton's tag.
                case 9:
                    ConfirmDialog svuotaTuttiTavoli = new ConfirmDialog(this);
                    svuotaTuttiTavoli.setTitle(R.string.warning);
                    svuotaTuttiTavoli.setSubtitle(R.string.clearTavoliConfirm);
                    svuotaTuttiTavoli.setPositiveButton(R.string.yesnext, view -> {
                        if (backButton.getTag() instanceof Sala) {
                            new SvuotaTavoliWorker(this, (Sala) backButton.getTag()).execute();
                        }
                    });
                    svuotaTuttiTavoli.setNegativeButton(R.string.no, null);
                    svuotaTuttiTavoli.show();
                    break;
                case 8:
                    if (FUNCTIONS != Parameters.GEST_SALE_FUNC_INFO) {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_INFO;
                        showToolTip(R.string.selectInfoTavolo);
                    } else
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    break;
                // Sposta and unisci also set click to 1, so the next Tavolo click is taken as the
                // source.
                case 5:
                    if (FUNCTIONS != Parameters.GEST_SALE_FUNC_SPOSTA) {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_SPOSTA;
                        showToolTip(R.string.selectMoveTavolo);
                        click = 1;
                    } else
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    break;
                case 6:
                    if (FUNCTIONS != Parameters.GEST_SALE_FUNC_UNISCI) {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_UNISCI;
                        showToolTip(R.string.selectJoinTavolo);
                        click = 1;
                    } else
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    break;
                // A manual refresh passes true for the third argument, so TavoliLoaderWorker does
                // not send the shared-Sala update request to the other tills.
                case 3:
                    if (backButton.getTag() instanceof Sala && !isUpdating) {
                        new TavoliLoaderWorker(this, (Sala) backButton.getTag(), true).execute();
                    }
                    break;
                case 1:
                    if (FUNCTIONS != Parameters.GEST_SALE_FUNC_SVUOTA) {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_SVUOTA;
                        showToolTip(R.string.selectClearTavolo);
                    } else {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    }
                    break;
                case 2:
                    if (FUNCTIONS != Parameters.GEST_SALE_FUNC_DIVIDI) {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_DIVIDI;
                        showToolTip(R.string.selectDivideTavolo);
                    } else {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    }
                    break;
                case 4:
                    LegendaDialog legendaDialog = new LegendaDialog(this, LegendaDialog.TipoLegenda.SALE);
                    legendaDialog.show();
                    break;
                case 12:
                    StatusCasseDialog dialogSale = new StatusCasseDialog(GestioneSaleActivity.this, puntoCassa);
                    dialogSale.setOnDismissListener(dialog -> new SaleLoaderWorker(GestioneSaleActivity.this).execute());
                    dialogSale.show();
                    break;
                case 7:
                    if (FUNCTIONS != Parameters.GEST_SALE_FUNC_PRENOTA) {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_PRENOTA;
                        showToolTip(R.string.selectBookTavolo);
                    } else {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    }
                    break;
            }
        });

        //******************************************* NAVIGATION DRAW AND MENU ************************************/

        // MENU & INFO
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's hamburger icon to the drawer; syncState sets the icon to match the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // drawer layout menu
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // The erase-tables item needs the svuota-tabelle permission and is hidden when the sale
        // point's country description equals "malta" (case-insensitive). A country id of 0 skips
        // the country lookup.
        navigationView.getMenu().findItem(R.id.nav_erease_table).setVisible((cassiere.getSvuotaTabelle() &&
                (puntoVendita.getCountryId() == 0 || !dbHandler.getCountryBy(new FiltroCountry(puntoVendita.getCountryId(), "")).getDescription().equalsIgnoreCase("malta"))));
        if (cassiere.getConsultaEsistenza() == -1)
            navigationView.getMenu().findItem(R.id.nav_controllo_esistenza).setVisible(false);

        // The warehouse group appears when any one of its child permissions is granted, and
        // individual children are hidden separately below.
        navigationView.getMenu().findItem(R.id.menu_magazzino).setVisible(cassiere.getConsultaEsistenza() != -1 || cassiere.isCreaMagazzino() || cassiere.isConsultaMagazzino() || cassiere.getGestioneScarto() || cassiere.getConsultaScarto());
        if (!cassiere.isConsultaMagazzino() && !cassiere.isCreaMagazzino())
            navigationView.getMenu().findItem(R.id.nav_gestione_magazzino).setVisible(false);
        // Kiosk, menu and availability items need both the matching activation module and at least
        // one Cassiere permission.
        navigationView.getMenu().findItem(R.id.menu_kiosk).setVisible(activationObject.isModuloKiosk() && (cassiere.isKioskOfflineMode() || cassiere.isKioskProductsAvailability() || cassiere.isKioskRemoteCommands()));
        navigationView.getMenu().findItem(R.id.menu_ristomenu).setVisible(activationObject.isModuloMobiMenu() && cassiere.isRistomenuGestione() && activationObject.isModuloRistorazione());
        navigationView.getMenu().findItem(R.id.nav_ristomenuproducts_availability).setVisible(activationObject.isModuloMobiMenu() && cassiere.isRistomenuProductsAvailability() && activationObject.isModuloRistorazione());
        navigationView.getMenu().findItem(R.id.nav_elenco_kiosk).setVisible(activationObject.isModuloKiosk() && (cassiere.isKioskOfflineMode() || cassiere.isKioskRemoteCommands()));
        navigationView.getMenu().findItem(R.id.nav_kioproducts_availability).setVisible(activationObject.isModuloKiosk() && cassiere.isKioskProductsAvailability());
        navigationView.getMenu().findItem(R.id.menu_presa_comanda).setVisible(cassiere.isPresaComandaProductsAvailability() && puntoCassa.getServerAndroid() && activationObject.isModuloRistorazione());
        navigationView.getMenu().findItem(R.id.menu_stampanti_comande).setVisible(cassiere.isManageStampantiComande());
        // The estore group shows either for order management on an estore sale point or for the
        // availability permissions when the sale point also has the other-channel flag on.
        navigationView.getMenu().findItem(R.id.menu_estore).setVisible((cassiere.getGestioneOrdiniEstore() && puntoVendita.getEstore()) || ((cassiere.isDeliverectProductsAvailability() || cassiere.isDeliverectShopAvailability()) && puntoVendita.getEstore() && puntoVendita.isDeliverect()));
        // These two order items are always hidden here; orders are reached through the delivery
        // notification icon instead (see onEvent).
        navigationView.getMenu().findItem(R.id.nav_ordini_estore).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_ordini_ristomenu).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_gestione_estore_channels).setVisible((cassiere.isDeliverectProductsAvailability() || cassiere.isDeliverectShopAvailability()) && puntoVendita.getEstore() && puntoVendita.isDeliverect());
        navigationView.getMenu().findItem(R.id.nav_gestione_estore).setVisible(cassiere.isEstoreProductsAvailability() && puntoVendita.getEstore());
        navigationView.getMenu().findItem(R.id.nav_gestione_scarto).setVisible(cassiere.getGestioneScarto() && cassiere.getConsultaScarto());
        navigationView.getMenu().findItem(R.id.nav_rapporto_finanziario).setVisible(cassiere.getConsultaRapportoFinanziario());
        navigationView.getMenu().findItem(R.id.nav_backup).setVisible(puntoCassa.getLocalBackup());
        navigationView.getMenu().findItem(R.id.nav_settings).setVisible(cassiere.getVerificaConfigurazione());
        // With proforma invoicing the two invoice items keep their targets but get proforma
        // titles.
        if (puntoCassa.getFatturaProforma()) {
            navigationView.getMenu().findItem(R.id.nav_fatture).setTitle(R.string.listProforme);
            navigationView.getMenu().findItem(R.id.nav_fatture_riepilogative).setTitle(R.string.m4Proforma);
        }
        if (!cassiere.getStampaFattura()) {
            navigationView.getMenu().findItem(R.id.nav_fatture).setVisible(false);
            navigationView.getMenu().findItem(R.id.nav_fatture_riepilogative).setVisible(false);
        }
        // With electronic payments active and a POS configuration present, the cash-register item
        // is retitled.
        if (activationObject.isModuloPagamentiElettronici() && puntoCassa.getAbstractPosConfiguration() != null)
            navigationView.getMenu().findItem(R.id.nav_func_cassa).setTitle(R.string.functionCassa);
        navigationView.getMenu().findItem(R.id.axon_configurazione).setVisible(puntoCassa.getIdModelloEcr() > 0);

        // Deferred first load; see the method comment for why it does not run inline.
        new Handler().postDelayed(() -> new SaleLoaderWorker(this).execute(), 100L);

        // Runs after all the visibility rules above, on the same NavigationView.
        MobiposController.populateNav(navigationView, this, puntoCassa, puntoVendita);
    }

    /**
     * Any dialog stored in saveDialog is dismissed when the activity pauses. Unregistering here
     * pairs with the register call in onResume, so RefreshUIEvent is only handled while this
     * screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (saveDialog != null)
            saveDialog.dismiss();
        ActivityController.onPauseApp();
        EventBus.getDefault().unregister(this);
    }

    //***********************************************************************************************//
    // ******************* METODI UTILI  *********************
    //***********************************************************************************************//

    //quando si clicca sul pulsante back si apre il banco
    private void openBanco() {
        // The banco is opened as a Tavolo built from the R.string.banco label with fixed numeric
        // arguments. It gets its riferimentoComanda from checkUniqIDTavolo for its own nConto and
        // is passed as SRZ_OBJ_TAVOLO to TavoloActivity.
        Tavolo bancoAsPreconto = new Tavolo(0, getResources().getString(R.string.banco), 0, 0, 0, 1, 0,
                0, 0, 0, 0);
        Intent tavoloActivity = createIntent(TavoloActivity.class);
        bancoAsPreconto.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(GestioneSaleActivity.this, bancoAsPreconto, bancoAsPreconto.getnConto()));
        tavoloActivity.putExtra("SRZ_OBJ_TAVOLO", bancoAsPreconto);
        ActivityController.goTo(GestioneSaleActivity.this, tavoloActivity);
    }

    /**
     * Uses the Tavolo's own nConto as the conto to open.
     */
    private void remoteClickTavolo(Tavolo tavolo) {
        remoteClickTavolo(tavolo, tavolo.getnConto());
    }

    /**
     * Every Tavolo click ends here. RemoteTableClickWorker first queries the other tills and
     * returns a status per PuntoCassa. Any non-empty combined status resets the mode and shows the
     * error. Otherwise the branch is chosen by FUNCTIONS, and the default NOTHING branch opens
     * TavoloActivity.
     */
    private void remoteClickTavolo(Tavolo thisTavolo, int contoCheck) {
        new RemoteTableClickWorker(this, thisTavolo, contoCheck, new IClickCondSaleHandler() {
            @Override
            public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> statusCassa) {
                if (!SaleController.concactStatusComSale(GestioneSaleActivity.this, statusCassa).isEmpty()) {
                    FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                    checkErrorSale(statusCassa);
                } else if (FUNCTIONS == Parameters.GEST_SALE_FUNC_SVUOTA) {
                    ConfirmDialog clearTavoloDialog = new ConfirmDialog(GestioneSaleActivity.this);
                    clearTavoloDialog.setTitle(R.string.warning);
                    clearTavoloDialog.setSubtitle(getResources().getString(R.string.clearTavoloMsg, thisTavolo.getDescrizione()));
                    clearTavoloDialog.setPositiveButton(R.string.yes, view -> {
                        boolean tavoloFree;
                        // A Tavolo with no united destination is cleared alone. A united one is
                        // cleared through its destination and source ids together, so both halves
                        // are freed.
                        if (thisTavolo.getIdUnitoDestinatario() == 0) {
                            MainLogger.getInstance(GestioneSaleActivity.this).writeLog(cassiere, "SVUOTA TAVOLO : " + thisTavolo.getDescrizione() + "(" + thisTavolo.getId() + ")");
                            tavoloFree = dbHandler.svuotaTavoloAndSetLibero(thisTavolo.getId(), thisTavolo.getIdSala(), true, 1);
                        } else {
                            MainLogger.getInstance(GestioneSaleActivity.this).writeLog(cassiere, "SVUOTA TAVOLO UNITO : " + thisTavolo.getIdUnitoDestinatario() + " + " + thisTavolo.getIdUnitoSorgente());
                            tavoloFree = dbHandler.svuotaTavoloAndSetLiberoUnito(thisTavolo.getIdUnitoDestinatario(), thisTavolo.getIdUnitoSorgente(), thisTavolo.getIdSala(), true);
                        }
                        // Cloud orders for the Tavolo are removed only after the database reports
                        // it free. The Tavolo list is then reloaded without the shared-status
                        // request.
                        if (tavoloFree) {
                            dbHandler.deleteOrdiniCloudByTavolo(thisTavolo.getId());
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            if (backButton.getTag() instanceof Sala && !isUpdating) {
                                Sala tempSala = (Sala) backButton.getTag();
                                new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, false).execute();
                            }
                        } else {
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.generic_error);
                        }
                    });
                    clearTavoloDialog.setNegativeButton(R.string.cancel, null);
                    clearTavoloDialog.show();
                } else if (FUNCTIONS == Parameters.GEST_SALE_FUNC_INFO) {
                    Sala sala = dbHandler.getSalaById(thisTavolo.getIdSala());
                    InfoTavoloDialog infoTavoloDialog = new InfoTavoloDialog(GestioneSaleActivity.this, thisTavolo, sala);
                    infoTavoloDialog.setOnDismissListener(dialogInterface -> FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING);
                    infoTavoloDialog.show();
                } else if (FUNCTIONS == Parameters.GEST_SALE_FUNC_PRENOTA) {
                    FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                } else if (FUNCTIONS == Parameters.GEST_SALE_FUNC_UNISCI) {
                    if (click == 1) {
                        tavoloSorgente = thisTavolo;
                        if (tavoloSorgente.getStato() == 2) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinErrorPreconto);
                            return;
                        }
                        if (tavoloSorgente.getIdUnitoDestinatario() != 0) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinErrorUnito);
                            return;
                        }
                        showToolTip(R.string.selectedDestTavolo);
                        click = 2;
                    } else if (click == 2) {
                        tavoloDestinazione = thisTavolo;
                        if (tavoloSorgente.getStato() == 2) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinErrorPreconto);
                            return;
                        }
                        if (tavoloDestinazione.getStato() == 2) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinErrorPreconto);
                            return;
                        }
                        if (tavoloSorgente.getIdUnitoDestinatario() != 0) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinErrorUnito);
                            return;
                        }
                        if (tavoloDestinazione.getIdUnitoDestinatario() != 0) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinErrorUnito);
                            return;
                        }
                        // Ids are compared, not objects, so clicking the source again counts as
                        // choosing the same Tavolo.
                        if (tavoloSorgente.getId() != tavoloDestinazione.getId()) {
                            new UnisciTavoloWorker(GestioneSaleActivity.this).execute();
                        } else {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.tavoloJoinSameError);
                        }
                    }
                } else if (FUNCTIONS == Parameters.GEST_SALE_FUNC_SPOSTA) {
                    if (click == 1) {
                        tavoloSorgente = thisTavolo;
                        showToolTip(R.string.selectedDestTavolo);
                        click = 2;
                    } else if (click == 2) {
                        tavoloDestinazione = thisTavolo;
                        if (tavoloSorgente.getIdUnitoDestinatario() != 0) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning
                                    , R.string.tavoloMoveErrorUnito);
                            return;
                        }
                        if (tavoloDestinazione.getIdUnitoDestinatario() != 0) {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning
                                    , R.string.tavoloMoveErrorUnito);
                            return;
                        }
                        if (tavoloDestinazione.getId() != tavoloSorgente.getId()) {
                            new SpostaTavoloWorker(GestioneSaleActivity.this).execute();
                        } else {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning
                                    , R.string.tavoloMoveSameError);
                        }
                    }
                } else if (FUNCTIONS == Parameters.GEST_SALE_FUNC_DIVIDI) {
                    if (thisTavolo.getStato() == 0)
                    {
                        DividiTavoloDialog dialogDivideTavolo = new DividiTavoloDialog(GestioneSaleActivity.this, cassiere, thisTavolo);
                        dialogDivideTavolo.setOnDismissListener(dialog -> {
                            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                            if (backButton.getTag() instanceof Sala && !isUpdating) {
                                Sala tempSala = (Sala) backButton.getTag();
                                new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, false).execute();
                            }
                        });
                        dialogDivideTavolo.show();
                    } else {
                        FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                        MessageController.generateMessage(GestioneSaleActivity.this,
                                DialogType.ERROR, R.string.warning, R.string.tavoloDivdeErrorMoviment);
                    }
                } else if (FUNCTIONS == Parameters.GEST_SALE_RESOCONTO_TAV) {
                    if (thisTavolo.getStato() == 0) {
                        MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.needProductOnResconto);
                    } else {
                        ModelloEcr modelloEcr = ModelloEcr.getModelloByID(puntoCassa.getIdModelloEcr());
                        String address = puntoCassa.getIpAddress();
                        ModelPrinter mp = new ModelPrinter(modelloEcr, address);
                        Sala sala = dbHandler.getSalaById(thisTavolo.getIdSala());
                        new StampaResocontoTavoloWorker(GestioneSaleActivity.this, cassiere, mp, thisTavolo, sala, 1).execute();
                    }
                    FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                } else {
                    Tavolo tavoloCheck = thisTavolo;
                    if (thisTavolo.getIdUnitoDestinatario() != 0)
                        tavoloCheck = dbHandler.getTavoloById(thisTavolo.getIdUnitoDestinatario());
                    if (contoCheck >= 1)
                        tavoloCheck.setnConto(contoCheck);
                    tavoloCheck.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(GestioneSaleActivity.this, tavoloCheck, tavoloCheck.getnConto()));
                    Intent tavoloActivity = createIntent(TavoloActivity.class);
                    tavoloActivity.putExtra("SRZ_OBJ_TAVOLO", tavoloCheck);
                    ActivityController.goTo(GestioneSaleActivity.this, tavoloActivity);

                }
            }

            // Worker failures only show the message; FUNCTIONS and click are left as they were.
            @Override
            public void errorOperation(String message) {
                MessageController.generateMessage(GestioneSaleActivity.this, DialogType.ERROR, GestioneSaleActivity.this.getString(R.string.warning), message);
            }
        }).execute();
    }

    //click tavolo gestisco se mostrare dialog di scelta conto o meno
    private void clickTavolo(Tavolo tavolo) {
        // A Tavolo with more than one conto normally asks which conto to open. While a mode is
        // active the dialog is skipped and contoCheck 0 is passed, so the mode branch gets the
        // Tavolo unchanged. When the dialog closes with conto 0, nothing opens. The chosen conto
        // is set on the united destination when there is one.
        if (tavolo.getnConto() > 1) {
            if (FUNCTIONS != Parameters.GEST_SALE_FUNC_NOTHING) {
                remoteClickTavolo(tavolo, 0);
                return;
            }
            SelectContiDialog d = new SelectContiDialog(this, tavolo);
            d.setOnDismissListener(dialog -> {
                Tavolo tavoloTmp = tavolo;
                if (tavoloTmp.getIdUnitoDestinatario() != 0)
                    tavoloTmp = dbHandler.getTavoloById(tavoloTmp.getIdUnitoDestinatario());
                if (d.getSelectedConto() != 0) {
                    tavoloTmp.setnConto(d.getSelectedConto());
                    remoteClickTavolo(tavoloTmp);
                }
            });
            d.show();
        } else
            remoteClickTavolo(tavolo);
    }

    /**
     * A negative id means no filter and paints the filter icon WhiteSmoke. Otherwise the color
     * comes from TavoloLayout.translateTableStatusColor. This reads optionMenu, so it can only run
     * after onCreateOptionsMenu.
     */
    public void updateStatoMenuFilter(int idStatoTav) {
        tavoloFilter = idStatoTav;
        LinearLayout layoutFilter = (LinearLayout) optionMenu.findItem(R.id.filterTavoli).getActionView();
        ImageView imgFilter = layoutFilter.findViewById(R.id.idStatoTavolo);
        if (idStatoTav < 0)
            imgFilter.setColorFilter(getResources().getColor(R.color.WhiteSmoke, getTheme()));
        else
            imgFilter.setColorFilter(getResources().getColor(TavoloLayout.translateTableStatusColor(idStatoTav), getTheme()));
    }

    // *******************************************************************************************************
    //********************************** OPTION ACTIVITY MENU *************************************************
    // *******************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both notification icons start hidden; onEvent shows them when deliveries or
        // communications arrive.
        optionMenu = menu;
        getMenuInflater().inflate(R.menu.menu_gestione_sale, menu);
        optionMenu.findItem(R.id.item_notification).setVisible(false);
        optionMenu.findItem(R.id.item_delivery_notification).setVisible(false);
        optionMenu.findItem(R.id.action_elenco_prenotazioni).setVisible(cassiere.getPrenotaTavolo());
        optionMenu.findItem(R.id.action_gestione_asporto).setVisible(puntoCassa.getGestioneAsporto(puntoVendita, this));
        // Opens the asporto calendar right away when the launching Intent asked for it.
        if (openAsporto)
            this.optionMenu.performIdentifierAction(R.id.action_gestione_asporto, 0);
        View viewFilter = optionMenu.findItem(R.id.filterTavoli).getActionView();

        // The filter icon opens the legend in pick mode. The picked view's Integer tag becomes the
        // state filter, and the current Sala is reloaded with it.
        viewFilter.setOnClickListener(view -> {
            LegendaDialog legendaDialog = new LegendaDialog(GestioneSaleActivity.this,
                    LegendaDialog.TipoLegenda.SALE, view1 -> {
                updateStatoMenuFilter((Integer) view1.getTag());
                if (backButton.getTag() instanceof Sala && !isUpdating) {
                    Sala tempSala = (Sala) backButton.getTag();
                    new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, true).execute();
                }
            });
            legendaDialog.show();
        });
        // Called here because updateCallIncoming does nothing until optionMenu exists.
        updateCallIncoming();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // lastSala is read before dispatch because the booking planner needs the current Sala's
        // id.
        int id = item.getItemId();
        Sala lastSala = ((Sala) backButton.getTag());

        if (id == R.id.action_logout) {   // LOGOUT FROM APPLICATION
            // Marks the Cassiere logged out in the database, then goes back to LoginActivity.
            dbHandler.setLoggedOutCassiere(cassiere.getId());
            ActivityController.goTo(this, LoginActivity.class);
        } else if (id == R.id.action_gestione_asporto) {
            AsportoCalendarDialog asportoCalendarDialog = AsportoCalendarDialog.instance(cassiere);
            asportoCalendarDialog.setOnDismissListener(di -> {
                if (asportoCalendarDialog.getSelectedAsporto() != null) {
                    Asporto thisAsporto = asportoCalendarDialog.getSelectedAsporto();
                    thisAsporto.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, thisAsporto, thisAsporto.getnConto()));
                    Intent asportoActivity = createIntent(TavoloActivity.class);
                    asportoActivity.putExtra("SRZ_OBJ_TAVOLO", thisAsporto);
                    ActivityController.goTo(this, asportoActivity);
                }
            });

            asportoCalendarDialog.show(getSupportFragmentManager());
            openAsporto = false;
        } else if (id == R.id.action_elenco_prenotazioni) {
            // While the planner is still showing, a second tap only logs and shows a loading
            // toast. A booking chosen in the planner opens through clickTavolo using the first
            // Tavolo id in its list, so the same conto-selection rules apply.
            if (plannerBookingDialog != null && plannerBookingDialog.isShowing()) {
                MainLogger.getInstance(this).writeLog(cassiere, "PIANIFICAZIONE PRENTAZIONE CARICAMENTO DIALOG IN CORSO...");
                Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG).show();
            } else {
                plannerBookingDialog = PlannerBookingDialog.instance(cassiere, lastSala.getId());
                plannerBookingDialog.setOnDismissListener(dlg -> {
                    if (plannerBookingDialog.getSelected() != null) {
                        Tavolo selectedTavolo = dbHandler.getTavoloById(plannerBookingDialog.getSelected().getIdTavoli().get(0));
                        clickTavolo(selectedTavolo);
                    }
                });
                plannerBookingDialog.show(getSupportFragmentManager());
            }
        } else if (id == R.id.action_funzioni) {
            // The animation style is set after show, so it takes effect from the next time the
            // quick action is shown.
            functionsQuickAction.show(findViewById(R.id.action_funzioni));
            functionsQuickAction.setAnimStyle(QuickAction.ANIM_AUTO);
        } else if (id == R.id.action_call) {
            openListCall();
        }
        return true;
    }

    /**
     * With no stored incoming calls nothing happens. With one call the popup opens directly. With
     * several, CallIncomingDialog lets the user pick one, and an empty pick opens nothing. Any
     * exception is only logged.
     */
    private void openListCall() {
        try {
            JSONArray callIncoming = MobiposController.GetCallsIncoming(this);
            if (callIncoming.length() > 0) {
                if (callIncoming.length() > 1) {
                    CallIncomingDialog callIncomingDialog = new CallIncomingDialog(this, callIncoming);
                    callIncomingDialog.setOnDismissListener(di -> {
                        if (!StringUtils.isEmpty(callIncomingDialog.getNumberSelect()))
                            openCallPopUp(callIncomingDialog.getNumberSelect());
                    });
                    callIncomingDialog.show();
                } else {
                    openCallPopUp(callIncoming.getString(0));
                }
            }
        } catch (Exception e) {
            MainLogger.getInstance(this).writeLog(cassiere, "ERROR - OPEN LIST CALL - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * NAVIGATION ITEMS SELECTED HANDLER
     *
     * @param item menu item selected
     * @return always false
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch opens a dialog or an activity. The drawer is closed after every branch, and
        // returning false means the item is not shown as selected.
        int id = item.getItemId();
        if (id == R.id.nav_send_report) {
            ConfirmDialog sendUserInfomazioneDialog = new ConfirmDialog(this, getResources().getString(R.string.ma_str36),
                    getResources().getString(R.string.ma_str37) + "\n\n" + getResources().getString(R.string.ma_str38));
            sendUserInfomazioneDialog.setPositiveButton(getResources().getString(R.string.ma_str39), view -> {
                // The report transfer needs connectivity; without it only an info message is
                // shown.
                if (Utils.checkConnectivity(GestioneSaleActivity.this)) {
                    new TransferRSEWorker(this,
                            activationObject.getClId(), activationObject.getIdPuntoVendita(),
                            activationObject.getIdPuntoCassa()).execute();
                } else {
                    MessageController.generateMessage(GestioneSaleActivity.this,
                            DialogType.INFO, getResources().getString(R.string.warning), getResources().getString(R.string.ma_str40));
                }
            });
            sendUserInfomazioneDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
            sendUserInfomazioneDialog.show();
        } else if (id == R.id.nav_gestione_estore) {
            MainLogger.getInstance(this).writeLog(cassiere, "APERTURA PIANIFICAZIONE DELIVERY " + getResources().getString(R.string.app_name));
            MenuEstoreDialog menuEstoreDialog = new MenuEstoreDialog(GestioneSaleActivity.this, cassiere, activationObject);
            menuEstoreDialog.setOnDismissListener(di -> {
                MainLogger.getInstance(this).writeLog(cassiere, "CHIUSURA PIANIFICAZIONE DELIVERY " + getResources().getString(R.string.app_name));
            });
            menuEstoreDialog.show();
        } else if (id == R.id.nav_gestione_estore_channels) {
            MainLogger.getInstance(this).writeLog(cassiere, "APERTURA PIANIFICAZIONE DELIVERY ALTRE PIATTAFORME");
            MenuEstoreOtherChannelsDialog menuEstoreDialog = new MenuEstoreOtherChannelsDialog(GestioneSaleActivity.this, cassiere, activationObject);
            menuEstoreDialog.setOnDismissListener(di -> {
                MainLogger.getInstance(this).writeLog(cassiere, "CHIUSURA PIANIFICAZIONE DELIVERY ALTRE PIATTAFORME");
            });
            menuEstoreDialog.show();
        } else if (id == R.id.nav_elenco_kiosk) {
            MenuKioskDialog menuKioskDialog = new MenuKioskDialog(this, this.cassiere);
            menuKioskDialog.show();
        } else if (id == R.id.nav_kioproducts_availability) {
            AvailabilityProductsDialog availabilityProductsDialog = new AvailabilityProductsDialog(this, this.cassiere);
            availabilityProductsDialog.show();
        } else if (id == R.id.nav_orderproducts_availability) {
            // Fully qualified because it has the same simple name as the imported kiosk
            // AvailabilityProductsDialog.
            it.brasabex.mobipos.dialogs.presaComanda.AvailabilityProductsDialog availabilityProductsDialog =
                    new it.brasabex.mobipos.dialogs.presaComanda.AvailabilityProductsDialog(this, this.cassiere, dbHandler);
            availabilityProductsDialog.show();
        } else if (id == R.id.nav_comande_availability) {
            AvailabilityComandePrintersDialog availabilityProductsDialog =
                    new AvailabilityComandePrintersDialog(this, this.cassiere);
            availabilityProductsDialog.show();
        } else if (id == R.id.nav_ristomenuproducts_availability) {
            it.brasabex.mobipos.dialogs.estore.menudigitale.AvailabilityProductsDialog availabilityProductsDialog = new it.brasabex.mobipos.dialogs.estore.menudigitale.AvailabilityProductsDialog(this, this.cassiere);
            availabilityProductsDialog.show();
        } else if (id == R.id.nav_gestione_scarto) {
            Intent scartoActivity = createIntent(MovimentiScartoActivity.class);
            ActivityController.goTo(this, scartoActivity);
        } else if (id == R.id.nav_gestione_magazzino) {
            Intent magazzinoActivity = createIntent(MovimentiMagazzinoActivity.class);
            ActivityController.goTo(this, magazzinoActivity);
        } else if (id == R.id.nav_settings) {
            SettingsDialog settingsDialog = new SettingsDialog(this, null, cassiere, null);
            settingsDialog.show();
        } else if (id == R.id.nav_sync_button_images) {
            ConfirmDialog syncImages = new ConfirmDialog(GestioneSaleActivity.this);
            syncImages.setTitle(R.string.ma_str45);
            syncImages.setSubtitle(R.string.ma_str46);
            syncImages.setPositiveButton(R.string.yes, view -> new ButtonImagesSyncWorker(GestioneSaleActivity.this).execute());
            syncImages.setNegativeButton(R.string.no, null);
            syncImages.show();
        } else if (id == R.id.nav_movimenti) {
            Intent movActivity = createIntent(MovimentiVenbanActivity.class);
            ActivityController.goTo(this, movActivity);
        } else if (id == R.id.nav_fatture) {
            Intent fattureIntent = createIntent(FattureActivity.class);
            ActivityController.goTo(this, fattureIntent);
        } else if (id == R.id.nav_comunicazioni) {
            Intent comunicazioniIntent = createIntent(ComunicazioniActivity.class);
            ActivityController.goTo(this, comunicazioniIntent);
        } else if (id == R.id.nav_fatture_riepilogative) {
            Intent fattureRIntent = createIntent(FatturaRiepilogativaActivity.class);
            ActivityController.goTo(this, fattureRIntent);
        } else if (id == R.id.nav_import_db) {
            // Backup recovery sits behind a password dialog. After a completed recovery the app
            // restarts at SplashScreen so the restored data is loaded again.
            UIController.createCustomPasswordDialog(GestioneSaleActivity.this, "Backup Recovery",
                    MobiposController.getCodiceSegreto(),
                    view -> {

                        BackupRecoveryDialog backupRecoveryDialog = new BackupRecoveryDialog(GestioneSaleActivity.this,
                                cassiere, fileManagerController);
                        backupRecoveryDialog.setOnDismissListener(di -> {
                            if (backupRecoveryDialog.isBackupCompleted()) {
                                ActivityController.goTo(GestioneSaleActivity.this, SplashScreen.class);
                            }
                        });
                        backupRecoveryDialog.show();
                    }).show();

        } else if (id == R.id.nav_rapporto_finanziario) {
            // A selection of -1 means the choice dialog was cancelled. When getDistintaRF is set,
            // DistintaCassaDialog runs first and the report activity opens when it is dismissed.
            // The chosen type goes to RapportoFinanziarioActivity as the "type" extra.
            RFChoiceDialog choiceDialog = new RFChoiceDialog(this);
            choiceDialog.setOnDismissListener(dialog -> {
                if (choiceDialog.getSelected() != -1) {
                    if (cassiere.getDistintaRF()) {
                        DistintaCassaDialog distintaCassaDialog = new DistintaCassaDialog(this, cassiere, "RF");
                        distintaCassaDialog.setOnDismissListener(dialogInterface -> {
                            MainLogger.getInstance(GestioneSaleActivity.this).writeLog(cassiere, "Consultazione Rapporto Finanziario.");
                            Intent rapportoFinanziarioActivity = createIntent(RapportoFinanziarioActivity.class);
                            rapportoFinanziarioActivity.putExtra("type", choiceDialog.getSelected());
                            ActivityController.goTo(this, rapportoFinanziarioActivity);
                        });
                        distintaCassaDialog.show();
                    } else {
                        MainLogger.getInstance(GestioneSaleActivity.this).writeLog(cassiere, "Consultazione Rapporto Finanziario.");
                        Intent rapportoFinanziarioActivity = createIntent(RapportoFinanziarioActivity.class);
                        rapportoFinanziarioActivity.putExtra("type", choiceDialog.getSelected());
                        ActivityController.goTo(this, rapportoFinanziarioActivity);
                    }
                }
            });
            choiceDialog.show();
        } else if (id == R.id.nav_info) {
            InfoDialog infoDialog = new InfoDialog(GestioneSaleActivity.this, activationObject);
            infoDialog.show();
        } else if (id == R.id.nav_controllo_esistenza) {
            ControlloEsistenzaDialog controlloEsistenzaDialog = new ControlloEsistenzaDialog(this, cassiere);
            controlloEsistenzaDialog.show();
        } else if (id == R.id.nav_erease_table) {
            // The app returns to SplashScreen whenever the database dialog is dismissed, whatever
            // was done in it.
            DatabaseDialog dialog = new DatabaseDialog(this, cassiere);
            dialog.setOnDismissListener(dialogInterface -> ActivityController.goTo(this, SplashScreen.class));
            dialog.show();
        } else if (id == R.id.nav_func_cassa) {
            CashRegisterFunctionsOp dialog = new CashRegisterFunctionsOp(this, cassiere);
            dialog.show();
        } else if (id == R.id.axon_configurazione) {
            OpenAxonConfigurazione();
        }

        // The drawer is looked up again here because onCreate keeps it only as a local variable.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public void onResume() {
        // Registers for events first, then reloads the activation, till and sale-point objects so
        // changes made elsewhere are picked up. Services are restarted where needed with the new
        // objects.
        super.onResume();
        EventBus.getDefault().register(this);
        //AGGIORNAMENTO ACTIVATION OBJECT
        activationObject = MobiPOSApplication.getAo(this);
        puntoCassa = MobiPOSApplication.getPc(this);
        puntoVendita = MobiPOSApplication.getPv(this);
        ActivityController.tryToRestartServices(this, puntoCassa, puntoVendita, activationObject);

        //CONTROLLO IDENTIFICATIVO DEL PRESENTATION DISPLAY
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);

        // The secondary presentation display is shown again if it was hidden while the activity
        // was away.
        if (presentationDisplay != null && !presentationDisplay.isShowing()) {
            presentationDisplay.show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closing the activity also closes the presentation display.
        if (presentationDisplay != null) {
            presentationDisplay.dismiss();
        }
    }

    /**
     * A popup opens only if the Cassiere may create bookings or the till handles asporto, and
     * never while another call popup is showing. The outcome is read on dismiss: CLOSE removes the
     * stored call and refreshes the call icon, ASPORTO creates an asporto and opens it, and
     * PRENOTAZIONE opens the booking editor with the caller's data.
     */
    protected void openCallPopUp(String number) {
        boolean canBooking = (cassiere != null && cassiere.getNewPrenotazione() && cassiere.getPrenotaTavolo());
        boolean canAsporto = (puntoCassa != null && puntoCassa.getGestioneAsporto(puntoVendita, this));
        if ((callPopupWindow == null || !callPopupWindow.isShowing()) && (canBooking || canAsporto)) {
            callPopupWindow = new CallPopupWindow(this, number, canBooking, canAsporto);
            // Anchored to the root view, 5 px to the side and 50 px up from the bottom centre.
            callPopupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
            callPopupWindow.setOnDismissListener(() -> {
                switch (callPopupWindow.getOperationCall()) {
                    case CLOSE:
                        MobiposController.RemoveCallIncoming(GestioneSaleActivity.this, number);
                        updateCallIncoming();
                        break;
                    case ASPORTO:
                        NewOrEditAsportoDialog dialog = NewOrEditAsportoDialog.instance(cassiere, callPopupWindow.getCliente(), callPopupWindow.getNumber(), null);
                        dialog.setOnDismissListener(di -> {
                            if (dialog.getAsporto() != null) {
                                Asporto asporto = dialog.getAsporto();
                                asporto.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(GestioneSaleActivity.this, asporto, asporto.getnConto()));
                                // Built by hand with the same Cassiere and cash flag as
                                // createIntent, but without the COME_FROM_GESTIONE_SALE extra.
                                Intent p2Click = new Intent(GestioneSaleActivity.this, TavoloActivity.class);
                                p2Click.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                                p2Click.putExtra("CASH_REGISTER_IS_ACTIVE", cassaIsActive);
                                p2Click.putExtra("SRZ_OBJ_TAVOLO", asporto);
                                ActivityController.goTo(GestioneSaleActivity.this, p2Click);
                            }
                        });
                        dialog.show(getSupportFragmentManager());
                        break;
                    case PRENOTAZIONE:
                        NewOrEditPrenotazioneDialog.instance(cassiere, callPopupWindow.getCliente(), callPopupWindow.getNumber()).show(getSupportFragmentManager());
                        break;
                }
            });
        }
    }

    /**
     * The callback is registered once in onCreate and stays for the life of the activity.
     */
    private void registerOnBack() {
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::closeApp);
        }
    }

    /**
     * The activity only finishes after the user confirms; cancel leaves it open.
     */
    private void closeApp() {
        ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.closeApp);
        dialog.setPositiveButton(R.string.yes, view -> finish());
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only back asks to close, and the event is reported as not handled. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeApp();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    //***********************************************************************************************//
    //                                  ASYNC TASK OPERATIONS                                        //
    //***********************************************************************************************//

    /**
     * WORKER TO REMOTE TABLES OPERATIONS
     */
    private void launchRemoteTables(String operation, Tavolo selectTavolo) {
        // Does nothing when the dialog returned no Tavolo or no operation code. On success both
        // containers are emptied and the current Sala is reloaded with the shared-status request.
        // Error -3 shows the connectivity message, -8 the already-created message, and any other
        // code the generic error.
        if (selectTavolo != null && !StringUtils.isEmpty(operation)) {
            new RemoteTablesWorker(this, operation, selectTavolo, activationObject, new ICommunication() {
                @Override
                public void SuccessCommunication() {
                    tableLayout.removeAllViews();
                    llRelative.removeAllViews();
                    Sala tempSala = (Sala) backButton.getTag();
                    new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, false).execute();
                }

                @Override
                public void ErrorCommunication(int error) {
                    switch (error) {
                        case -3:
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                            break;
                        case -8:
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.addTavoloAlreadyCreated);
                            break;
                        default:
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.generic_error);
                            break;
                    }
                }
            }).execute();
        }
    }

    /**
     * WORKER TO REMOTE ROOMS OPERATIONS
     */
    private void launchRemoteRooms(String operation, Sala selectSala) {
        // Same guards and error mapping as launchRemoteTables. A successful Sala change restarts
        // this activity with a fresh Intent from createIntent, so the Sala strip and its layouts
        // are rebuilt from scratch.
        if (selectSala != null && !StringUtils.isEmpty(operation)) {
            new RemoteRoomsWorker(this, operation, selectSala, activationObject, new ICommunication() {
                @Override
                public void SuccessCommunication() {
                    ActivityController.goTo(GestioneSaleActivity.this, createIntent(GestioneSaleActivity.class));
                }

                @Override
                public void ErrorCommunication(int error) {
                    switch (error) {
                        case -3:
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                            break;
                        case -8:
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.addSalaAlreadyCreated);
                            break;
                        default:
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.ERROR, R.string.warning, R.string.generic_error);
                            break;
                    }
                }
            }).execute();
        }
    }

    /**
     * WORKER TO LOAD TAVOLI ASSOCIATED TO A SELECTED SALA
     */
    private class TavoliLoaderWorker extends AsyncTask<Void, Tavolo, Integer> {
        /********************* PRIVATE FIELDS ******************************/
        // CONTEXT
        private final Context mContext;
        // CUSTOM PROGRESS DIALOG
        private CustomProgressDialog pd;
        //TAVOLI
        private final int dimTav;
        //SALA SELECTED
        private final Sala salaSelected;
        /**
         * statusCassa stays empty unless shared Sale are active and getSharedStatus is false;
         * onPostExecute reads it for errors. someoneNotConfigure is set when a Tavolo has no
         * CFTavolo in the layout.
         */
        private HashMap<PuntoCassa, StatoComunicazioneSale> statusCassa;
        /**
         * True skips the update request to the other tills at the end of doInBackground.
         */
        private final boolean getSharedStatus;
        private boolean someoneNotConfigure;

        /**
         * dimTav is computed on the calling (UI) thread as a grid tile size: a 1280 px wide
         * tableLayout gives 1280 / 8 - 6 = 154 px. A width of 0 gives -6.
         */
        public TavoliLoaderWorker(Context context, Sala sala, boolean getStatusSharedTable) {
            mContext = context;
            this.statusCassa = new HashMap<>();
            dimTav = tableLayout.getWidth() / 8 - 6;
            this.salaSelected = sala;
            this.getSharedStatus = getStatusSharedTable;
        }

        @Override
        protected void onPreExecute() {
            try {
                pd = new CustomProgressDialog(mContext);
                pd.setTitle(R.string.waiting);
                pd.setMessage(R.string.loadingTavoli);
                pd.show();
                isUpdating = true;
                // Highlighting compares each Sala view's tag with salaSelected through
                // Sala.equals.
                for (int i = 0; i < scrollElencoSale.getChildCount(); i++) {
                    scrollElencoSale.getChildAt(i).setActivated(scrollElencoSale.getChildAt(i).getTag().equals(salaSelected));
                }
                tableLayout.removeAllViews();
                llRelative.removeAllViews();
                llRelative.setBackgroundColor(mContext.getResources().getColor(R.color.transparent, mContext.getTheme()));
                llRelative.setClickable(false);
                // The background image is applied only when the layout has a non-empty image
                // string.
                if (salaSelected.getCfLayout() != null && !salaSelected.getCfLayout().getImg().isEmpty())
                    loadBackgroundRelative(salaSelected.getCfLayout().getImg());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Tavolo... tav) {
            super.onProgressUpdate(tav);
            TavoloLayout ivTavolo;
            if (salaSelected.getCfLayout() == null) {
                ivTavolo = new TavoloLayout(mContext, tav[0], dimTav, puntoCassa.isAvanzaTurnoComanda());
                tableLayout.addView(ivTavolo);
            } else {
                ivTavolo = new TavoloLayout(mContext, tav[0], salaSelected.getCfLayout(), puntoCassa.isAvanzaTurnoComanda());
                ivTavolo.selectedTavolo(false);
                llRelative.addView(ivTavolo);
            }
            ivTavolo.setOnClickListener(tavoliClickHanlder);
            ivTavolo.setOnLongClickListener(tavoliLongClickHandler);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (puntoVendita.isActiveCondividiSale(this.mContext))
                    Thread.sleep(300L);

                // Clears the lock flag of this Sala in the local database before its Tavoli are
                // read.
                dbHandler.setLockForSala(salaSelected.getId(), false);
                ArrayList<Tavolo> alTavoli = dbHandler.getTavoliByIdSala(salaSelected.getId(), tavoloFilter);

                if (alTavoli != null) {
                    for (Tavolo tav : alTavoli) {
                        // With a layout, each Tavolo is matched to its CFTavolo by id. A Tavolo
                        // without a match is skipped, not drawn, and the warning popup is raised
                        // later.
                        if (salaSelected.getCfLayout() != null) {
                            for (CFTavolo cfTavolo : salaSelected.getCfLayout().getCfTavoli()) {
                                if (tav.getId() == cfTavolo.getIdTavolo()) {
                                    tav.setCfTavolo(cfTavolo);
                                    break;
                                }
                            }
                            if (tav.getCfTavolo() == null) {
                                someoneNotConfigure = true;
                                continue;
                            }
                        }
                        publishProgress(tav);
                    }
                    // The update request is sent after all Tavoli have been published. Its
                    // per-till results go to statusCassa for onPostExecute.
                    if (puntoVendita.isActiveCondividiSale(this.mContext) && !getSharedStatus) {
                        statusCassa = SaleController.sendUpdateUIGestioneSaleRequestSocket(this.mContext, puntoCassa, salaSelected);
                    }
                    return 200;
                } else
                    return 404;
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("ERROR - TAVOLI LOADER WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                switch (result) {
                    case 200:
                        break;
                    case 404:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning,
                                R.string.noTavoliInSala);
                        break;
                    case 500:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning,
                                R.string.errorLoadingTavoli);
                        break;
                    case 504:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning,
                                R.string.verifyPuntiCassa);
                        break;
                }
                String errorStatusSale = SaleController.concactStatusComSale(mContext, statusCassa);

                if (!errorStatusSale.isEmpty())
                    checkErrorSale(statusCassa);
                if (someoneNotConfigure) {
                    if (customPopupNoTav == null || !customPopupNoTav.isShowing()) {
                        customPopupNoTav = new CustomPopupWindow(mContext,
                                getResources().getString(R.string.warning),
                                getResources().getString(R.string.noConfigurationTavoli),
                                0);
                        customPopupNoTav.showAtLocation(getWindow().getDecorView().getRootView(),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                    }
                }
                isUpdating = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WORKER TO LOAD SALE
     */
    private class SaleLoaderWorker extends AsyncTask<Void, Boolean, Boolean> {
        // CONTEXT
        private final Context mContext;
        //DIALOG
        private CustomProgressDialog pd;
        //SALE
        private ArrayList<Sala> salArray;

        // POSITION LAST SALA
        private int lastIndex = 0;

        public SaleLoaderWorker(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Refreshes the shared-Sala button and asporto item, then empties the strip before it
            // is rebuilt.
            checkActiveSale();
            scrollElencoSale.removeAllViews(); // clear all the sale information
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingSale);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(200L);
                salArray = dbHandler.getAllSale(activationObject.getIdPuntoVendita());
                // The Sala id saved by the last Sala click decides which Sala opens; if no id
                // matches, lastIndex stays 0.
                int idSala = (int) Utils.LoadPreferences("ULTIMA_SALA", mContext, "int");
                if (salArray != null) {
                    runOnUiThread(() -> {
                        int pos = 0;
                        for (Sala sala : salArray) {
                            JSONObject jSon;
                            try {
                                // A Sala with id 4 loads "jsSala4.json" from the Sale directory
                                // and takes its "sala" object as CFSala. A missing file or bad
                                // JSON leaves cfLayout null, and that Sala is drawn as a grid.
                                File file = new File(fileManagerController.getSaleDir() + "jsSala" + sala.getId() + ".json");
                                if (file.exists()) {
                                    jSon = new JSONObject(Utils.readJSONFileContent(file));
                                    sala.setCfLayout(new CFSala(jSon.getJSONObject("sala")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (sala.getId() == idSala)
                                lastIndex = pos;
                            // Coperti are counted only when the sale point shows them; otherwise
                            // -1 is passed to LinearSala.
                            int copertiSala = puntoVendita.canShowCoperti() ? dbHandler.getCopertiChiusyTodayBySala(sala.getId()) : -1;
                            LinearSala linearSala = new LinearSala(mContext, sala, copertiSala);
                            linearSala.setOnClickListener(saleClickHandler);
                            linearSala.setOnLongClickListener(saleLongClickHandler);
                            scrollElencoSale.addView(linearSala);
                            pos++;
                        }
                    });
                    return true;
                }
            } catch (Exception e) {
                MainLogger.getInstance(mContext).writeLog("ERROR - SALE LOADER WORKER - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An empty list, or a Tavolo load still running, shows the no-Sale message; its button
            // opens the banco. Otherwise the restored Sala becomes backButton's tag and its Tavoli
            // load without the shared-status request. Example: saved id 7 and Sala ids [3, 7, 9]
            // give lastIndex 1, so Sala 7 opens.
            if (pd.isShowing())
                pd.dismiss();
            if (!result) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning,
                        R.string.errorLoadingSale);
            } else {
                if (salArray.isEmpty() || isUpdating) {
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.noSale, view -> openBanco());
                    return;
                }
                backButton.setTag(salArray.get(lastIndex));
                new TavoliLoaderWorker(mContext, salArray.get(lastIndex), false).execute();
            }
        }
    }

    /***************************************************************************************************/
    // ************************************* GESTIONE DISPOSIZIONE TAVOLI ***********************************
    // SALA TO SHOW HANDLER
    private final View.OnClickListener saleClickHandler = new View.OnClickListener() {
        // Ignored while a Tavolo load is running. Every mode except SPOSTA is cancelled, so a move
        // can pick its source in one Sala and its destination in another. The Sala is saved as
        // ULTIMA_SALA and its Tavoli load without the shared-status request.
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Sala && !isUpdating) {
                FUNCTIONS = FUNCTIONS == Parameters.GEST_SALE_FUNC_SPOSTA ? FUNCTIONS : Parameters.GEST_SALE_FUNC_NOTHING;
                Sala sala = (Sala) v.getTag();
                backButton.setTag(sala);
                Utils.SavePreference("ULTIMA_SALA", sala.getId(), GestioneSaleActivity.this);
                new TavoliLoaderWorker(GestioneSaleActivity.this, sala, true).execute();
            }
        }
    };

    // LONG CLICK FOR SALA POPUP
    private final View.OnLongClickListener saleLongClickHandler = new View.OnLongClickListener() {
        // Offers add, edit and delete according to the Cassiere's Sala permissions. The add item
        // copies this Sala's listino and coperto flag, and edit sends the same Sala with operation
        // "E".
        @Override
        public boolean onLongClick(View v) {
            Sala sala = (Sala) v.getTag();
            QuickAction mQuickAction = new QuickAction(GestioneSaleActivity.this, QuickAction.VERTICAL);
            mQuickAction.setOnActionItemClickListener((source, pos, actionId) -> {
                switch (actionId) {
                    case 1:
                        NewOrEditSalaDialog dialog = new NewOrEditSalaDialog(GestioneSaleActivity.this, new Sala("", 0, sala.getIdListino(), sala.getCopertoObbligatorio() ? 1 : 0, 0));
                        dialog.setOnDismissListener(dialogInterface -> launchRemoteRooms("N", dialog.getSelectedSala()));
                        dialog.show();
                        break;
                    case 2:
                        NewOrEditSalaDialog dialogEdit = new NewOrEditSalaDialog(GestioneSaleActivity.this, sala);
                        dialogEdit.setOnDismissListener(dialogInterface -> launchRemoteRooms("E", dialogEdit.getSelectedSala()));
                        dialogEdit.show();
                        break;
                    case 3:
                        // A Sala can be deleted only when it has no Tavoli; otherwise the
                        // salaErrorDeleteTavoli message is shown.
                        if (dbHandler.getTavoliByIdSala(sala.getId()).isEmpty()) {
                            ConfirmDialog dialogDelete = new ConfirmDialog(GestioneSaleActivity.this);
                            dialogDelete.setTitle(R.string.warning);
                            dialogDelete.setSubtitle(getResources().getString(R.string.deleteSalaMsg, sala.getDescrizione()));
                            dialogDelete.setPositiveButton(R.string.yesDelete, view -> launchRemoteRooms("D", sala));
                            dialogDelete.setNegativeButton(R.string.cancel, null);
                            dialogDelete.show();
                        } else
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.INFO, R.string.warning, R.string.salaErrorDeleteTavoli);
                        break;
                }
            });
            if (cassiere.getAddSala()) {
                ActionItem addItem = new ActionItem(1, getResources().getString(R.string.addSala), getResources().getDrawable(R.drawable.ic_add, getTheme()));
                mQuickAction.addActionItem(addItem);
            }
            if (cassiere.getEditSala()) {
                ActionItem editItem = new ActionItem(2, getResources().getString(R.string.editSala), getResources().getDrawable(R.drawable.ic_edit, getTheme()));
                mQuickAction.addActionItem(editItem);
            }
            if (cassiere.getDeleteSala()) {
                ActionItem delItem = new ActionItem(3, getResources().getString(R.string.deleteSala), getResources().getDrawable(R.drawable.ic_delete, getTheme()));
                mQuickAction.addActionItem(delItem);
            }

            mQuickAction.show(v);
            return false;
        }
    };

    /**
     * Expects a RelativeLayout; a view of another type throws, and the catch shows the generic
     * error.
     */
    private final View.OnClickListener tavoliClickHanlder = v -> {
        try {
            RelativeLayout tavoloLayout = (RelativeLayout) v;
            if (tavoloLayout.getTag() instanceof Tavolo) {
                tavoloLayout.setAlpha(0.7f);
                // The tile dims for 150 ms before the click is handled. Only
                // views tagged with a Tavolo react.
                tavoloLayout.postDelayed(() -> {
                    tavoloLayout.setAlpha(1.0f);
                    Tavolo tavolo = (Tavolo) tavoloLayout.getTag();
                    clickTavolo(tavolo);
                }, 150L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.generic_error);
        }
    };


    // LONG CLICK FOR POPUP SETTINGS
    private final View.OnLongClickListener tavoliLongClickHandler = new View.OnLongClickListener() {
        // Offers actions for the pressed Tavolo: add, edit, delete, bookings, temporary
        // description and online receipts. The first three follow the Cassiere's permissions. A
        // new Tavolo goes into the same Sala as the pressed one.
        @Override
        public boolean onLongClick(View v) {
            Tavolo tavolo = (Tavolo) v.getTag();
            QuickAction mQuickAction = new QuickAction(GestioneSaleActivity.this, QuickAction.VERTICAL);
            mQuickAction.setOnActionItemClickListener((source, pos, actionId) -> {
                switch (actionId) {
                    case 1:
                        Tavolo tavolo1 = new Tavolo("", 0, 0, tavolo.getIdSala(), 1, 0, 0, 0, 0, 0);
                        NewOrEditTavoloDialog dialog = new NewOrEditTavoloDialog(GestioneSaleActivity.this, tavolo1);
                        dialog.setOnDismissListener(dialogInterface -> launchRemoteTables("N", dialog.getSelectedTavolo()));
                        dialog.show();
                        break;
                    case 2:
                        NewOrEditTavoloDialog dialogEdit = new NewOrEditTavoloDialog(GestioneSaleActivity.this, tavolo);
                        dialogEdit.setOnDismissListener(dialogInterface -> launchRemoteTables("E", dialogEdit.getSelectedTavolo()));
                        dialogEdit.show();
                        break;
                    case 3:
                        // Only a Tavolo in state 0 can be deleted; any other state shows the
                        // movimentTavolo message.
                        if (tavolo.getStato() == 0) {
                            ConfirmDialog dialogDelete = new ConfirmDialog(GestioneSaleActivity.this);
                            dialogDelete.setTitle(R.string.warning);
                            dialogDelete.setSubtitle(getResources().getString(R.string.deleteTavoloMsg, tavolo.getDescrizione()));
                            dialogDelete.setPositiveButton(R.string.yesDelete, view -> launchRemoteTables("D", tavolo));
                            dialogDelete.setNegativeButton(R.string.cancel, null);
                            dialogDelete.show();
                        } else {
                            MessageController.generateMessage(GestioneSaleActivity.this,
                                    DialogType.INFO, R.string.warning, R.string.movimentTavolo);
                        }
                        break;
                    case 4:
                        ElencoPrenotazioniTavoloDialog.instance(tavolo).show(getSupportFragmentManager());
                        break;
                    case 5:
                        String title = getString(R.string.titleDescTempTavolo);
                        String subTitle = getString(R.string.subtitleDescTempTavolo);
                        CustomOperationDialog customInputDialog = new CustomOperationDialog(GestioneSaleActivity.this, title, subTitle);
                        EditText tempDesc = new EditText(GestioneSaleActivity.this);
                        // The temporary description is limited to 32 characters. A non-empty value
                        // is trimmed and stored for the Tavolo's selected conto, then the Sala
                        // reloads. An empty field shows an error and leaves the description as it
                        // was.
                        tempDesc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
                        customInputDialog.setView(tempDesc);
                        customInputDialog.setNegativeButton(null);
                        customInputDialog.setPositiveButton(R.string.confirm, dialogF -> {
                            if (!tempDesc.getText().toString().isEmpty()) {
                                dbHandler.setDescrzioneTavolo(tavolo.getContoSelected(), tempDesc.getText().toString().trim());
                                if (backButton.getTag() instanceof Sala && !isUpdating) {
                                    Sala tempSala = (Sala) backButton.getTag();
                                    new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, false).execute();
                                }
                            } else
                                MessageController.generateMessage(GestioneSaleActivity.this, DialogType.ERROR, R.string.insertDescrizioneValid);
                        });
                        customInputDialog.show();
                        break;
                    case 6:
                        // Online receipts are fetched only with connectivity; without it an info
                        // message is shown.
                        if (Utils.checkConnectivity(GestioneSaleActivity.this))
                            new MovimentiOnlineDialog(GestioneSaleActivity.this, activationObject, tavolo).show();
                        else
                            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.INFO, R.string.warning,
                                    R.string.needConnection);
                        break;
                }
            });
            if (cassiere.getAddTavolo()) {
                ActionItem addItem = new ActionItem(1, getString(R.string.addTavolo), getResources().getDrawable(R.drawable.ic_add, getTheme()));
                mQuickAction.addActionItem(addItem);
            }
            if (cassiere.getEditTavolo()) {
                ActionItem editItem = new ActionItem(2, getString(R.string.editTavolo), getResources().getDrawable(R.drawable.ic_edit, getTheme()));
                mQuickAction.addActionItem(editItem);
            }
            if (cassiere.getDeleteTavolo()) {
                ActionItem delItem = new ActionItem(3, getString(R.string.deleteTavolo), getResources().getDrawable(R.drawable.ic_delete, getTheme()));
                mQuickAction.addActionItem(delItem);
            }
            // The bookings item appears when the Tavolo has a current booking id or its view
            // reports one.
            if (cassiere.getPrenotaTavolo() && (tavolo.currentBooking() > 0 || ((TavoloLayout) v).havePrenotazione())) {
                ActionItem booking = new ActionItem(4, getResources().getString(R.string.showBooking), getResources().getDrawable(R.drawable.ic_booking, getTheme()));
                mQuickAction.addActionItem(booking);
            }

            // The temporary description is offered only for a Tavolo with a single conto.
            if (tavolo.getnConto() == 1) {
                ActionItem descItem = new ActionItem(5, getString(R.string.descTemporanea), getResources().getDrawable(R.drawable.ic_edit, getTheme()));
                mQuickAction.addActionItem(descItem);
            }
            if (cassiere.getConsultaMovimentiOnline()) {
                ActionItem listScontrini = new ActionItem(6, getString(R.string.listScontrini), getResources().getDrawable(R.drawable.ic_fiscal_receipt, getTheme()));
                mQuickAction.addActionItem(listScontrini);
            }
            mQuickAction.show(v);
            return false;
        }
    };

    /**
     * WORKER TO SVUOTA TUTTI I TAVOLI
     */
    private class SvuotaTavoliWorker extends AsyncTask<Void, Integer, Boolean> {
        // CONTEXT
        private final Context mContext;
        // DIALOG
        private CustomProgressDialog pd;
        // SALA ROOM
        private final Sala sala;

        /**
         * Clears every Tavolo of one Sala on a background thread, with a progress dialog.
         */
        public SvuotaTavoliWorker(Context context, Sala sala) {
            mContext = context;
            this.sala = sala;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... status) {
            super.onProgressUpdate(status);
            switch (status[0]) {
                case 1:
                    pd.setMessage(R.string.loadingOperation);
                    break;
                case 2:
                    pd.setMessage(R.string.loadingMovCasse);
                    break;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // In shared-room mode tables and movements are synchronised with the other tills
                // first, followed by a fixed 1.5 s wait. The table list is read after this sync.
                if (puntoVendita.isActiveCondividiSale(mContext)) {
                    publishProgress(2);
                    SaleController.sincronizzaTavoliEMovimentiSocket(mContext, false, puntoCassa, sala.getId());
                    Thread.sleep(1500L);
                }
                // For each Tavolo, cloud orders are deleted first. Then it is cleared alone, or
                // together with its partner when united, the same way a single clear does.
                ArrayList<Tavolo> alTavoli = dbHandler.getTavoliByIdSala(sala.getId());
                if (alTavoli != null) {
                    for (Tavolo t : alTavoli) {
                        dbHandler.deleteOrdiniCloudByTavolo(t.getId());
                        if (t.getIdUnitoDestinatario() == 0)
                            dbHandler.svuotaTavoloAndSetLibero(t.getId(), t.getIdSala(), true, 1);
                        else
                            dbHandler.svuotaTavoloAndSetLiberoUnito(t.getIdUnitoDestinatario(), t.getIdUnitoSorgente(), t.getIdSala(), true);
                    }
                    // The comanda counter preference is reset to 0 once all Tavoli of this Sala
                    // are cleared. Any exception returns false.
                    Utils.SavePreference("ContatoreComande", 0L, mContext);
                    return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd.isShowing())
                pd.dismiss();
            // On success the mode ends, the operation is logged, and the Sala in backButton's tag
            // is reloaded. On failure only the generic error is shown.
            if (result) {
                FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
                MainLogger.getInstance(mContext).writeLog(cassiere, "OPERAZIONE -> SVUOTA TUTTI I TAVOLI : DALLA SALA " + sala.getDescrizione() + " (" + sala.getId() + ")");
                if (backButton.getTag() instanceof Sala) {
                    Sala tempSala = (Sala) backButton.getTag();
                    new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, false).execute();
                }
            } else {
                MessageController.generateMessage(GestioneSaleActivity.this,
                        DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

    /**
     * WORKER TO SPOSTA TAVOLO FROM ONE TAVOLO TO ANOTHER
     */
    private class SpostaTavoloWorker extends AsyncTask<Void, Boolean, Boolean> {
        // CONTEXT
        private final Context mContext;
        // DIALOG
        private CustomProgressDialog pd;
        // STATO CASSA
        private HashMap<PuntoCassa, StatoComunicazioneSale> statusPc;
        /**
         * Filled in doInBackground once the move succeeds and read by onPostExecute to compare
         * listino and coperto.
         */
        private Sala salaDest, salaSorgente;

        public SpostaTavoloWorker(Context context) {
            mContext = context;
            this.statusPc = new HashMap<>();
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            // The message names the source and destination, so both must be set before execute.
            pd.setMessage(getResources().getString(R.string.moveTavLoading, tavoloSorgente.getDescrizione(), tavoloDestinazione.getDescrizione()));
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The move is first written to the database; if that fails, false is returned and
                // nothing else runs. The move slip is printed only when the till has comanda
                // printers and a non-zero sposta option. It goes to each printer whose id appears
                // in the destination's printer list, and a failing printer does not stop the
                // others.
                if (dbHandler.spostaTavolo(tavoloSorgente, tavoloDestinazione)) {
                    ArrayList<StpComanda> stpComande = dbHandler.getStpComande(puntoCassa.getId());
                    //devo stampare sul tallon degli spostamenti
                    if (!stpComande.isEmpty() && puntoCassa.getOpSpostaTavolo() > 0) {
                        ArrayList<Integer> stampantiCod = dbHandler.getIdSTPComande(tavoloDestinazione.getId(), tavoloDestinazione.getIdSala(),
                                tavoloDestinazione.getnConto(), true);
                        if (!stampantiCod.isEmpty()) {
                            for (int i = 0; i < stampantiCod.size(); i++) {
                                if (stampantiCod.get(i) > 0) {
                                    for (int r = 0; r < stpComande.size(); r++) {
                                        StpComanda comanda = stpComande.get(r);
                                        if (comanda.getId() == stampantiCod.get(i)) {
                                            try {
                                                new TermicPrinter(mContext, comanda).spostaTavoloTallon(cassiere, tavoloSorgente, tavoloDestinazione, 1);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When the two Tavoli are in different Sale under active sharing, the other
                    // tills are told to refresh the source Sala, and their status is kept for
                    // onPostExecute.
                    salaDest = dbHandler.getSalaById(tavoloDestinazione.getIdSala());
                    salaSorgente = dbHandler.getSalaById(tavoloSorgente.getIdSala());
                    if (salaDest.getId() != salaSorgente.getId() && puntoVendita.isActiveCondividiSale(mContext))
                        statusPc = SaleController.sendUpdateUIGestioneSaleRequestSocket(mContext, puntoCassa, salaSorgente);
                    // A booking on the source moves to the destination online first. Only an HTTP
                    // 200 replaces the local booking's Tavolo list with the destination id. A
                    // booking failure is printed and does not change the true result.
                    try {
                        if (tavoloSorgente.currentBooking() > 0
                                && MobiAPIController.SpostaTavoloBooking(mContext, cassiere,
                                tavoloDestinazione, tavoloSorgente.currentBooking()).getHttpCode() == HttpURLConnection.HTTP_OK) {
                            BookingOnline thisB = dbHandler.getBooking(tavoloSorgente.currentBooking());
                            thisB.getIdTavoli().clear();
                            thisB.getIdTavoli().add((long) tavoloDestinazione.getId());
                            dbHandler.newOrEditBooking(thisB);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean tavoloMoved) {
            if (pd.isShowing())
                pd.dismiss();
            if (!tavoloMoved) {
                MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.moveTavLoadingError);
                reset();
            } else if (!SaleController.concactStatusComSale(mContext, statusPc).isEmpty()) {
                checkErrorSale(statusPc);
                reset();
            } else {
                // No question is asked when the destination's movements already match the
                // destination Sala's listino and Utils.substract of the two coperto values is 0.
                // Otherwise "yes" rewrites the movements to the destination listino and rechecks
                // the conti, and "no" keeps them. Both answers then complete.
                if (!dbHandler.checkDifferentListinoMovRisto(tavoloDestinazione.getId(), tavoloDestinazione.getIdSala(), 0, salaDest.getIdListino()) &&
                        Utils.substract(salaSorgente.getCoperto(), salaDest.getCoperto()) == 0) {
                    complete();
                    return;
                }
                ConfirmDialog reloadListino = new ConfirmDialog(mContext, getResources().getString(R.string.warning),
                        getResources().getString(R.string.reloadListini, dbHandler.getListinoById(salaSorgente.getIdListino()).getDescrizione()));
                reloadListino.setPositiveButton(R.string.yes, view -> {
                    dbHandler.updateListinoMovimenti(tavoloDestinazione.getId(), tavoloDestinazione.getIdSala(), 0, salaDest.getIdListino());
                    dbHandler.checkValueConti(tavoloDestinazione.getId(), tavoloDestinazione.getIdSala(), 0L);
                    complete();
                });
                reloadListino.setNegativeButton(R.string.no, view -> complete());
                reloadListino.show();
            }
        }

        /**
         * Returns the activity to normal mode so the next Tavolo click opens the Tavolo.
         */
        private void reset() {
            click = 0;
            tavoloDestinazione = null;
            tavoloSorgente = null;
            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
        }

        /**
         * Logs before reset, because reset clears the Tavoli the log reads. The success message
         * reloads the current Sala when it is dismissed.
         */
        private void complete() {
            MainLogger.getInstance(mContext).writeLog(cassiere, "OPERAZIONE -> SPOSTA TAVOLO : DA " + tavoloSorgente.getId() + " A" + tavoloDestinazione);
            reset();
            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.moveTavLoadingCompleted,
                    view -> {
                        if (backButton.getTag() instanceof Sala) {
                            Sala tempSala = (Sala) backButton.getTag();
                            new TavoliLoaderWorker(mContext, tempSala, false).execute();
                        }
                    });
        }
    }

    /**
     * WORKER TO UNISCI TAVOLO FROM ONE TAVOLO TO ANOTHER
     */
    private class UnisciTavoloWorker extends AsyncTask<Void, Boolean, Boolean> {
        // CONTEXT
        private final Context mContext;
        // DIALOG
        private CustomProgressDialog pd;

        public UnisciTavoloWorker(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(getResources().getString(R.string.joinTavLoading, tavoloSorgente.getDescrizione(), tavoloDestinazione.getDescrizione()));
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The booking kept for the united Tavolo is the source's when it has one,
                // otherwise the destination's. For example, a source with 0 and a destination with
                // 15 give idPren 15. With a booking, both Tavolo ids are sent to the booking
                // service; its reply does not change the result, which is the database result.
                Tavolo comune = (tavoloSorgente.currentBooking() == 0 ? tavoloDestinazione : tavoloSorgente);
                int idPren = comune.currentBooking();
                boolean res = dbHandler.unisciTavoli(tavoloSorgente, tavoloDestinazione, idPren);
                if (idPren > 0) {
                    JSONArray jArrayTav = new JSONArray();
                    jArrayTav.put(tavoloSorgente.getId());
                    jArrayTav.put(tavoloDestinazione.getId());
                    MobiAPIController.SpostaTavoloBooking(mContext, cassiere, jArrayTav, (long) idPren);
                }
                return res;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            if (pd.isShowing())
                pd.dismiss();
            click = 0;
            MainLogger.getInstance(mContext).writeLog(cassiere, "OPERAZIONE -> UNISCI TAVOLO : " + tavoloSorgente.getId() + " + " + tavoloDestinazione);
            tavoloDestinazione = null;
            tavoloSorgente = null;
            FUNCTIONS = Parameters.GEST_SALE_FUNC_NOTHING;
            if (!result) {
                MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.joinTavLoadingError);
            } else {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.joinTavLoadingCompleted,
                        view -> {
                            if (backButton.getTag() instanceof Sala) {
                                Sala tempSala = (Sala) backButton.getTag();
                                new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, false).execute();
                            }
                        });
            }
        }
    }


    /**
     * The call icon appears only with the restaurant module, at least one stored incoming call,
     * and either booking or asporto allowed. This is the same rule openCallPopUp uses before
     * opening a popup.
     */
    protected void updateCallIncoming() {
        if (optionMenu != null) {
            boolean canBooking = (cassiere != null && cassiere.getNewPrenotazione() && cassiere.getPrenotaTavolo());
            boolean canAsporto = (puntoCassa != null && puntoCassa.getGestioneAsporto(puntoVendita, this));
            optionMenu.findItem(R.id.action_call).setVisible(activationObject.isModuloRistorazione() && (MobiposController.GetCallsIncoming(this).length() > 0
                    && (canBooking || canAsporto)));
        }
    }

    //*****************************************************************************************************************************
    // CREAZIONE ELEMENTI A SCHERMO
    void showToolTip(int msg) {
        // Resolves the string resource and delegates to the String overload.
        showToolTip(getResources().getString(msg));
    }

    /**
     * Anchored to the functions menu icon, so that icon must be on screen. The tooltip closes on
     * any outside touch.
     */
    void showToolTip(String msg) {
        new SimpleTooltip.Builder(GestioneSaleActivity.this)
                .anchorView(findViewById(R.id.action_funzioni))
                .text(msg)
                .arrowColor(getResources().getColor(R.color.selectedRow, getTheme()))
                .backgroundColor(getResources().getColor(R.color.selectedRow, getTheme()))
                .textColor(getResources().getColor(R.color.colorPrimary, getTheme()))
                .gravity(Gravity.START)
                .animated(true)
                .dismissOnOutsideTouch(true)
                .transparentOverlay(true)
                .build()
                .show();
    }

    //**************************** SETUP DIALOG ***************************************************//
    private void loadBackgroundRelative(String base64Img) {
        // The Sala's base64 image is decoded into a bitmap and set as llRelative's background. A
        // decoding exception is printed and logged, and the background stays transparent.
        try {
            byte[] decodeBytes = Base64.decode(base64Img, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), decodedByte);
            llRelative.setBackground(drawable);
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this).writeLog(cassiere, " ERRORE CARICAMENTO BACKGROUND SALA " + Arrays.toString(e.getStackTrace()));
        }
    }

    //************************* ALTRI METODI ************************************************//
    private Intent createIntent(Class<?> toClass) {
        // Every screen opened from here receives the current Cassiere, the cash-register flag and
        // COME_FROM_GESTIONE_SALE = true.
        Intent intent = new Intent(GestioneSaleActivity.this, toClass);
        intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
        intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaIsActive);
        intent.putExtra("COME_FROM_GESTIONE_SALE", true);
        return intent;
    }

    private void OpenAxonConfigurazione() {
        // After the password dialog, the printer query runs on a new thread because it talks to
        // the device at the till's IP address. Only a fiscal model whose info is read and reports
        // isG100 opens AxonConfigurationActivity with the device version. Every other case shows
        // the cantProgramRT warning on the UI thread.
        UIController.createCustomPasswordDialog(this, R.string.promDispRt, MobiposController.getCodiceSegreto(),
                view -> new Thread(() -> {
                    ModelloEcr modelloEcr = ModelloEcr.getModelloByID(puntoCassa.getIdModelloEcr());
                    if (modelloEcr.isFiscalAxon()) {
                        InfoDeviceAxon infoRT = new SF20Printer(GestioneSaleActivity.this, new ModelPrinter(modelloEcr, puntoCassa.getIpAddress())).getInfoPrinter();
                        if (infoRT != null && infoRT.isG100()) {
                            GestioneSaleActivity.this.runOnUiThread(() -> {
                                Intent intent = createIntent(AxonConfigurationActivity.class);
                                intent.putExtra("SRZ_VERSIONE_AXON", infoRT.getVersion());
                                ActivityController.goTo(GestioneSaleActivity.this, intent);
                            });
                            return;
                        }
                    }
                    GestioneSaleActivity.this.runOnUiThread(() -> MessageController.generateMessage(this, DialogType.WARNING, R.string.cantProgramRT));
                }).start()).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent refreshUIEvbent) {
        try {
            JSONObject jsonObject = new JSONObject(refreshUIEvbent.getMessage());
            switch (jsonObject.getInt("Action")) {
                case Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI:
                    if (backButton.getTag() instanceof Sala && !isUpdating) {
                        Sala tempSala = (Sala) backButton.getTag();
                        // An idSala of 0 reloads whatever Sala is shown; otherwise only the
                        // matching Sala reloads. The event's sharedStatus flag decides whether the
                        // reload asks the other tills again. The shared-Sala button is refreshed
                        // in any case.
                        if (jsonObject.getJSONObject("Data").getInt("idSala") == 0 || tempSala.getId() == jsonObject.getJSONObject("Data").getInt("idSala")) {
                            new TavoliLoaderWorker(GestioneSaleActivity.this, tempSala, jsonObject.getJSONObject("Data").getBoolean("sharedStatus")).execute();
                        }
                    }
                    checkActiveSale();
                    break;
                case Parameters.ACTION_INCOMING_CALL:
                    openCallPopUp(jsonObject.getJSONObject("Data").getString("Number"));
                    updateCallIncoming();
                    break;
                case Parameters.ACTION_END_CALL:
                    JSONObject data = jsonObject.getJSONObject("Data");
                    // The popup is closed only when it is showing the number that hung up.
                    if (callPopupWindow != null && callPopupWindow.isShowing() && callPopupWindow.isCurrentNumber(data.getString("Number")))
                        callPopupWindow.dismiss();
                    updateCallIncoming();
                    break;
                case Parameters.ACTION_EVENT_BUS_NOTIFY_DELIVERY:
                    if (cassiere.getGestioneOrdiniEstore()) {
                        JSONObject dataObj = jsonObject.getJSONObject("Data");
                        // "Tipo" is an index into TipoOrdineCloud.values(). MENU_DIGITALE orders
                        // get a different icon and open OrdiniDialog. Other orders open the list
                        // or the calendar dialog depending on the "dialog_ordini" preference (0
                        // opens the list). The icon is hidden again when the opened dialog is
                        // dismissed.
                        TipoOrdineCloud tipoOrdineCloud = TipoOrdineCloud.values()[dataObj.getInt("Tipo")];
                        optionMenu.findItem(R.id.item_delivery_notification).setVisible(true);
                        Animation buttonNotification = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        ImageView takeAway = (optionMenu.findItem(R.id.item_delivery_notification).getActionView()).findViewById(R.id.takeAway);
                        if (tipoOrdineCloud == TipoOrdineCloud.MENU_DIGITALE)
                            takeAway.setImageResource(R.drawable.ic_read);
                        else
                            takeAway.setImageResource(R.drawable.take_away);
                        takeAway.setOnClickListener(view -> {
                            if (tipoOrdineCloud == TipoOrdineCloud.MENU_DIGITALE) {
                                MainLogger.getInstance(this).writeLog(cassiere, "Consultazione Self-Orders al banco");
                                OrdiniDialog ordiniDialog = new OrdiniDialog(this, cassiere, false, puntoCassa);
                                ordiniDialog.setOnDismissListener(di -> {
                                    optionMenu.findItem(R.id.item_delivery_notification).setVisible(false);
                                });
                                ordiniDialog.show();
                            } else {
                                MainLogger.getInstance(this).writeLog(cassiere, "Consultazione Ordini Delivery");
                                (((int) Utils.LoadPreferences("dialog_ordini", this, "int", 0)) == 0
                                        ? it.brasabex.mobipos.dialogs.estore.OrdiniDialog.display(getSupportFragmentManager(), cassiere, tipoOrdineCloud, null, false)
                                        : OrdiniCalendarDialog.display(getSupportFragmentManager(), cassiere, null, false))
                                        .setDismissListner(di -> optionMenu.findItem(R.id.item_delivery_notification).setVisible(false));
                            }
                        });
                        takeAway.startAnimation(buttonNotification);
                    }
                    break;
                case Parameters.ACTION_EVENT_BUS_NOTIFICA:
                    // The bell is shown only when the Cassiere has communications. Clicking reads
                    // them again and does nothing if they are gone by then.
                    LinkedList<Comunicazione> comunicazioniArray = dbHandler.getComunicazioniByIdCassiere(cassiere.getId());
                    if (comunicazioniArray != null && !comunicazioniArray.isEmpty()) {
                        optionMenu.findItem(R.id.item_notification).setVisible(true);
                        Animation buttonNotification = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        ImageView aBell = (optionMenu.findItem(R.id.item_notification).getActionView()).findViewById(R.id.bell);
                        aBell.setOnClickListener(view -> {
                            LinkedList<Comunicazione> alComunicazioni = dbHandler.getComunicazioniByIdCassiere(cassiere.getId());
                            if (alComunicazioni != null && !alComunicazioni.isEmpty()) {
                                ComunicazioniDialog comunicazioniDialog = new ComunicazioniDialog(this, alComunicazioni, cassiere, true);
                                comunicazioniDialog.setOnDismissListener(di -> optionMenu.findItem(R.id.item_notification).setVisible(false));
                                comunicazioniDialog.show();
                            }
                        });
                        aBell.startAnimation(buttonNotification);
                    }
                    break;
            }
        } catch (Exception e) {
            MainLogger.getInstance(this).writeLog("GESTIONE SALE ON EVENT " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * When the statuses include an error that calls for a lock and the Cassiere may disable
     * sharing, a confirmation offers StatusCasseDialog prefilled with those statuses, and closing
     * it reloads the Sala list. Otherwise the combined status text is shown as an error.
     */
    private void checkErrorSale(HashMap<PuntoCassa, StatoComunicazioneSale> statusCassa) {
        String statusCon = SaleController.concactStatusComSale(GestioneSaleActivity.this, statusCassa);
        if (SaleController.haveErrorToLock(statusCassa) && cassiere.getDisabilitaCondivisioneSale()) {
            ConfirmDialog c = new ConfirmDialog(this, this.getResources().getString(R.string.warning), getString(R.string.disableSharedSale));
            c.setPositiveButton(R.string.yesDisable, view -> {
                StatusCasseDialog statusCasseDialog = new StatusCasseDialog(GestioneSaleActivity.this, puntoCassa, statusCassa);
                statusCasseDialog.setOnDismissListener(dialog -> new SaleLoaderWorker(GestioneSaleActivity.this).execute());
                statusCasseDialog.show();
            });
            c.setNegativeButton(R.string.cancel, null);
            c.show();
        } else {
            MessageController.generateMessage(GestioneSaleActivity.this, DialogType.ERROR,
                    getString(R.string.warning), statusCon);
        }
    }

    /**
     * Called before every Sala load and after UI refresh events. It updates the shared-Sala button
     * and asporto item from the current configuration, and each is skipped while its view or menu
     * is null.
     */
    private void checkActiveSale() {
        if (btSaleTurnOnline != null)
            btSaleTurnOnline.setVisibility(puntoVendita.isCondividiSale() && !MobiPOSApplication.getActiveSale(this)
                    ? View.VISIBLE : View.GONE);
        if (optionMenu != null)
            optionMenu.findItem(R.id.action_gestione_asporto).setVisible(puntoCassa.getGestioneAsporto(puntoVendita, this));
    }
}
