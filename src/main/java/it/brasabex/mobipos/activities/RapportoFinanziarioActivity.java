/*
 * Shows a financial report for a chosen period as swipeable tabs, and lets the operator filter,
 * reload and print it. onCreate reads the operator and origin flags from the intent, sets both
 * date pickers to today, builds the shared static filter and calls launchStatWorker, which stores
 * the result in the static itemRapporto and rebuilds the tabs from it. Each press of btnElabora
 * repeats that step with the current filter. The date pickers and the filter dialog change that
 * same filter object in place, and print hands it, with the last report, to a print worker. Back
 * and Home return to the room-management or table screen named by the received flags, and while
 * resumed the activity listens on the event bus for pre-bill print notices.
 */
package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ViewPagerAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.FilterRapportoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabAliquote;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabExtra;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabFasceOrarie;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabFidelityCard;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabFormePagamento;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabGenerale;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabMance;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabMovimentiCassa;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabOperatori;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabPayCard;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabProdottiCategorie;
import it.brasabex.mobipos.fragments.rapfinanziario.RFTabRistorazione;
import it.brasabex.mobipos.listener.TabPagerSkipListner;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.rpfinanziario.PrintRapportoFinanziarioWorker;
import it.brasabex.mobipos.workers.rpfinanziario.StatWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RapportoFinanziarioActivity extends AppCompatActivity {

    private ActivationObject ao;
    private PuntoVendita pv;

    private ModelPrinter printer;
    private DBHandler dbHandler;
    private Cassiere cassiere;
    /**
     * Origin and till flags copied from the launching intent in onCreate and passed back unchanged
     * when leaving, so the previous screen gets the same values it sent.
     */
    private boolean comeFromGestioneSale, comeFromTavolo, cassaSpenta, usaBilanciaInLocale;

    /**
     * Public static, so code outside this activity can reach the current filter, period strings,
     * report and type without a reference to the activity; each holds only the value last written,
     * by whichever instance wrote it.
     */
    public static FilterRapportoFinanziario filterRapportoFinanziario;
    public static String dalPeriodo, alPeriodo;

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private Button btnElabora;
    private LinearLayout ll1;
    private FloatingActionButton btFilter;
    private DataTimePicker dataDal, dataAl;

    private PuntoCassa pc;
    private Tavolo receivedTavolo;

    /**
     * Replaced only when StatWorker delivers a non-null report, so a failed reload leaves the
     * previous report in place for printing.
     */
    public static ItemCompleteRapportoFinanziario itemRapporto;

    /**
     * Read from the "type" extra, default 0. Value 1 hides the ll1 layout and changes the print
     * dialog's buttons.
     */
    public static int typeOf;

    private PresentationDisplay presentationDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tabs are built again from a new report each time, so the saved ones are not restored:
        // they take their data from the host, and the static report is gone after a process restore.
        super.onCreate(null);
        // Picks normal or reversed landscape according to the controller's rotation check.
        if (MobiposController.needToRotateWyCash()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.rapporto_finanziario_layout);
        // Keeps the display on while the report is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        registerOnBack();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.rf31));
        }

        dbHandler = DBHandler.getInstance(this);
        // The cashier extra is dereferenced later without a null check (print rights, period
        // rights, filter construction), so callers must always pass it.
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        typeOf = getIntent().getIntExtra("type", 0);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");

        // Records the logged cashier on a background thread so the database write does not block
        // the UI thread.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();

        FloatingActionButton btnStampa = findViewById(R.id.btnStampa);
        btnElabora = findViewById(R.id.btnElabora);
        ll1 = findViewById(R.id.ll1);
        btFilter = findViewById(R.id.btFilter);
        dataDal = findViewById(R.id.dataDal);
        dataAl = findViewById(R.id.dataAl);
        // Both pickers start at the current date, so the first report covers today only.
        dataAl.setData(Calendar.getInstance().getTime());
        dataDal.setData(Calendar.getInstance().getTime());

        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        // Hidden by default and shown again only when the printer's model id is above 0 and the
        // cashier has report-printing rights.
        btnStampa.hide();

        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);
        pv = MobiPOSApplication.getPv(this);

        // Fallback printer of model NESSUNA with an empty address, used when no till is
        // configured; its model id is what the print checks compare with 0.
        printer = new ModelPrinter(ModelloEcr.NESSUNA, "");
        if (pc != null) {
            printer = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
        }

        if (printer.getModello().getId() > 0) {
            if (cassiere.getStampaRapportoFinanziario()) {
                btnStampa.show();
            }
        }

        //region OnClick
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.btFilter:
                    // The dialog gets the static filter itself, so any changes it makes are
                    // already in place when it closes.
                    FilterRapportoDialog dialog = new FilterRapportoDialog(this, cassiere, filterRapportoFinanziario);
                    // On close the button's tint and icon show whether the filter is marked as
                    // edited: accent colour with the full icon if it is, primary colour with the
                    // plain icon if not.
                    dialog.setOnDismissListener(dialog1 -> {
                        if (filterRapportoFinanziario.isEdit()) {
                            btFilter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent, getTheme())));
                            btFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter_full, getTheme()));
                        } else {
                            btFilter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary, getTheme())));
                            btFilter.setImageDrawable(getResources().getDrawable(R.drawable.ic_filter, getTheme()));
                        }
                    });
                    dialog.show();
                    break;
                case R.id.btnStampa:

                    ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.rf33));
                    // Type 0 offers one confirming button that prints without marking. Other types
                    // offer two buttons that both print, but only the positive one first marks the
                    // report as printed.
                    if (typeOf == 0) {
                        confirmDialog.setPositiveButton(getResources().getString(R.string.yes), v12 -> print(false));
                        confirmDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                    } else {
                        confirmDialog.setPositiveButton(getResources().getString(R.string.rf333), v12 -> print(true));
                        confirmDialog.setNegativeButton(getResources().getString(R.string.rf444), v12 -> print(false));
                    }
                    confirmDialog.show();

                    break;
                case R.id.btnElabora:
                    // Reloads the report with the current filter. Picking a date changes only the
                    // filter, so the tabs stay stale until this is pressed.
                    launchStatWorker();
                    break;
            }
        };
        //endregion

        //region OnDateSet
        dataDal.setOnDateSetListener((view, year, monthOfYear, dayOfMonth) -> {
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(filterRapportoFinanziario.getDataInizio());
            // Only year, month and day are replaced, so the time of day already stored in the
            // filter's start date is kept.
            tmp.set(year, monthOfYear, dayOfMonth);

            filterRapportoFinanziario.setDataInizio(tmp.getTime());

            dalPeriodo = dataDal.getDataFormatted();

            // Keeps the period ordered: if the new start falls after the end, the end is moved to
            // the same day but keeps its own time. Picking day 12 when the end is day 10 makes
            // both the start and the end day 12.
            if (tmp.getTime().after(filterRapportoFinanziario.getDataFine())) {
                tmp.setTime(filterRapportoFinanziario.getDataFine());
                tmp.set(year, monthOfYear, dayOfMonth);

                filterRapportoFinanziario.setDataFine(tmp.getTime());
                dataAl.setData(tmp.getTime());
                alPeriodo = dataAl.getDataFormatted();
            }

        });
        // Mirror of the start listener, for the end date.
        dataAl.setOnDateSetListener((view, year, monthOfYear, dayOfMonth) -> {
            Calendar tmp = Calendar.getInstance();
            tmp.setTime(filterRapportoFinanziario.getDataFine());
            tmp.set(year, monthOfYear, dayOfMonth);

            filterRapportoFinanziario.setDataFine(tmp.getTime());
            alPeriodo = dataAl.getDataFormatted();

            // If the new end falls before the start, the start is pulled back to the same day,
            // keeping its own time, and the start picker is updated to show it.
            if (tmp.getTime().before(filterRapportoFinanziario.getDataInizio())) {
                tmp.setTime(filterRapportoFinanziario.getDataInizio());
                tmp.set(year, monthOfYear, dayOfMonth);

                filterRapportoFinanziario.setDataInizio(tmp.getTime());
                dalPeriodo = dataAl.getDataFormatted();

                dataDal.setData(tmp.getTime());
            }

        });
        //endregion

        if (!cassiere.getPeriodoRapportoFinanziario()) {
            dataAl.setClickable(false);
            dataDal.setClickable(false);
        }

        btnElabora.setOnClickListener(onClickListener);
        btFilter.setOnClickListener(onClickListener);
        btnStampa.setOnClickListener(onClickListener);

        // Initial period strings, both today's formatted date until a picker changes them.
        dalPeriodo = dataDal.getDataFormatted();
        alPeriodo = dataAl.getDataFormatted();

        if (typeOf == 1) {
            ll1.setVisibility(View.GONE);
        }

        // Builds the filter from the type and the two picker dates. The fifth argument is 0 when
        // the cashier's getAltro flag is true, otherwise 1.
        filterRapportoFinanziario = new FilterRapportoFinanziario(typeOf, 0, 0, dataDal.getData(), cassiere.getAltro() ? 0 : 1, dataAl.getData(), 0);

        // First load, run as soon as the screen is built.
        launchStatWorker();
    }

    /**
     * Does nothing without an activation object. When asked, marks the report as printed in the
     * database before printing. Printing then runs only for a real printer model (id above 0),
     * using the last loaded report and the current filter.
     */
    private void print(boolean toUpdatePrinted) {
        if (ao != null) {
            if (toUpdatePrinted) {
                dbHandler.updateRFPrinted();
            }
            if (printer.getModello().getId() > 0) {
                new PrintRapportoFinanziarioWorker(this, cassiere, printer, itemRapporto, filterRapportoFinanziario).execute();
            }
        }
    }

    /**
     * Home follows the same routing as goBack. The event is reported as handled even when no
     * destination applies, in which case nothing happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The room-management origin takes precedence over the table origin when both
                // flags are set.
                if (comeFromGestioneSale) {
                    intent = new Intent(this, GestioneSaleActivity.class);
                } else if (comeFromTavolo) {
                    intent = new Intent(this, TavoloActivity.class);
                    // The table screen gets back the table object this activity received.
                    intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
                }
                if (intent != null) {
                    intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
                    ActivityController.goTo(this, intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        if (presentationDisplay != null) {
            presentationDisplay.dismiss();
        }
    }

    //region Gestione del Tasto Back
    private void registerOnBack() {
        // On API 33 and above back gestures go through the dispatcher callback. Older versions
        // reach goBack through onKeyDown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After goBack runs, the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns to the room-management screen or to the table screen, depending on the origin flags.
     * If neither flag is set, no screen is started here.
     */
    private void goBack() {
        Intent intent = null;

        if (comeFromGestioneSale) {
            intent = new Intent(this, GestioneSaleActivity.class);
        } else if (comeFromTavolo) {
            intent = new Intent(this, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }

        if (intent != null) {
            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(this, intent);
        }
    }

    //endregion

    private void launchStatWorker() {
        StatWorker statWorker = new StatWorker(this, cassiere, pc, ao, filterRapportoFinanziario, (dialog, aData) -> {
            if (aData != null) {

                itemRapporto = aData;

                // Clears the pager and uses a fresh adapter, so each reload rebuilds the full tab
                // set for the current modules and rights.
                viewPager.removeAllViews();
                adapter = new ViewPagerAdapter(getSupportFragmentManager());

                //region Generale / Movimenti di Cassa / Operatori / Ristorazione / Funzioni Extra / Mance/ .../ Aliquote

                RFTabGenerale rfTabGenerale = new RFTabGenerale(ao);
                // Tabs are added in a fixed order: general, cash movements and cashiers first;
                // then four restaurant tabs only with the restaurant module; then payments, tax
                // rates, time bands and products. Without the restaurant module the payment tab is
                // the fourth added; with it, the eighth.
                adapter.addFragment(rfTabGenerale, getString(R.string.tabGereale));

                RFTabMovimentiCassa rfTabMovimentiCassa = new RFTabMovimentiCassa();
                adapter.addFragment(rfTabMovimentiCassa, getString(R.string.movCassa));

                RFTabOperatori rfTabCassieri = new RFTabOperatori(RFTabOperatori.OperatoriTabType.CASSIERI);
                adapter.addFragment(rfTabCassieri, getString(R.string.tabOperatori));

                if (ao.isModuloRistorazione()) {
                    RFTabOperatori rfTabCamerieri = new RFTabOperatori(RFTabOperatori.OperatoriTabType.CAMERIERI);
                    adapter.addFragment(rfTabCamerieri, getString(R.string.tabCamerieri));

                    RFTabRistorazione rfTabRistorazione = new RFTabRistorazione(pv);
                    adapter.addFragment(rfTabRistorazione, getString(R.string.tabRistorazione));

                    RFTabExtra rfTabExtra = new RFTabExtra();
                    adapter.addFragment(rfTabExtra, getString(R.string.tabExtra));

                    RFTabMance rfTabMance = new RFTabMance();
                    adapter.addFragment(rfTabMance,  getString(R.string.mance));
                }
                RFTabFormePagamento rfTabFormePagamento = new RFTabFormePagamento();
                adapter.addFragment(rfTabFormePagamento, getString(R.string.tabFormPagamento));

                RFTabAliquote rfTabAliquote = new RFTabAliquote();
                adapter.addFragment(rfTabAliquote, getString(R.string.tabAliquote));

                RFTabFasceOrarie rfTabFasceOrarie = new RFTabFasceOrarie();
                adapter.addFragment(rfTabFasceOrarie, getString(R.string.tabOrario));

                RFTabProdottiCategorie rfTabProdottiCategorie = new RFTabProdottiCategorie();
                adapter.addFragment(rfTabProdottiCategorie, getString(R.string.tabProdCat));


                RFTabPayCard tabPrepagate = null;
                RFTabPayCard tabGift = null;
                RFTabFidelityCard rfTabFidelityCard = null;
                List<Integer> lstToDisable = new ArrayList<>();
                //region Fidelity / Gift Card / Card Prepgate
                if (ao.isModuloFidelity()) {
                    rfTabFidelityCard = new RFTabFidelityCard();
                    adapter.addFragment(rfTabFidelityCard, getResources().getString(R.string.tabFidelity));
                    // Tab Gift Card
                    if (cassiere.getStatisticheGift()) {
                        tabGift = new RFTabPayCard(RFTabPayCard.PayCardTabType.GIFT_CARD);
                        adapter.addFragment(tabGift, getResources().getString(R.string.tabGift));
                    }

                    if (cassiere.getStatistichePrepagate()) {
                        tabPrepagate = new RFTabPayCard(RFTabPayCard.PayCardTabType.PREPAGATE);
                        adapter.addFragment(tabPrepagate, getResources().getString(R.string.tabPrepagate));
                    }
                }
                //endregion

                //Con filtro cameriere i tab delle card e dei pagamenti vengono disabilitati
                if (filterRapportoFinanziario.getIdCameriere() > 0) {
                    viewPager.setOnPageChangeListener(new TabPagerSkipListner(adapter, tabLayout, viewPager));


                    if (rfTabFidelityCard != null) {
                        lstToDisable.add(adapter.getPosItem(rfTabFidelityCard));
                    }

                    if (tabGift != null) {
                        lstToDisable.add(adapter.getPosItem(tabGift));
                    }

                    if (tabPrepagate != null) {
                        lstToDisable.add(adapter.getPosItem(tabPrepagate));
                    }

                    // The payment-methods tab is always added to the disabled list in this case,
                    // after any card tabs that exist.
                    lstToDisable.add(adapter.getPosItem(rfTabFormePagamento));

                    // The first matching state wins: enabled and selected tabs get WhiteSmoke
                    // text, other enabled tabs Black, disabled tabs gray.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
                            new int[]{android.R.attr.state_enabled, -android.R.attr.state_selected},
                            new int[]{android.R.attr.state_enabled},
                            new int[]{-android.R.attr.state_enabled},
                    };

                    int[] colors = new int[]{
                            getResources().getColor(R.color.WhiteSmoke, getTheme()),
                            getResources().getColor(R.color.Black, getTheme()),
                            getResources().getColor(R.color.Black, getTheme()),
                            getResources().getColor(R.color.gray, getTheme())
                    };

                    ColorStateList myList = new ColorStateList(states, colors);

                    tabLayout.setTabTextColors(myList);

                    // A fragment is marked inactive only when its index i appears in lstToDisable
                    // (pos >= 0 means found).
                    for (int i = 0; i < adapter.getCount(); i++) {
                        int finalI = i;
                        int pos = Utils.findItem(lstToDisable, integer -> integer == finalI);

                        if (pos >= 0) {
                            // Arguments are set before setAdapter, while the newly created
                            // fragments are not yet attached. The fragment later reads the
                            // "ACTIVE" flag from them.
                            Bundle b = new Bundle();
                            b.putBoolean("ACTIVE", false);
                            adapter.getItem(i).setArguments(b);
                        }
                    }
                }

                //endregion

                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
                // The cast expects the TabLayout's first child to be the strip holding one view
                // per tab, in adapter order. Each tab view's enabled state is then set from
                // whether its index is in lstToDisable.
                LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    MobiposController.updateStateEnabledView(tabStrip.getChildAt(i), !lstToDisable.contains(i));
                }



            }
            // Runs whether or not a report arrived, so the worker's dialog never stays open after
            // a failed load.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
        statWorker.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();
        // Pairs with the register in onResume, so bus events reach this activity only while it is
        // in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The activation, till and point-of-sale objects are read again on each resume, so later
        // report loads and prints use current values.
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);
        ActivityController.tryToRestartServices(this, pc, pv, ao);

        // Shows the customer-facing presentation display if one is available and not already
        // showing.
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        if (presentationDisplay != null && !presentationDisplay.isShowing()) {
            presentationDisplay.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event) {
        try {
            String mess = event.getMessage();
            JSONObject jsonObject = new JSONObject(mess);

            int action = jsonObject.getInt("Action");
            switch (action) {
                case Parameters.ACTION_EVENT_BUS_PRECONTO: //notifica di stampa preconto
                    JSONObject data = jsonObject.getJSONObject("Data");

                    int idUnInt = data.getInt("Tavolo");
                    int idSala = data.getInt("Sala");

                    int nConto = data.getInt("NConto");

                    // The table and room are looked up by the received ids. If either is missing,
                    // the dereferences below throw and the catch drops the notice.
                    Tavolo finalTavolo = dbHandler.getTavoloById(idUnInt);
                    Sala sala = dbHandler.getSalaById(idSala);

                    // Runs on tap. If the table is joined to another one (non-zero destination
                    // id), that table is loaded at tap time and opened instead, and the bill
                    // number goes on whichever table is opened.
                    View.OnClickListener listener = view -> {
                        Intent intent = new Intent(RapportoFinanziarioActivity.this, TavoloActivity.class);
                        if (finalTavolo.getIdUnitoDestinatario() == 0) {
                            finalTavolo.setnConto(nConto);
                            intent.putExtra("SRZ_OBJ_TAVOLO", finalTavolo);
                        } else {
                            Tavolo unitoTavolo = dbHandler.getTavoloById(finalTavolo.getIdUnitoDestinatario());
                            unitoTavolo.setnConto(nConto);
                            intent.putExtra("SRZ_OBJ_TAVOLO", unitoTavolo);
                        }
                        intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                        intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                        ActivityController.goTo(RapportoFinanziarioActivity.this, intent);
                    };

                    // The till's auto-close setting is in seconds and is multiplied by 1000, so a
                    // setting of 5 closes the popup after 5000 ms. The popup sits at the
                    // bottom-left of the window, offset by 5 and 50.
                    new CustomPopupWindow(this,
                            getResources().getString(R.string.printPreconto),
                            getResources().getString(R.string.printPrecontoMessage, sala.getDescrizione(), finalTavolo.getDescrizione()),
                            pc.getAutoCloseNotifichePrecontoOrder() * 1000,
                            listener
                    ).showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);


                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
