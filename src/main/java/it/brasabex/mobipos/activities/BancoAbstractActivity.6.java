package it.brasabex.mobipos.activities;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.guielementlibrary.CalculatorView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.products.NewOrEditProductDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.PrintPrecontoWorker;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

import javax.annotation.Nonnull;

public abstract class BancoAbstractActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {

    protected LinearLayout bancoTastieraLayout, llTastiChiusuraCollaps, llBancoPayment;

    protected Listino listinoSelected;

    protected int idListinoBase;

    protected TextView digits, labelConto, labelCassiere, labelListino, labelPezzi, labelBancoInfo, labelTurno, labelVendita;

    protected Cassiere cassiere;

    protected ViewStub includeTastieraBanco;

    protected CalculatorView calculatorBanco = null;

    protected Button btCancel;

    protected ScrollView topOne;

    protected boolean resizeMyCalc = false, activityIsLoad;

    protected DBHandler dbHandler;

    protected NavigationView navigationView;

    protected IOperation completeOperationPreconto;

    protected PuntoCassa pc;

    protected PuntoVendita pv;

    protected ActivationObject ao;

    protected ModelPrinter modelloEcr;

    protected PresentationDisplay presentationDisplay;

    protected ImageButton btMult;

    protected TreeNode<RaggruppamentoPulsante> currentRaggruppamento = null;

    protected double qty;

    protected ImageView hideImage;

    @Override
    public Cassiere getCassiere() {
        return cassiere;
    }

    protected long addRowServizioFromOrdine(String name, double price, double qty, double perc, String codice_barre, int id_prodotto) {
        // The service amount is price times perc, rounded half-up to 2 decimals. For example, 7 ×
        // 0.125 = 0.875 is stored as 0.88.
        RigaVenditaAbstract riga = newRigaVendita(0, 0, 0, id_prodotto, 0, 0, codice_barre, name, name, "", "", 0, price, qty, perc, Precision.round(price * perc, 2, BigDecimal.ROUND_HALF_UP), 1, 0, false, false);
        long id = saveRiga(riga);
        // -1 means the row was not saved. Totals and the customer display change only on success,
        // and the id is returned either way so the caller can check it.
        if (id != -1) {
            updateRighi(riga, true);
            WriteOnPresentationDisplay(riga, pc, 0, 0);
        }
        return id;
    }

    public void updateListino(int idListino, boolean setCategory) {
        // The application-wide listino is updated even when this activity already shows the same
        // one.
        MobiPOSApplication.updateListino(idListino);
        if (getIdListino() != idListino) {
            this.listinoSelected = dbHandler.getListinoById(idListino);
            if (this.labelListino != null && listinoSelected != null) {
                this.labelListino.setText(listinoSelected.getDescrizione());
            }
            if (setCategory)
                loadCategories();
            // A listino other than the base one is shown in accent colours with normal weight. The
            // base listino is shown bold on a transparent background.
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
                // The group comes from topOne's tag. The reload on dismiss uses the activity field
                // instead, which can hold a different group.
                TreeNode<RaggruppamentoPulsante> currentRaggruppamento = (TreeNode<RaggruppamentoPulsante>) topOne.getTag();
                // The BOOKMARKS group, matched case-insensitively, never gets the long-press menu.
                if (currentRaggruppamento != null && !((RaggruppamentoPulsante) currentRaggruppamento.getValue()).getButtonTemplate().equalsIgnoreCase("BOOKMARKS")) {
                    QuickAction quickAction = new QuickAction(BancoAbstractActivity.this, 1);
                    quickAction.setOnActionItemClickListener((source, pos, actionId) -> {
                        switch (actionId) {
                            case 1:
                                NewOrEditProductDialog dialog = new NewOrEditProductDialog(BancoAbstractActivity.this, cassiere, null, listinoSelected, (RaggruppamentoPulsante) currentRaggruppamento.getValue());
                                dialog.setOnDismissListener(dialog1 -> new ProductsLoaderWorker(BancoAbstractActivity.this, BancoAbstractActivity.this.currentRaggruppamento).execute());
                                dialog.show();
                                break;
                        }
                    });

                    // The menu is shown only to cashiers allowed to add products. For everyone
                    // else a long press does nothing.
                    if (cassiere.getAddProdotto()) {
                        quickAction.addActionItem(new ActionItem(1, getString(R.string.newProduct), getResources().getDrawable(R.drawable.ic_add, getTheme())));
                        quickAction.show(topOne);
                    }
                }
            }
        };
        GestureDetector gesture = new GestureDetector(this, gestureListener);
        // The touch is consumed only when the gesture detector handles it.
        topOne.setOnTouchListener((v, event) -> gesture.onTouchEvent(event));
    }

    protected void multiplierHandler() {
        if (cassiere.getAllowQtyKeyboard()) {
            try {
                // Only one multiplier per entry is allowed. A second X press shows the
                // wrong-function dialog.
                if (!getDigits().contains("X")) {
                    // Empty digits count as zero. The quantity is rounded half-up to 3 decimals,
                    // so "0.0004" becomes 0 and is rejected.
                    qty = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), 3, BigDecimal.ROUND_HALF_UP);
                    if (qty == 0) {
                        showDialogWrongFunction(v -> resetDigits());
                    } else {
                        // The " X " suffix marks a pending multiplier, and whatever is entered
                        // next follows it.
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
        resetDigits();
        // Cancel also resets the multiplier quantity to 1.
        qty = 1;
        barcodeRequestFocus();
    }

    protected String getDigits() {
        return digits.getText().toString().trim();
    }

    protected void setContentView() {
        // With no PuntoCassa, or with tasti categorie not 0, the vertical layout is used. Only the
        // horizontal layout wires backCategoria.
        if (pc != null && pc.getTastiCategorie() == 0) {
            setContentView(R.layout.activity_banco);
            findViewById(R.id.backCategoria).setOnClickListener(this);
        } else
            setContentView(R.layout.activity_banco_vertical);
        includeTastieraBanco = (ViewStub) findViewById(R.id.includeTastieraBanco);
        // The stub layout must be chosen before inflate. A ViewStub inflates only once, so this
        // runs once per content view.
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
        // Only one of labelTurno and labelVendita is bound, depending on the restaurant module.
        // The other keeps its previous value.
        if (ao.isModuloRistorazione())
            labelTurno = (TextView) findViewById(R.id.labelTurno);
        else
            labelVendita = (TextView) findViewById(R.id.labelVendita);
        // This is set only after every view above is bound.
        activityIsLoad = true;
    }

    protected void hideShowNumericHandler() {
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
        // The stored preference is whether the keypad is visible, which is the inverse of
        // resizeMyCalc.
        Utils.SavePreference("show_tastiera", !resizeMyCalc, BancoAbstractActivity.this);
    }

    protected void loadNavigationView() {
        // If ao, pc or pv is null, the whole menu setup is skipped.
        if (ao != null && pc != null && pv != null) {
            // Hidden first. It becomes visible only through the printer checks below, so with an
            // unconfigured printer it stays hidden even if it was retitled.
            navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(false);
            if (ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                navigationView.getMenu().findItem(R.id.nav_func_cassa).setTitle(R.string.functionCassa);
            }
            modelloEcr = pc.getModelloEcr();
            if (modelloEcr.isConfigured()) {
                if (modelloEcr.isTermic()) {
                    // With country id 0, visibility follows electronic payments plus POS
                    // configuration. For any other country, only the one described "malta" shows
                    // the item, under the printGdfe title.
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
                    // A configured printer that is not thermal always shows the item.
                    navigationView.getMenu().findItem(R.id.nav_func_cassa).setVisible(true);
                }
            }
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
            // The axon configuration entry needs an ECR model id above 0.
            navigationView.getMenu().findItem(R.id.axon_configurazione).setVisible(pc.getIdModelloEcr() > 0);
            // populateNav runs after the defaults above, so it can change them.
            MobiposController.populateNav(navigationView, this, pc, pv);
        }
    }

    protected void launchStampaPreconto(ItemPrecontoStampa item) {
        // The printer is rebuilt on every print from the current pre-bill model and address.
        ModelloPreconto modello = ModelloPreconto.getModelloByID(pc.getIdModelloPreconto());
        ModelPrinter printer = new ModelPrinter(modello, pc.getIpAddressPreconto());
        new PrintPrecontoWorker(this, printer, item, getResponsePreconto(completeOperationPreconto)).execute();
    }

    protected void initializePresentationDisplay() {
        try {
            this.presentationDisplay = DisplayController.getInstance().getPresentationDisplay(BancoAbstractActivity.this);
            // show is called only when the display is not already showing. Any exception is only
            // printed, so a display failure does not stop the screen.
            if (this.presentationDisplay != null && !this.presentationDisplay.isShowing())
                presentationDisplay.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void checkPreconto(ItemPrecontoStampa item) {
        // Before the pre-bill is printed, an automatic service charge is added, but only if the
        // room has one with a percentage above zero and the total is positive. The
        // containsServizio check stops a second service row for the same table.
        if (pc.getFunzionePreconto() == 1 && getCurrentSala() != null && getCurrentSala().isServizioAutomatico() && getCurrentSala().getServizioPerc() > 0 && getTotaleBanco() > 0 && !dbHandler.containsServizio(getCurrentTavolo(), FilterMovTavolo.ALL))
            doTastoFuzioneOperation(TastoFunzione.Operazione.SERVIZIO_PERC);
        // The drawer choice applies only when the drawer is active and funzione preconto is 1. In
        // every other case the pre-bill prints straight away.
        if (checkDrawerIsActive() && pc.getFunzionePreconto() == 1) {
            switch (pc.getDrawerConfiguration().getUsaAltroPagamenti()) {
                case MAI:
                    launchStampaPreconto(item);
                    break;
                case SEMPRE:
                    pagamentoContantiCassetto(item);
                    break;
                case A_RICHIESTA:
                    // On request: "yes" routes through the cash drawer payment, "no" prints the
                    // pre-bill only.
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
}
