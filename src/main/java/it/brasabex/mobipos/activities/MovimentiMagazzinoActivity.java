/*
 * Shows a paged, filtered list of warehouse movements for the cashier passed in the launching
 * intent, and lets that cashier view, print, delete or create movements according to their
 * permissions. Every fetch goes through load(), which resets or extends the adapter, tags the
 * request with a generation number and forwards only the newest worker result to
 * iLoadMovimentiMag. That handler appends the rows and decides whether scrolling to the bottom may
 * fetch another page. Filter changes, pull-to-refresh, closing the new-movement dialog and failed
 * deletions all restart from offset zero. While resumed, the activity listens on the event bus for
 * pre-bill print notices that offer a jump to the related table.
 */
package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.AdapterMagazzino;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.magazzino.MovimentiScartoFilterDialog;
import it.brasabex.mobipos.dialogs.magazzino.NewMovimentoMagazzinoDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ILoadMovimentiMag;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.magazzino.DettaglioMovimentoMagazzinoWorker;
import it.brasabex.mobipos.workers.magazzino.EliminaMovimentoMagazzinoWorker;
import it.brasabex.mobipos.workers.magazzino.MovimentiMagazzinoLoaderWorker;
import it.brasabex.mobipos.workers.magazzino.StampaMovimentoMagazzinoWorker;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MovimentiMagazzinoActivity extends AppCompatActivity {

    //VIEWS
    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout ll;
    private Button btnDettagli, btnEliminaMovimento, btnStampaMovimento;
    private FloatingActionButton fabFilter, fabNew;

    //REST & DATA
    private ActivationObject activationObject;
    private Cassiere cassiere;
    private Tavolo receivedTavolo;
    private PuntoCassa puntoCassa;
    private PuntoVendita puntoVendita;
    private boolean comeFromTavolo, comeFromGestioneSale, cassaSpenta, usaBilanciaInLocale;
    private DBHandler dbHandler;
    /**
     * lastID is the offset handed to the loader worker. totalRow keeps the last positive row count
     * reported by a load and is compared with the adapter size to decide whether more pages exist.
     */
    private int lastID, totalRow = 0;
    /**
     * Bumped by every load(); a worker's callback is forwarded only while the generation it
     * captured still equals this value.
     */
    private int loadGeneration = 0;
    /**
     * Starts as the last seven days up to today (set in onCreate) and is replaced only when the
     * filter dialog closes without being cancelled.
     */
    private FilterItemMovimentiScarto filterItemMovimentiScarto;

    //ADAPTERS
    private AdapterMagazzino adapter;
    /**
     * Gates paging: the scroll listener fetches more only while this is true, and completeLoad
     * adds rows only while it is true.
     */
    private boolean canAddItem;
    private PresentationDisplay presentationDisplay;

    /**
     * Shared result handler, reached only through the generation-checked wrapper built in load(),
     * so stale loads never touch the list.
     */
    final ILoadMovimentiMag iLoadMovimentiMag = new ILoadMovimentiMag() {
        @Override
        public void completeLoad(ArrayList<MovimentoMagazzino> movimentoMagazzinos, int totalRow) {
            // Rows are added only while paging is allowed and the adapter exists.
            if (canAddItem && adapter != null)
                adapter.addItem(movimentoMagazzinos);

            swipeRefreshLayout.setRefreshing(false);
            // A non-positive count keeps the previous total. For example, a total of 40 with 30
            // rows shown leaves paging on, while 40 with 40 shown turns it off.
            MovimentiMagazzinoActivity.this.totalRow = totalRow <= 0 ? MovimentiMagazzinoActivity.this.totalRow : totalRow;
            canAddItem = MovimentiMagazzinoActivity.this.totalRow > adapter.getItemCount();
            // The offset advances by a fixed 15 from the value load() set, so after load(0)
            // completes, the next scroll asks from offset 15.
            lastID = lastID + 15;
        }

        @Override
        public void errorLoad(String message) {
            // lastID and canAddItem are left unchanged, so the next scroll to the bottom retries
            // the same offset.
            swipeRefreshLayout.setRefreshing(false);
            MessageController.generateMessage(MovimentiMagazzinoActivity.this, DialogType.WARNING, message);
        }
    };

    /**
     * One listener serves the three action buttons and the two floating buttons, dispatching on
     * the clicked view id.
     */
    final View.OnClickListener handler = v -> {
        switch (v.getId()) {
            // Deleting needs a selected movement that reports canDelete. After confirmation, the
            // worker deletes it by its online id.
            case R.id.btnDeleteMovimento:
                if (adapter.getSelected() != null) {
                    if (adapter.getSelected().canDelete()) {
                        ConfirmDialog dialog = new ConfirmDialog(this);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.sureDeleteMovMag);
                        dialog.setPositiveButton(R.string.yesnext, view1 -> new EliminaMovimentoMagazzinoWorker(this, adapter.getSelected().getIdOnline(), (code, message) -> {
                            if (code == 0) {
                                // The selection is read again when the worker answers. Code 0
                                // removes that row locally; any other code reloads the list from
                                // zero.
                                adapter.removeItem(adapter.getSelected());
                            } else {
                                load(0);
                            }
                        }).execute());
                        dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                        dialog.show();
                    } else {
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.movMagCantDelete);
                    }
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.selectMovMag);
                }
                break;
            case R.id.fabFilter:
                // Any dismissal not flagged as cancelled adopts the dialog's filter and reloads
                // from offset zero.
                MovimentiScartoFilterDialog filterDialog = new MovimentiScartoFilterDialog(this, true, filterItemMovimentiScarto, false);
                filterDialog.setOnDismissListener(filterDialog1 -> {
                    if (!filterDialog.isAnnulla()) {
                        filterItemMovimentiScarto = filterDialog.getFilterItemMovimentiScarto();
                        load(0);
                    }
                });
                filterDialog.show();
                break;
            // Details first make sure the movement's products are loaded (see checkHaveDetail),
            // then open the movement dialog on the selection. Any exception is reported as the
            // select-a-movement message.
            case R.id.dettaglioScarto:
                try {
                    if (adapter.getSelected() != null)
                        checkHaveDetail(adapter.getSelected(), view1 -> new NewMovimentoMagazzinoDialog(MovimentiMagazzinoActivity.this, adapter.getSelected(), cassiere, activationObject, puntoVendita, puntoCassa).show());
                    else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.selectMovMag);
                } catch (Exception ex) {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.selectMovMag);
                }
                break;
            case R.id.fabNew:
                NewMovimentoMagazzinoDialog dialog = new NewMovimentoMagazzinoDialog(this, cassiere, activationObject, puntoVendita, puntoCassa);
                // The list reloads from zero on every dismissal, whether or not a movement was
                // saved.
                dialog.setOnDismissListener(dialog1 -> load(0));
                dialog.show();
                break;
            // Printing follows the same detail check as Details, but exceptions are only logged,
            // not shown.
            case R.id.btnPrint:
                try {
                    if (adapter.getSelected() != null)
                        checkHaveDetail(adapter.getSelected(), view1 -> new StampaMovimentoMagazzinoWorker(MovimentiMagazzinoActivity.this, puntoCassa, puntoVendita, cassiere, adapter.getSelected(), true).execute());
                    else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.selectMovMag);
                } catch (Exception ex) {
                    MainLogger.getInstance(this).writeLog("MOVIMENTO MAGAZZINO ACTIVITY - EXCEPTION PRINT BUTTON " + ex.getMessage());
                }
                break;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The landscape direction depends on MobiposController.needToRotateWyCash().
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.app_bar_movimenti_magazzino);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(this.getResources().getString(R.string.magazzino1));

        registerOnBack();

        // The default filter runs from seven days before today through today.
        filterItemMovimentiScarto = new FilterItemMovimentiScarto(DateController.getInternationalPatternData().format(DateController.todayAppendsDay(-7)), DateController.internTodayDate());

        // Later steps call methods on cassiere without a null check, so the launching intent must
        // carry it.
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        // These flags are only stored so they can be passed back when navigating away.
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");
        dbHandler = DBHandler.getInstance(this);
        // Records the logged-in cashier on a background thread so the database write stays off the
        // UI thread.
        new Thread(() -> { dbHandler.updateWriteCassiereLogged(cassiere, null); }).start();
        listView = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        lastID = 0;
        ll = findViewById(R.id.ll);
        ll.setVisibility(View.INVISIBLE);
        btnDettagli = findViewById(R.id.dettaglioScarto);
        btnEliminaMovimento = findViewById(R.id.btnDeleteMovimento);
        btnStampaMovimento = findViewById(R.id.btnPrint);
        fabFilter = findViewById(R.id.fabFilter);
        fabNew = findViewById(R.id.fabNew);

        puntoCassa = MobiPOSApplication.getPc(this);
        puntoVendita = MobiPOSApplication.getPv(this);
        activationObject = MobiPOSApplication.getAo(this);

        // The action bar stays hidden until the adapter's selection callback shows it; each load()
        // hides it again.
        ll.setVisibility(View.GONE);
        adapter = new AdapterMagazzino(this, new ArrayList<>(), view -> ll.setVisibility(View.VISIBLE));

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Infinite scroll: when the scroll state changes with the list unable to move further
        // down, the next page is fetched.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging must be allowed and no refresh may be running. Setting the spinner first
                // stops further scroll events from starting a second load.
                if (!recyclerView.canScrollVertically(1) && canAddItem && !swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                    load(lastID);
                }
            }
        });

        btnStampaMovimento.setOnClickListener(handler);
        btnDettagli.setOnClickListener(handler);
        btnEliminaMovimento.setOnClickListener(handler);
        fabFilter.setOnClickListener(handler);
        fabNew.setOnClickListener(handler);

        // Pull-to-refresh discards the current pages and loads again from offset zero.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            canAddItem = false;
            load(0);
        });

        // The first load is posted so it runs after the refresh layout is attached. Without
        // consult permission, nothing is loaded and a message is shown.
        if (cassiere.isConsultaMagazzino()) {
            swipeRefreshLayout.post(() -> {
                canAddItem = false;
                load(0);
            });
        }
        else
            MessageController.generateMessage(this, true, DialogType.INFO, R.string.consultazioneDisabled);

        // Print is shown only when the cashier may print and the cash point's scarto model is
        // configured.
        btnStampaMovimento.setVisibility(!cassiere.isStampaMagazzino() || !puntoCassa.getModelloScarto().isConfigured() ? View.GONE : View.VISIBLE);
        if (!cassiere.isConsultaMagazzino())
            fabFilter.hide();
        if (!cassiere.isCreaMagazzino())
            fabNew.hide();
        if (!cassiere.isEliminaMagazzino())
            btnEliminaMovimento.setVisibility(View.GONE);

    }

    /**
     * An offset of 0 clears the adapter and starts over; any other offset appends to what is
     * shown. The action bar is hidden because the selection may no longer be on screen.
     */
    private void load(int stLast) {
        ll.setVisibility(View.GONE);

        lastID = stLast;
        if (lastID == 0)
            adapter.clear();
        canAddItem = true;
        // Only the most recent load delivers its result; earlier loads still running are ignored.
        final int generation = ++loadGeneration;
        new MovimentiMagazzinoLoaderWorker(this, filterItemMovimentiScarto, new ILoadMovimentiMag() {
            @Override
            public void completeLoad(ArrayList<MovimentoMagazzino> movimentoMagazzinos, int totalRow) {
                if (generation == loadGeneration)
                    iLoadMovimentiMag.completeLoad(movimentoMagazzinos, totalRow);
            }

            @Override
            public void errorLoad(String message) {
                if (generation == loadGeneration)
                    iLoadMovimentiMag.errorLoad(message);
            }
        }, stLast).execute();
    }

    /**
     * Up navigation returns to room management or to the received table, carrying the cashier and
     * flags. If the activity came from neither, the event is consumed with no navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = null;
            if (comeFromGestioneSale)
                intent = new Intent(this, GestioneSaleActivity.class);
            else if (comeFromTavolo) {
                intent = new Intent(MovimentiMagazzinoActivity.this, TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
            }
            if (intent != null) {
                intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                intent.putExtra("NO_BALANCE", usaBilanciaInLocale);

                ActivityController.goTo(this, intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * goBack runs first, and the key is still passed to the superclass, so default back handling
     * also happens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            goBack();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same destination rules as the toolbar Up button, reused by the key handler and the API 33+
     * back callback.
     */
    private void goBack() {
        Intent intent = null;
        if (comeFromGestioneSale)
            intent = new Intent(MovimentiMagazzinoActivity.this, GestioneSaleActivity.class);
        else if (comeFromTavolo) {
            intent = new Intent(MovimentiMagazzinoActivity.this, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if (intent != null) {
            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            intent.putExtra("NO_BALANCE", usaBilanciaInLocale);

            ActivityController.goTo(this, intent);
        }
    }

    /**
     * On API 33 and later, back gestures are routed to goBack through the dispatcher; older
     * versions rely on onKeyDown.
     */
    private void registerOnBack () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the customer-facing presentation display when the activity finishes.
     */
    @Override
    public void finish() {
        super.finish();
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    /**
     * Unregistering here balances the register in onResume, so events are received only while the
     * activity is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // Cash point, sales point and activation data are fetched again on each resume, then
        // passed to the service restart.
        activationObject = MobiPOSApplication.getAo(this);
        puntoVendita = MobiPOSApplication.getPv(this);

        puntoCassa = MobiPOSApplication.getPc(this);

        ActivityController.tryToRestartServices(this, puntoCassa, puntoVendita, activationObject);
        // The presentation display is looked up again on each resume and shown if it is not
        // already visible.
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);

        if (presentationDisplay != null && !presentationDisplay.isShowing())
            presentationDisplay.show();
    }

    /**
     * Product lines are fetched first only when the movement has none and has a positive online
     * id; otherwise the listener runs at once. Either way the listener receives a null view.
     */
    private void checkHaveDetail (MovimentoMagazzino movimentoMagazzino, View.OnClickListener listener) {
        if (movimentoMagazzino.getProdotti().isEmpty() && movimentoMagazzino.getIdOnline() > 0)
            new DettaglioMovimentoMagazzinoWorker(this, movimentoMagazzino, (code, message) -> {
                // Code 0 means the details arrived, so the pending action proceeds; any other code
                // shows the worker's message instead.
                if (code == 0)
                    listener.onClick(null);
                else
                    MessageController.generateMessage(MovimentiMagazzinoActivity.this, DialogType.WARNING, message);
            }).execute();
        else
            listener.onClick(null);
    }

    /**
     * Handles event-bus notices whose message is JSON carrying an Action code. Only the pre-bill
     * action is handled: its Data block names the table, room and bill number used to build a
     * popup. Parsing or lookup errors are printed and otherwise ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent ev) {
        try {
            String message = ev.getMessage();
            JSONObject jsonObject = new JSONObject(message);

            Tavolo tavolo;
            Sala sala;

            switch (jsonObject.getInt("Action")) {
                case Parameters.ACTION_EVENT_BUS_PRECONTO: // STAMPA PRECONTO
                    JSONObject data =  jsonObject.getJSONObject("Data");
                    int idTavolo = data.getInt("Tavolo");
                    int idSala = data.getInt("Sala");
                    int nConto = data.getInt("NConto");

                    tavolo = dbHandler.getTavoloById(idTavolo);
                    sala = dbHandler.getSalaById(idSala);

                    // Tapping the popup opens the table screen for the bill. If the table is
                    // joined to another (non-zero destination id), it opens the destination table
                    // instead, with the bill number set on whichever table is sent.
                    View.OnClickListener listener = (view) -> {
                        Intent oIntent = new Intent(this, TavoloActivity.class);
                        Tavolo exScreenTavolo;
                        if (tavolo.getIdUnitoDestinatario() == 0) {
                            tavolo.setnConto(nConto);
                            oIntent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
                        } else {
                            exScreenTavolo = dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
                            exScreenTavolo.setnConto(nConto);
                            oIntent.putExtra("SRZ_OBJ_TAVOLO", exScreenTavolo);
                        }

                        oIntent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                        oIntent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);

                        ActivityController.goTo(this, oIntent);
                    };

                    // The cash point's auto-close setting is multiplied by 1000 before being
                    // passed to the popup, so 10 becomes 10000.
                    CustomPopupWindow POPWIN = new CustomPopupWindow(this, getResources().getString(R.string.printPreconto), getResources().getString(R.string.printPrecontoMessage, sala.getDescrizione(), tavolo.getDescrizione()), puntoCassa.getAutoCloseNotifichePrecontoOrder()*1000, listener);
                    // The popup is anchored to the bottom-start corner of the window, offset by 5
                    // and 50.
                    POPWIN.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
