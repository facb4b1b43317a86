/*
 * Shows the stored invoices in a paged list and lets the cashier view details, reprint, delete or
 * derive a credit note from the selected row. onCreate reads the cashier and the origin flags from
 * the intent, wires the four row buttons to one shared click handler, and starts the first load
 * through FattureLoaderWorker, sometimes after a credit check. Paging, search and pull-to-refresh
 * all rerun that worker with the row limit in moreCounter and the current filter. The worker
 * refills elencoFatture, which the adapter also holds, and records the total in maxSize. Credit
 * notes pass through launchNotaCredito, then creaNotaCredito, then saveNotaCredito.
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
import android.widget.TextView;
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
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.ftpa.FattureAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.dialogs.ftpa.DettaglioFatturaDialog;
import it.brasabex.mobipos.dialogs.ftpa.DettaglioFatturaRiepilogativaDialog;
import it.brasabex.mobipos.dialogs.ftpa.SearchFatturaDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.filters.FilterItemFattura;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.ftpa.CheckCreditiFatturaWorker;
import it.brasabex.mobipos.workers.printer.StampaFatturaDirettaWorker;
import it.brasabex.mobipos.workers.printer.StampaFatturaRiepilogativaWorker;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class FattureActivity extends AppCompatActivity {

    /**
     * Point-of-sale objects read from MobiPOSApplication in onCreate and read again in every
     * onResume, so settings changed elsewhere apply when the activity returns to the foreground.
     */
    private PuntoCassa pc;
    private PuntoVendita pv;
    private ActivationObject ao;
    private Cassiere cassiere;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FattureAdapter myRowCustomAdapter;
    /**
     * The adapter is built on this same list instance, and loads clear and refill it rather than
     * replace it, so the adapter keeps showing current data after notifyDataSetChanged.
     */
    private ArrayList<Fattura> elencoFatture;
    private DBHandler dbHandler;
    private LinearLayout ll;
    /**
     * The origin flags and the table below come from the launching intent; goBack and the home
     * button use them to pick the activity to return to and pass them on again.
     */
    private boolean comeFromGestioneSale;
    private boolean cassaSpenta, usaBilanciaInLocale;
    private Tavolo receivedTavolo;
    private boolean comeFromTavolo;
    private PresentationDisplay presentationDisplay;
    /**
     * Current search filter, null when no search is active; each load reads it on the background
     * thread when the query runs.
     */
    private FilterItemFattura filterItemFattura;
    /**
     * Row limit for the next load. It starts at 20 and grows by 20 per page (20, 40, 60...), and
     * every load fetches from the first row up to this limit.
     */
    private int moreCounter;

    /**
     * Set while a paging load runs, so repeated scroll events at the bottom start no second load;
     * every onPostExecute clears it, whatever the result.
     */
    private boolean mFirstLoader = false;

    public FattureActivity() {
        moreCounter = 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rotation choice depends only on the build check, so reverse landscape is used only
        // on devices that need it.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.app_bar_fatture);
        // Keeps the display on while the list is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHandler = DBHandler.getInstance(this);
        pc = MobiPOSApplication.getPc(this);
        ao = MobiPOSApplication.getAo(this);
        pv = MobiPOSApplication.getPv(this);
        // Registered early so the back callback is in place before any other setup that could
        // fail.
        registerOnBack();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.listFatture);
        }
        // The cashier is dereferenced below without null checks (permissions, button visibility),
        // so the launching intent must supply it.
        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");
        // Runs on a plain thread and is not awaited; the screen goes on building while the logged
        // cashier is written.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();
        elencoFatture = new ArrayList<>();
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        FloatingActionButton searchFab = findViewById(R.id.action_search);
        ll = findViewById(R.id.ll);
        RecyclerView mRecyclerView = findViewById(R.id.listView);
        Button dettagliFattura = findViewById(R.id.dettagliFattura);
        Button ristampaFattura = findViewById(R.id.ristampaFattura);
        Button deleteFattura = findViewById(R.id.btnDeleteFattura);
        Button notaCredito = findViewById(R.id.notaCredito);
        TextView txtCodiceUnivoco = findViewById(R.id.txtCodiceUnivoco);
        TextView txtDataScadenza = findViewById(R.id.txtDataScadenza);
        TextView txtCreditiDisponibili = findViewById(R.id.txtCreditiDisponibili);
        LinearLayout llInfoFatture = findViewById(R.id.llInfoFatture);
        // The action bar stays hidden until a row is selected through the adapter callback.
        ll.setVisibility(View.GONE);
        myRowCustomAdapter = new FattureAdapter(this, elencoFatture, v -> {
            ll.setVisibility(View.VISIBLE);
            // The credit-note button is hidden when the selected row is itself a credit note, when
            // the cashier lacks the credit-note permission, or in proforma mode.
            notaCredito.setVisibility((myRowCustomAdapter.getItemSelected().isNotaCredito() || !cassiere.isNotaCredito() || pc.getFatturaProforma()) ? View.GONE : View.VISIBLE);
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(myRowCustomAdapter);
        // Shared by all four action buttons and switched on the view id; without a selected row it
        // only shows an error message.
        View.OnClickListener btnClick = v -> {
            Fattura item = myRowCustomAdapter.getItemSelected();
            if (item == null) {
                MessageController.generateMessage(FattureActivity.this, DialogType.ERROR, R.string.warning, R.string.ft5);
                return;
            }
            switch (v.getId()) {
                case R.id.btnDeleteFattura:
                    // Only a successful delete touches the linked sales and the adapter; on
                    // failure the row stays and an error is shown.
                    if (dbHandler.deleteFatturaById(item.getId())) {
                        JSONArray venbansForReset = new JSONArray();
                        // A blank list id means a single-sale invoice, so its one sale id is sent;
                        // otherwise the whole list string goes in as one array element, unsplit.
                        // The array is then passed to setInvoicedVenbans with 0.
                        if (item.getListOfVenbanId() == null || item.getListOfVenbanId().trim().isEmpty())
                            venbansForReset.put(item.getIdVenban());
                        else
                            venbansForReset.put(item.getListOfVenbanId());
                        if (venbansForReset.length() > 0)
                            dbHandler.setInvoicedVenbans(venbansForReset, 0);
                        myRowCustomAdapter.removeSelected();
                    } else
                        MessageController.generateMessage(FattureActivity.this, DialogType.ERROR, R.string.warning, R.string.ft6);
                    break;
                case R.id.ristampaFattura:
                    // The client is looked up before the confirm dialog opens; if it is null,
                    // confirming prints nothing.
                    Cliente cliente = dbHandler.getClienteById(item.getIdCliente());
                    ConfirmDialog confirmDialog = new ConfirmDialog(FattureActivity.this);
                    confirmDialog.setTitle(R.string.mcl22);
                    confirmDialog.setSubtitle(R.string.reprintFatturaMessage);
                    confirmDialog.setPositiveButton(getResources().getString(R.string.yesnext), v1 -> {
                        // The same rule as the details button: a non-blank sale list marks a
                        // summary invoice.
                        boolean byRiepilogativa = item.getListOfVenbanId() != null && !item.getListOfVenbanId().trim().isEmpty();
                        if (cliente != null) {
                            ItemInvoicePrintable itemInvoicePrintable = new ItemInvoicePrintable(cliente,
                                    item.getDataFattura(),
                                    item.getNumeroFattura(),
                                    1,
                                    dbHandler.getPagamentoFTPAById(item.getIdPagamentoFTPA()),
                                    item.getSerieFattura(),
                                    item.getProforma(),
                                    item.isSplitPayment(),
                                    item.getFatturaDiretta() == 1,
                                    item.getNote(), item.getFtPaData(), item.isNotaCredito());
                            // A direct invoice reprints from its single stored sale; if that sale
                            // is no longer found, nothing is printed and no message is shown.
                            if (!byRiepilogativa) {
                                Venban v2ban = dbHandler.getVenbanByIdVenban(item.getIdVenban());
                                if (v2ban != null) {
                                    new StampaFatturaDirettaWorker(this, pc, cassiere, itemInvoicePrintable, v2ban, true).execute();
                                }
                            } else
                                new StampaFatturaRiepilogativaWorker(this, pc, cassiere, itemInvoicePrintable, item, true).execute();
                        }
                    });

                    confirmDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                    confirmDialog.show();
                    break;
                case R.id.dettagliFattura:
                    // Summary invoices get their own details dialog; the choice uses the same
                    // blank-list test as delete and reprint.
                    if (item.getListOfVenbanId() == null || item.getListOfVenbanId().trim().isEmpty()) {
                        DettaglioFatturaDialog ftdialog = new DettaglioFatturaDialog(this, item);
                        ftdialog.show();
                    } else {
                        DettaglioFatturaRiepilogativaDialog dialog = new DettaglioFatturaRiepilogativaDialog(this, item);
                        dialog.show();
                    }
                    break;
                case R.id.notaCredito:
                    // This check repeats the button's hidden state, since the button may still be
                    // visible from the initial permission setup.
                    if (item.isNotaCredito()) {
                        MessageController.generateMessage(this, DialogType.INFO, "Impossibile generare una nota di credito a partire da una nota di credito!");
                        break;
                    }
                    Cliente mClient = dbHandler.getClienteById(item.getIdCliente());
                    if (mClient == null) {
                        MessageController.generateMessage(this, DialogType.ERROR, "Cliente della fattura non trovato!");
                        break;
                    }
                    // The client's default payment is set to the invoice's payment, so the credit
                    // note dialog starts from the same payment terms.
                    mClient.setPagamentoDefault(item.getIdPagamentoFTPA());
                    launchNotaCredito(mClient, item);
                    break;
            }
        };

        // Loads the next page of invoices when the list reaches the bottom
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging starts only when the list cannot scroll further down, no load is pending,
                // and the list is still short of the total. For example, with maxSize 57 and 40
                // rows shown, the limit becomes 60; at 57 of 57 no further load starts.
                if (!recyclerView.canScrollVertically(1) && !mFirstLoader && elencoFatture != null && maxSize != elencoFatture.size()) {
                    moreCounter += 20;
                    mFirstLoader = true;
                    new FattureLoaderWorker(FattureActivity.this, moreCounter).execute();
                }
            }
        });

        searchFab.setOnClickListener(v -> {
            SearchFatturaDialog searchDialog = new SearchFatturaDialog(this, filterItemFattura);
            // The filter is read back when the search dialog closes, so cancelling also triggers a
            // reload.
            searchDialog.setOnDismissListener(dialog -> {
                filterItemFattura = searchDialog.getItemFilter();
                // Clearing the filter resets paging to the first 20 rows and forgets the old
                // total; with a filter the current limit is kept.
                if (filterItemFattura == null) {
                    maxSize = 0;
                    moreCounter = 20;
                }
                new FattureLoaderWorker(this, moreCounter).execute();
            });
            searchDialog.show();
        });

        ristampaFattura.setOnClickListener(btnClick);
        dettagliFattura.setOnClickListener(btnClick);
        deleteFattura.setOnClickListener(btnClick);
        notaCredito.setOnClickListener(btnClick);
        // Delete and credit-note buttons start hidden and are shown only when the permissions
        // below allow them.
        deleteFattura.setVisibility(View.GONE);
        notaCredito.setVisibility(View.GONE);
        // Delete is offered only when the point of sale's BHF flag is off and the cashier may
        // delete invoices.
        if (!pv.getFlagBHF()) {
            if (cassiere.getEliminaFatture()) {
                deleteFattura.setVisibility(View.VISIBLE);
            }
        }
        if (cassiere.isNotaCredito() && !pc.getFatturaProforma())
            notaCredito.setVisibility(View.VISIBLE);
        ristampaFattura.setVisibility(View.GONE);
        // Reprint needs a configured invoice model for this cash point and the cashier's print
        // permission.
        if (ModelloFattura.getModelloByID(pc.getIdModelloFattura()).isConfigured() && cassiere.getStampaFattura()) {
            ristampaFattura.setVisibility(View.VISIBLE);
        }
        // In proforma mode only the labels change; the actions stay the same.
        if (pc.getFatturaProforma()) {
            dettagliFattura.setText(R.string.detailtProfFattura);
            deleteFattura.setText(R.string.deleteProfFattura);
        }
        // A pull-to-refresh goes back to the first page of 20 rows but keeps the current filter.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            moreCounter = 20;
            new FattureLoaderWorker(this, moreCounter).execute();
        });
        // The credit check runs only with an invoicing module type above 0, a WyCash build and the
        // credit check enabled; otherwise the list loads at once and the info panel is hidden.
        if (ao.getTipoModuloFatt() > 0 && MobiposController.isCompileForWycash() && ao.isCheckCreditiFat()) {
            new CheckCreditiFatturaWorker(this, ao, (credits, o) -> {
                txtCodiceUnivoco.setText(getString(R.string.codiceUnivoco, getString((ao.getTipoModuloFatt() == 2) ? R.string.CUFatturaConMe : R.string.CUFatturaOnClick)));
                txtCreditiDisponibili.setText(getString(R.string.creditiDisponibili, credits));
                if (ao.getDataScadenzaFatturazione() != null && !ao.getDataScadenzaFatturazione().isEmpty())
                    txtDataScadenza.setText(getString(R.string.listDataScadenza, DateController.getInstance(this).toCurrentPatternData(ao.getDataScadenzaFatturazione())));
                else
                    txtDataScadenza.setVisibility(View.GONE);
                // A negative credit count shows the worker's message, and the list still loads
                // from that message's callback, so both branches end in a load.
                if (credits >= 0)
                    new FattureLoaderWorker(FattureActivity.this, moreCounter).execute();
                else
                    MessageController.generateMessage(FattureActivity.this, DialogType.ERROR, o, v -> new FattureLoaderWorker(FattureActivity.this, moreCounter).execute());
            }).execute();
        } else {
            new FattureLoaderWorker(FattureActivity.this, moreCounter).execute();
            llInfoFatture.setVisibility(View.GONE);
        }
    }

    private void creaNotaCredito(Cliente cliente, Fattura selectedFatt) {
        // The reference text joins number, series and date of the source invoice, e.g. number 12
        // and series A become "Rif. Fattura 12/A del " plus the date.
        CreaFatturaDialog dialog = CreaFatturaDialog.instance(cliente, cassiere, false, true, "Rif. Fattura " + selectedFatt.getNumeroFattura() + "/" + selectedFatt.getSerieFattura() + " del " + selectedFatt.getDataFattura());
        dialog.setOnDismissListener(dialog1 -> {
            // A null printable means the dialog closed without producing a credit note, and then
            // nothing is saved.
            if (dialog.getItemInvoicePrintable() != null) {
                // If a document with that number and date already exists in the credit-note
                // series, the cashier must confirm before it is saved again.
                if (dbHandler.getInvoiceByNumberAndDate(dialog.getItemInvoicePrintable().getNumeroFattura(), dialog.getItemInvoicePrintable().getDataFattura(), pc.getSerieNotaCredito()) != null) {
                    ConfirmDialog warningDialog = new ConfirmDialog(this);
                    warningDialog.setTitle(R.string.warning);
                    warningDialog.setSubtitle(getResources().getString(R.string.alredyExistNotaCredito, dialog.getItemInvoicePrintable().getNumeroFattura(), pc.getSerieNotaCredito()));
                    warningDialog.setPositiveButton(R.string.yesnext, v -> saveNotaCredito(selectedFatt, dialog.getItemInvoicePrintable()));
                    warningDialog.setNegativeButton(R.string.cancel, null);
                    warningDialog.show();
                    return;
                }
                saveNotaCredito(selectedFatt, dialog.getItemInvoicePrintable());
            }
        });
        dialog.show(getSupportFragmentManager());
    }

    private void saveNotaCredito(Fattura selectedFatt, ItemInvoicePrintable itemInvoicePrintable) {
        // The selected invoice object itself is overwritten with the credit-note values and then
        // stored as a new record through newFattura.
        selectedFatt.setDataFattura(itemInvoicePrintable.getDataFattura());
        selectedFatt.setNumeroFattura(itemInvoicePrintable.getNumeroFattura());
        selectedFatt.setNotaCredito(true);
        selectedFatt.setFatturaDiretta(0);
        selectedFatt.setSerieFattura(itemInvoicePrintable.getSerieFattura());
        // JustSync 0 and FatturaDiretta 0 are set on every credit note before saving, whatever the
        // source invoice held.
        selectedFatt.setJustSync(0);
        selectedFatt.setOraFattura(DateController.internTime());
        selectedFatt.setNote(itemInvoicePrintable.getNote());
        selectedFatt.setFtPaData(itemInvoicePrintable.getFtPaData());
        if (dbHandler.newFattura(selectedFatt)) {
            Contatore contatoreFattura = dbHandler.getContatoreFattura(pc.getSerieNotaCredito());
            // With no counter for the credit-note series, or a counter still at 0, a new one is
            // created for the current year; otherwise the existing counter takes the new number.
            if (contatoreFattura == null || contatoreFattura.getNumeroFattura() == 0)
                dbHandler.insertContatoreFattura(itemInvoicePrintable.getNumeroFattura(), String.valueOf(DateController.currentYear()), pc.getSerieNotaCredito());
            else
                dbHandler.updateContatoreFattura(itemInvoicePrintable.getNumeroFattura(), pc.getSerieNotaCredito());
            MainLogger.getInstance(this).writeLog(cassiere, "Stampa nota di credito " + selectedFatt.getNumeroFattura() + " del " + selectedFatt.getDataFattura() + " - Cliente " + itemInvoicePrintable.getClienteFattura().getDescrizione());
            MessageController.generateMessage(this, DialogType.SUCCESS, "Nota di credito salvata correttamente!");
            // Reloads with the current limit so the new credit note appears in the list.
            new FattureLoaderWorker(FattureActivity.this, moreCounter).execute();
        } else
            MessageController.generateMessage(this, DialogType.ERROR, "Si è verificato un errore durante il salvataggio della nota di credito!");
    }

    private void launchNotaCredito(Cliente cliente, Fattura selectedFatt) {
        Contatore contatoreFattura = dbHandler.getContatoreFattura(pc.getSerieNotaCredito());
        // The counter's stored year is compared as text with the current year; a mismatch asks for
        // confirmation before the credit note dialog opens. With no counter at all, the dialog
        // opens directly.
        if (contatoreFattura != null && !contatoreFattura.getDataContatoreFattura().equalsIgnoreCase(String.valueOf(DateController.currentYear()))) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setSubtitle(R.string.fiscalyearChanged);
            dialog.setPositiveButton(R.string.yesnext, v -> creaNotaCredito(cliente, selectedFatt));
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        } else
            creaNotaCredito(cliente, selectedFatt);
    }

    @Override
    public void finish() {
        // The secondary display is dismissed after finishing so it is not left open once the
        // activity has gone.
        super.finish();
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow follows the same routing as goBack; with neither origin flag set
        // the press is still consumed and nothing opens.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = null;
            if (comeFromGestioneSale)
                intent = new Intent(this, GestioneSaleActivity.class);
            else if (comeFromTavolo) {
                intent = new Intent(this, TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
            }
            if (intent != null) {
                intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
                ActivityController.goTo(FattureActivity.this, intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack runs first, then the key still reaches the default handling in super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            goBack();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns to the room management screen or to the originating table, carrying the cashier and
     * the two intent flags. The room management screen takes precedence when both flags are set.
     */
    private void goBack() {
        Intent intent = null;
        if (comeFromGestioneSale)
            intent = new Intent(this, GestioneSaleActivity.class);
        else if (comeFromTavolo) {
            intent = new Intent(this, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if (intent != null) {
            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(FattureActivity.this, intent);
        }
    }

    private void registerOnBack() {
        // On API 33 and later the back gesture goes through the dispatcher callback; earlier
        // versions depend on onKeyDown.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();
        // Pairs with the register call in onResume; EventBus rejects registering a subscriber that
        // is already registered, so both calls must stay paired.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);
        // Services are restarted with the objects just reloaded, so they use the current
        // configuration.
        ActivityController.tryToRestartServices(this, pc, pv, ao);
        // The secondary display is fetched on every resume and shown only if it is not already
        // visible.
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        if (presentationDisplay != null && !presentationDisplay.isShowing())
            presentationDisplay.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event) {
        try {
            String json = event.getMessage();
            JSONObject item = new JSONObject(json);
            int type = item.getInt("Action");
            if (type == Parameters.ACTION_EVENT_BUS_PRECONTO) {
                JSONObject data = item.getJSONObject("Data");
                int idTavolo = data.getInt("Tavolo");
                int idSala = data.getInt("Sala");
                int nConto = data.getInt("NConto");
                Tavolo tavolo = dbHandler.getTavoloById(idTavolo);
                Sala sala = dbHandler.getSalaById(idSala);
                View.OnClickListener listener = v -> {
                    Intent intent = new Intent(FattureActivity.this, TavoloActivity.class);
                    // A table with no merge target opens itself; a merged table opens its
                    // destination table instead, with the received bill number set on whichever
                    // table is opened.
                    if (tavolo.getIdUnitoDestinatario() == 0) {
                        tavolo.setnConto(nConto);
                        intent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
                    } else {
                        Tavolo main = dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
                        main.setnConto(nConto);
                        intent.putExtra("SRZ_OBJ_TAVOLO", main);
                    }
                    intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    ActivityController.goTo(FattureActivity.this, intent);
                };
                String title = getResources().getString(R.string.printPreconto);
                String msg = getResources().getString(R.string.printPrecontoMessage, sala.getDescrizione(), tavolo.getDescrizione());
                // The auto-close setting is in seconds and is turned into milliseconds, e.g. 5
                // becomes 5000.
                CustomPopupWindow popupWindow = new CustomPopupWindow(this, title, msg, pc.getAutoCloseNotifichePrecontoOrder() * 1000, listener);
                popupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Total row count reported by the last successful query; 0 until the first load and after a
     * filter is cleared, and compared with the list size to stop paging.
     */
    private int maxSize = 0;

    /**
     * Loads one page of invoices off the main thread and then replaces the shared list on the main
     * thread.
     */
    private class FattureLoaderWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private final int limit;
        private CustomProgressDialog pd;
        private ArrayList<Fattura> loadedFatture;
        private int loadedMaxSize;

        public FattureLoaderWorker(Context context, int limit) {
            mContext = context;
            this.limit = limit;
        }

        @Override
        public void onPreExecute() {
            // Both the swipe spinner and a progress dialog show during the load; onPostExecute
            // hides both in every case.
            swipeRefreshLayout.setRefreshing(true);
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.loading));
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // Reads the current filter field at run time, so a filter changed after the load
                // starts may still be used.
                SparseArray<ArrayList<Fattura>> wrapperList = dbHandler.getElencoFatture(limit, filterItemFattura);
                if (wrapperList != null) {
                    // The key of the first entry is the total used to stop paging, and its value
                    // is the page of rows. The list is cleared and refilled on the main thread
                    // rather than appended, so each call returns rows from the start up to the limit.
                    loadedMaxSize = wrapperList.keyAt(0);
                    loadedFatture = new ArrayList<>(wrapperList.valueAt(0));
                } else
                    return -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -2;
            }

            // The return codes are -2 for a failed or null query, -1 for an empty result, and 0
            // for rows loaded. -2 leaves the list as it was.
            if (loadedFatture.isEmpty())
                return -1;
            else
                return 0;
        }

        @Override
        public void onPostExecute(Integer code) {
            // The dialog is dismissed only if it is still showing.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            swipeRefreshLayout.setRefreshing(false);
            mFirstLoader = false;
            // The total and the list are updated only when rows were read; this covers both the -1
            // and the 0 codes.
            if (loadedFatture != null) {
                maxSize = loadedMaxSize;
                elencoFatture.clear();
                elencoFatture.addAll(loadedFatture);
            }
            switch (code) {
                case -1:
                    // An empty result still refreshes the adapter so the cleared list is drawn,
                    // and then an info message is shown.
                    myRowCustomAdapter.notifyDataSetChanged();
                    MessageController.generateMessage(mContext, true, R.string.ftr25);
                    break;
                case -2:
                    // No notify here: the list keeps its previous rows and only an error is shown.
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.ft20);
                    break;
                case 0:
                    mFirstLoader = false;
                    myRowCustomAdapter.notifyDataSetChanged();
                    break;
            }
        }

    }
}
