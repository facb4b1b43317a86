/*
 * Shows a paged, filterable list of stock-discard (scarto) movements read from the local database.
 * It lets the cashier view, print or delete the selected movement, and print every movement that
 * matches a filter. onCreate wires the views, then MovimentiLoaderWorker reads up to moreCounter
 * rows off the UI thread and refills the movimentiScartoFromDB list that the ScartoAdapter was
 * built on. Scrolling to the bottom, swiping and the filter dialog all re-run that worker with a
 * larger or reset limit. EreaseMovimentoScartoWorker deletes a movement locally, calling a web
 * service first when its sync value is nonzero, then drops the selected row from the adapter. The
 * EventBus subscription is held only between onResume and onPause.
 */
package it.brasabex.mobipos.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.scarto.ScartoAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.DettaglioMovimentoScartoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.magazzino.MovimentiScartoFilterDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.printer.PrintMovimentiScartoInPeriodWorker;
import it.brasabex.mobipos.workers.printer.PrintScartoWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * L'activity che gestisce la schermata di recap dei movimenti di scarto
 */
public class MovimentiScartoActivity extends AppCompatActivity {
    /**
     * Adapter over movimentiScartoFromDB; its getScartoSelected feeds the button handlers and its
     * removeSelected is called after a successful delete.
     */
    private ScartoAdapter myRowCustomAdapter;
    /**
     * Stays true until a load returns at least one row; while true, reaching the bottom of the
     * list never asks for more rows.
     */
    private boolean mFirstLoader = true;
    private LinearLayout ll;
    /**
     * Row limit passed to every load: it starts at 20, grows by 20 on each bottom scroll and is
     * reset to 20 by a swipe; after two bottom scrolls it is 60.
     */
    private int moreCounter = 20;
    /**
     * Key of the first entry returned by getElencoMovimentiScarto, compared with the list size to
     * decide whether a bottom scroll should load again; with 45 here and 40 rows shown another
     * load runs, and once they are equal scrolling stops loading.
     */
    private int maxSize = 0;
    private Tavolo receivedTavolo;
    /**
     * Read from the starting intent: the two come-from flags choose the back target and all three
     * are passed on to it.
     */
    private boolean comeFromTavolo, comeFromGestioneSale, usaBilanciaInLocale;
    private PuntoCassa pc;
    private PuntoVendita pv;
    private ActivationObject ao;
    private DBHandler dbHandler;
    /**
     * Read from the CASH_REGISTER_IS_ACTIVE extra and passed on unchanged under that same key.
     */
    private boolean cassaSpenta;
    /**
     * Obtained in onResume and dismissed in finish.
     */
    private PresentationDisplay presentationDisplay;
    private Cassiere cassiere;
    /**
     * The same instance is handed to the adapter and is never reassigned, only cleared and
     * refilled, so the adapter always sees the current rows.
     */
    private ArrayList<Scarto> movimentiScartoFromDB;
    /**
     * Printer model for discard receipts, taken from the till point in onCreate; its isConfigured
     * result decides whether the print button, the print FAB and single-row printing are usable.
     */
    private ModelPrinter modelScarto;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Starts null and is set only when a filter dialog is confirmed; every later load and print
     * uses the latest value.
     */
    private FilterItemMovimentiScarto filterItemMovimentiScarto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reverse landscape when needToRotateWyCash is true, plain landscape otherwise.
        if(MobiposController.needToRotateWyCash()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.app_bar_movimenti_scarto);

        // The screen stays on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home arrow is handled in onOptionsItemSelected, which navigates like goBack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.scarto12));

        dbHandler = DBHandler.getInstance(this);

        //Recupero le informazioni sul cassiere loggato
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        // Flags default to false when missing; the cashier extra must be present, since its
        // permissions are read without a null check further down.
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");

        // The logged-cashier write runs on its own thread so the database call does not hold up
        // onCreate; nothing waits for it.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();

        RecyclerView myList = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        movimentiScartoFromDB = new ArrayList<>();
        ll = findViewById(R.id.ll);
        // The action bar stays hidden until a row is clicked; the adapter callback shows it and a
        // successful delete hides it again.
        ll.setVisibility(View.GONE);

        Button dettaglioScarto = findViewById(R.id.dettaglioScarto);
        Button btnDeleteScarto = findViewById(R.id.btnDeleteMovimento);
        Button btnPrintScaarto = findViewById(R.id.btnPrint);
        FloatingActionButton fabFilter = findViewById(R.id.fabFilter);
        FloatingActionButton fapPrint = findViewById(R.id.fabPrint);

        // Till point, sales point and activation data come from the application and are read again
        // on every onResume.
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);
        ao = MobiPOSApplication.getAo(this);

        // On newer platforms the system back gesture is routed to goBack.
        registerOnBack();

        myList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        myList.setLayoutManager(new LinearLayoutManager(this));
        // The callback runs on row selection and only reveals the action bar.
        myRowCustomAdapter = new ScartoAdapter(this, movimentiScartoFromDB,
                view -> ll.setVisibility(View.VISIBLE));

        myList.setAdapter(myRowCustomAdapter);

        //Evento di scroll listener. Se la lista è in fondo allora provo a capire quanti elementi
        //ancora non sono su lista e carico altri 20 (max) elementi.
        myList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, i.e. the
                // last row is visible.
                if (!recyclerView.canScrollVertically(1)) {
                    if(!mFirstLoader) {
                        if((movimentiScartoFromDB != null) && (maxSize != movimentiScartoFromDB.size())) {
                            // The whole list is reloaded with the larger limit rather than
                            // appended: going from 20 to 40 replaces the 20 shown rows with up to
                            // 40.
                            moreCounter += 20;
                            new MovimentiLoaderWorker(this.getActivity(), moreCounter, filterItemMovimentiScarto).execute();
                        }
                    }
                }
            }

            // Inside the anonymous listener, this is the listener itself, so the worker needs this
            // helper to get the activity as its context.
            private MovimentiScartoActivity getActivity() {
                return MovimentiScartoActivity.this;
            }
        });

        // One listener serves the three row buttons and both FABs, switching on the view id; the
        // selected row is read at click time and, when none is selected, the row actions show the
        // scarto21 notice instead.
        View.OnClickListener onClickListener = view -> {
            Scarto scarto = myRowCustomAdapter.getScartoSelected();
            switch (view.getId()) {
                case R.id.btnPrint:
                    if(scarto != null) {
                        // Printing a single row also requires the discard printer model to be
                        // configured, otherwise a warning asks to configure it.
                        if(modelScarto.isConfigured()) {
                            new PrintScartoWorker(this, scarto, modelScarto, cassiere).execute();
                        } else
                            MessageController.generateMessage(this, DialogType.WARNING, R.string.configurePrinterScarto);
                    } else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.scarto21);
                    break;
                case R.id.dettaglioScarto:
                    if(scarto != null) {
                        new DettaglioMovimentoScartoDialog(this, scarto).show();
                    } else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.scarto21);
                    break;
                case R.id.btnDeleteMovimento:
                    if(scarto != null) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(this);
                        confirmDialog.setTitle(getResources().getString(R.string.warning));
                        // The subtitle follows the same split as the delete worker: sync 0 means a
                        // local-only delete (scarto16), any other value a delete that goes through
                        // the web service (scarto33).
                        confirmDialog.setSubtitle(getResources().getString(scarto.getSync() == 0 ? R.string.scarto16 : R.string.scarto33));
                        confirmDialog.setPositiveButton(getResources().getString(R.string.yesnext), v -> {
                            // The delete worker starts only from the positive button; the negative
                            // button has no action and just closes the dialog.
                            new EreaseMovimentoScartoWorker(this, scarto).execute();
                        });
                        confirmDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                        confirmDialog.show();
                    } else
                        MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.scarto21);
                    break;
                case R.id.fabFilter:
                    // The dialog opens on the current filter; unless it was cancelled, its filter
                    // replaces the field and the list reloads with the current row limit.
                    MovimentiScartoFilterDialog dialog = new MovimentiScartoFilterDialog(this, filterItemMovimentiScarto);
                    dialog.setOnDismissListener(dialogInterface -> {
                        if(!dialog.isAnnulla()) {
                            filterItemMovimentiScarto = dialog.getFilterItemMovimentiScarto();
                            new MovimentiLoaderWorker(this, moreCounter, filterItemMovimentiScarto).execute();
                        }
                    });
                    dialog.show();
                    break;
                case R.id.fabPrint:
                    // The third argument opens the filter dialog in print mode; a confirmed but
                    // null filter does nothing.
                    MovimentiScartoFilterDialog printDialog = new MovimentiScartoFilterDialog(this,
                            filterItemMovimentiScarto, true);
                    printDialog.setOnDismissListener(dialogInterface -> {
                        if(!printDialog.isAnnulla()) {
                            filterItemMovimentiScarto = printDialog.getFilterItemMovimentiScarto();
                            if(filterItemMovimentiScarto != null) {
                                // This query runs on the UI thread with limit 0 and the last
                                // argument true, unlike the paged loader which passes false; the
                                // first entry's list is what gets printed.
                                SparseArray<ArrayList<Scarto>> returnedObject = dbHandler.getElencoMovimentiScarto(0, filterItemMovimentiScarto, true);
                                if(returnedObject != null) {
                                    ArrayList<Scarto> movimentiScarti = returnedObject.valueAt(0);
                                    if(movimentiScarti != null) {
                                        // An empty result shows an info notice, a null array or
                                        // list a generic error.
                                        if(!movimentiScarti.isEmpty()) {
                                            new PrintMovimentiScartoInPeriodWorker(this, movimentiScarti,
                                                    modelScarto, filterItemMovimentiScarto, cassiere).execute();
                                        } else
                                            MessageController.generateMessage(this, DialogType.INFO, R.string.warning,
                                                    R.string.noMovimentiScaroWithFilter);
                                    } else
                                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning,
                                                R.string.generic_error);
                                } else
                                    MessageController.generateMessage(this, DialogType.ERROR, R.string.warning,
                                            R.string.generic_error);
                            }
                        }
                    });
                    printDialog.show();
                    break;
            }
        };

        btnPrintScaarto.setOnClickListener(onClickListener);
        dettaglioScarto.setOnClickListener(onClickListener);
        btnDeleteScarto.setOnClickListener(onClickListener);
        fapPrint.setOnClickListener(onClickListener);
        fabFilter.setOnClickListener(onClickListener);

        //Listener sullo swipe che serve a richiamare il servizio
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A swipe goes back to the first 20 rows before reloading.
            moreCounter = 20;
            new MovimentiLoaderWorker(this, moreCounter, filterItemMovimentiScarto).execute();
        });

        //Avvio il servizio
        new MovimentiLoaderWorker(this, moreCounter, filterItemMovimentiScarto).execute();
        // The loader does not use the printer model, so reading it after starting the worker is
        // enough for the visibility checks and the click handlers below.
        modelScarto = pc.getModelloScarto();

        // The print button needs both the cashier's print permission and a configured model; the
        // print FAB is hidden under exactly the opposite condition, so the two always agree.
        btnPrintScaarto.setVisibility(View.GONE);
        if(cassiere.getStampaScarto() && modelScarto.isConfigured()) {
            btnPrintScaarto.setVisibility(View.VISIBLE);
        }

        btnDeleteScarto.setVisibility(View.GONE);
        // The delete button depends only on the cashier's delete permission.
        if(cassiere.getDeleteScarto()) {
            btnDeleteScarto.setVisibility(View.VISIBLE);
        }

        if(!cassiere.getStampaScarto() || !modelScarto.isConfigured()) {
            fapPrint.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Home does the same routing as goBack; when neither come-from flag is set nothing is
        // started, but the item is still reported as handled.
        if (id == android.R.id.home) {
            Intent intent = null;
            if (comeFromGestioneSale) {
                intent = new Intent(this, GestioneSaleActivity.class);
            }
            else if (comeFromTavolo) {
                intent = new Intent(this,TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
            }
            if(intent != null) {
                intent.putExtra("SRZ_OBJ_CASSIERE",cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE",cassaSpenta);
                intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
                ActivityController.goTo(this,intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // After goBack, the key is still passed to the default handling.
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * GestioneSaleActivity wins when both flags are set; only the TavoloActivity target also
     * receives the table, and both receive the cashier and the two boolean extras.
     */
    private void goBack() {
        Intent intent = null;
        if (comeFromGestioneSale) {
            intent = new Intent(this, GestioneSaleActivity.class);
        }
        else if (comeFromTavolo) {
            intent = new Intent(this,TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if(intent != null) {
            intent.putExtra("SRZ_OBJ_CASSIERE",cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE",cassaSpenta);
            intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(this,intent);
        }
    }

    private void registerOnBack() {
        // On API 33 and above goBack is registered as the default-priority back callback; older
        // versions reach it through onKeyDown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The secondary display is dismissed after the activity has been asked to finish.
        if(presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();
        // Pairs with the register call in onResume, so the activity is subscribed only while in
        // the foreground and no event arrives while paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Application data is read again on each resume because tryToRestartServices is given
        // these fresh values.
        ao = MobiPOSApplication.getAo(this);
        pv = MobiPOSApplication.getPv(this);
        pc = MobiPOSApplication.getPc(this);
        //Provo a riavviare le connessioni se necessario
        ActivityController.tryToRestartServices(this, pc, pv, ao);

        // The customer-facing display, when one exists, is shown again if it was hidden.
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        if(presentationDisplay != null) {
            if (!presentationDisplay.isShowing())
                presentationDisplay.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event){
        try {
            String msg = event.getMessage();
            JSONObject jsonTable = new JSONObject(msg);
            if(jsonTable.getInt("Action") == Parameters.ACTION_EVENT_BUS_PRECONTO) {
                JSONObject data =  jsonTable.getJSONObject("Data");
                int idTavolo = data.getInt("Tavolo");
                int idSala = data.getInt("Sala");
                int nConto = data.getInt("NConto");
                // Both lookups are used without a null check; any exception raised here, like a
                // malformed message, is caught below and only printed.
                Tavolo t = dbHandler.getTavoloById(idTavolo);
                Sala s = dbHandler.getSalaById(idSala);
                // The popup click opens TavoloActivity on table t, or on the table whose id is t's
                // getIdUnitoDestinatario when that is nonzero, after setting the bill number from
                // the event on it.
                View.OnClickListener onClickListenerPopup = v -> {
                    Intent intent = new Intent(this, TavoloActivity.class);
                    if(t.getIdUnitoDestinatario() == 0) {
                        t.setnConto(nConto);
                        intent.putExtra("SRZ_OBJ_TAVOLO",t);
                    } else {
                        Tavolo tUnito = dbHandler.getTavoloById(t.getIdUnitoDestinatario());
                        tUnito.setnConto(nConto);
                        intent.putExtra("SRZ_OBJ_TAVOLO",tUnito);
                    }

                    // Here only the cashier and CASH_REGISTER_IS_ACTIVE are passed on.
                    intent.putExtra("SRZ_OBJ_CASSIERE",cassiere);
                    intent.putExtra("CASH_REGISTER_IS_ACTIVE",cassaSpenta);
                    ActivityController.goTo(this, intent);
                };

                String title = getResources().getString(R.string.printPreconto);
                String subtitle = getResources().getString(R.string.printPrecontoMessage, s.getDescrizione(), t.getDescrizione());
                // The setting is in seconds and CustomPopupWindow gets milliseconds, so 5 becomes
                // 5000.
                int delayToHide = pc.getAutoCloseNotifichePrecontoOrder()*1000; //Secondi

                CustomPopupWindow popupWindow = new CustomPopupWindow(this,
                        title, subtitle, delayToHide, onClickListenerPopup);
                // Anchored to the window root at the bottom-start corner, offset 5 and 50.
                popupWindow.showAtLocation(this.getWindow().getDecorView().getRootView(), Gravity.BOTTOM|Gravity.START, 5, 50);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full reload of the list: onPreExecute shows the spinner and a progress dialog,
     * doInBackground returns 0 for rows, -1 for an empty result and -2 for a null result or an
     * exception, and onPostExecute applies that status on the UI thread.
     */
    private class MovimentiLoaderWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private final int limitSize;
        /**
         * Captured when the worker is built, so a filter chosen while a load runs does not change
         * that load.
         */
        private final FilterItemMovimentiScarto filterItemMovimentiScarto;
        private CustomProgressDialog pd;
        private ArrayList<Scarto> loaded;

        public MovimentiLoaderWorker(Context context, int limitSize,
                                     FilterItemMovimentiScarto filterItemMovimentiScarto) {
            this.mContext = context;
            this.limitSize = limitSize;
            this.filterItemMovimentiScarto = filterItemMovimentiScarto;
        }

        @Override
        public void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... unused) {
            try {
                // Passing false here, and true from the print path, selects the paged form of the
                // query.
                SparseArray<ArrayList<Scarto>> returnedObject = dbHandler.getElencoMovimentiScarto(limitSize, filterItemMovimentiScarto, false);
                if(returnedObject != null) {
                    // maxSize is written here on the background thread, before the list itself is
                    // replaced in onPostExecute.
                    maxSize = returnedObject.keyAt(0);
                    // The adapter was built on this same list instance, so onPostExecute clears
                    // and refills the list in place rather than replacing it, and then tells the
                    // adapter to redraw.
                    loaded = returnedObject.valueAt(0);
                    // A null list falls through to -2 and is shown as a loading error.
                    if (loaded != null) {
                        if (!loaded.isEmpty()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -2;
        }

        @Override
        public void onPostExecute(Integer status) {
            // The progress dialog and the swipe spinner are cleared for every status.
            if(pd.isShowing())
                pd.dismiss();

            swipeRefreshLayout.setRefreshing(false);

            switch (status){
                case 0:
                    // Only a non-empty result enables loading more on scroll.
                    mFirstLoader = false;
                    movimentiScartoFromDB.clear();
                    movimentiScartoFromDB.addAll(loaded);
                    myRowCustomAdapter.notifyDataSetChanged();
                    break;
                case -1:
                    // An empty result clears the shown rows so stale ones from an earlier filter
                    // do not stay visible; mFirstLoader is left as it was.
                    movimentiScartoFromDB.clear();
                    myRowCustomAdapter.notifyDataSetChanged();
                    MessageController.generateMessage(mContext, true, getResources().getString(R.string.scarto14));
                    break;
                case -2:
                    // On -2 the rows already shown are kept.
                    MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.scarto15));
                    break;
            }
        }
    }

    /**
     * Deletes one movement and returns an HTTP-like status: 200 for success, 504 when there is no
     * connection or no token, 500 for a failed local delete or an exception, or the server code as
     * given.
     */
    private class EreaseMovimentoScartoWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private Scarto scarto;
        private CustomProgressDialog pd;

        public EreaseMovimentoScartoWorker(Context context, Scarto scarto) {
            this.mContext = context;
            this.scarto = scarto;
        }

        @Override
        public void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... unused) {
            try {
                // The row is read again from the database so the sync value tested below is
                // current; if it is not found the object from the list is used.
                Scarto scartoInDb = dbHandler.getMovimentoScartoById(scarto.getId());
                if(scartoInDb != null) {
                    scarto = scartoInDb;
                }

                // A movement with sync 0 is deleted locally only, and the delete is logged for the
                // cashier.
                if(scarto.getSync() == 0) {
                    boolean deleted = dbHandler.deleteMovimentoScarto(scarto);
                    if(deleted) {
                        MainLogger.getInstance(mContext).writeLog(cassiere,
                                "Eliminato movimento scarto " + scarto.getId() + " del " + scarto.getData()
                                        + " solo localmente poichè non ancora trasmesso al cloud");
                        return 200;
                    } else
                        return 500;
                } else {
                    if(Utils.internetAvailability()) {
                        // Otherwise the web service must be reachable and a token must be obtained
                        // for the endpoint; either failure returns 504.
                        String token = MobiAPIController.getToken(ao.getWSEndpoint());
                        if (token != null) {
                            Map<String, String> headerMap = new HashMap<>();
                            headerMap.put("X-Token", token);

                            // The request body holds the database name as authCode and the
                            // movement id as a string, with the token sent in the X-Token header.
                            JSONObject params = new JSONObject();
                            params.put("authCode", ao.getDbName());
                            params.put("idMovimentoScarto", String.valueOf(scarto.getId()));

                            HttpRequestMaker httpRequestMaker = HttpRequestMaker.getInstance();
                            HttpResponse response = httpRequestMaker.makeJPostRequest(ao.getWSEndpoint() +
                                    "/ws/punto-cassa-api.php/movimenti/magazzino/scarto/delete", params, headerMap);

                            // The local row is deleted only after the server answers 200.
                            if (response.getHttpCode() == 200) {
                                boolean deleted = dbHandler.deleteMovimentoScarto(scarto);
                                if (deleted) {
                                    MainLogger.getInstance(mContext).writeLog(cassiere,
                                            "Eliminato movimento scarto " + scarto.getId() + " del " + scarto.getData()
                                                    + " localmente e dal cloud. Ripristintate le giacenze dei prodotti.");
                                    return 200;
                                }
                            }
                            // Any other server code is returned as the status; a server 504
                            // therefore shows the connectivity message, other codes the generic
                            // error.
                            return response.getHttpCode();
                        } else
                            return 504;
                    } else
                        return 504;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer status) {
            if(pd.isShowing())
                pd.dismiss();

            swipeRefreshLayout.setRefreshing(false);

            // 200 shows success, removes the selected row from the adapter without reloading from
            // the database and hides the action bar; 504 shows a connectivity warning; everything
            // else a generic error.
            switch (status){
                case 200:
                    MessageController.generateMessage(mContext, DialogType.SUCCESS,
                            getResources().getString(R.string.scarto17));
                    myRowCustomAdapter.removeSelected();
                    ll.setVisibility(View.GONE);
                    break;
                case 504:
                    MessageController.generateMessage(mContext, DialogType.ERROR,
                            getResources().getString(R.string.connectivity_check));
                    break;
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR,
                            getResources().getString(R.string.generic_error));
                    break;
            }
        }
    }
}
