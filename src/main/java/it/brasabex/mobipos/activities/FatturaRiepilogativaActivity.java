/*
 * Lists stored sales movements that match a filter and lets the cashier tick several of them and
 * turn them into one summary invoice, or a pro-forma one when the till is set that way. The flow
 * runs in order: LoadMovimentiWorker loads the rows, ticks update the running total and the
 * remembered customer, and the invoice button opens CreaFatturaDialog.
 * ValidateVenbansSelectedWorker then checks the ticked rows and asks for confirmation.
 * printFatturaRiepilogativa prints when an invoice template is configured, and salvaFatturaRiep
 * stores the invoice, advances the counter, marks the rows invoiced and reloads the list. The
 * adapter, the filter and firstClienteSelected are shared by all these steps, and the screen also
 * handles back navigation and pre-bill popups sent on the event bus.
 */
package it.brasabex.mobipos.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.guielementlibrary.ThreeCheckBox;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.FatturaRiepilogativaListAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.MovimentoDettagliDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.dialogs.ftpa.FatturaRiepilogativaFilterDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.listener.IListnerClickCheck;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.filters.FilterItem;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.ftpa.CheckCreditiFatturaWorker;
import it.brasabex.mobipos.workers.printer.StampaFatturaRiepilogativaWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class FatturaRiepilogativaActivity extends AppCompatActivity {

    private DBHandler dbHandler;

    private Button btnFatturaRiepilogativa, btnDettagliMovimento;
    private TextView txtTotale;
    private LinearLayout ll;
    private FloatingActionButton fabSearch;
    private ThreeCheckBox threeCheckBox;
    private PuntoCassa puntoCassa;
    private PuntoVendita puntoVendita;
    private RecyclerView listView;
    private FatturaRiepilogativaListAdapter listRiep;
    private ActivationObject activationObject;
    private ArrayList<Venban> venbans;
    /**
     * Navigation extras read in onCreate and handed back unchanged when the screen returns to the
     * table or room-management screen.
     */
    private boolean usaBilanciaInLocale, cassaSpenta, comeFromTavolo, comeFromGestioneSale;
    private Cassiere cassiere;
    private Tavolo receivedTavolo;
    private PresentationDisplay presentationDisplay;
    /**
     * Customer offered by default to the invoice dialog; kept in step with the ticked rows by the
     * click listener and updateStatoToolBar.
     */
    private Cliente firstClienteSelected = null;
    /**
     * Current filter; reused by every reload so that a reload after saving shows the same query
     * the user chose.
     */
    private FilterItem filterItem;
    /**
     * Stays null when activationObject is null, and printFatturaRiepilogativa then skips printing
     * and saves directly.
     */
    private ModelloFattura modelloFattura;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.app_bar_fatture_riepilogative);

        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        dbHandler = DBHandler.getInstance(this);
        activationObject = MobiPOSApplication.getAo(this);
        puntoCassa = MobiPOSApplication.getPc(this);
        puntoVendita = MobiPOSApplication.getPv(this);

        registerOnBack();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(puntoCassa.getFatturaProforma() ? R.string.ftr0Proforma : R.string.ftr0);
        }

        cassiere = (Cassiere) getIntent().getSerializableExtra("SRZ_OBJ_CASSIERE");
        comeFromGestioneSale = getIntent().getBooleanExtra("COME_FROM_GESTIONE_SALE", false);
        comeFromTavolo = getIntent().getBooleanExtra("COME_FROM_TAVOLO", false);
        cassaSpenta = getIntent().getBooleanExtra("CASH_REGISTER_IS_ACTIVE", false);
        usaBilanciaInLocale = getIntent().getBooleanExtra("NO_BALANCE", false);
        receivedTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");


        // Records the logged-in cashier on a separate thread so the database write does not hold
        // up building the screen.
        new Thread(() -> dbHandler.updateWriteCassiereLogged(cassiere, null)).start();

        fabSearch = findViewById(R.id.action_search);

        txtTotale = findViewById(R.id.txtTotale);
        listView = findViewById(R.id.listview);
        listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        ll = findViewById(R.id.ll);
        btnFatturaRiepilogativa = findViewById(R.id.fatturaRiepilogativa);
        btnDettagliMovimento = findViewById(R.id.dettagliMovimento);

        // Starts at a zero total with the summary bar hidden; updateStatoToolBar shows the bar
        // once a row is ticked.
        txtTotale.setText(getString(R.string.totEuro, DigitUtils.currencySymbol(), Utils.decimalFormat(0.0)));
        ll.setVisibility(View.GONE);

        // Placeholder adapter over an empty list; LoadMovimentiWorker replaces it with a new
        // adapter each time data arrives.
        venbans = new ArrayList<>();
        listRiep = new FatturaRiepilogativaListAdapter(this, venbans, listneradapter);
        listView.setAdapter(listRiep);


        View.OnClickListener onClickListener = view -> {
            switch (view.getId()) {
                case R.id.fatturaRiepilogativa:
                    fatturaRiepilogativaHandler();
                    break;
                case R.id.dettagliMovimento:
                    dettagliMovimentoHandler();
                    break;
                case R.id.action_search:
                    searchHandler();
                    break;
            }
        };

        btnFatturaRiepilogativa.setOnClickListener(onClickListener);
        btnFatturaRiepilogativa.setVisibility(View.GONE);

        btnDettagliMovimento.setOnClickListener(onClickListener);
        fabSearch.setOnClickListener(onClickListener);

        threeCheckBox = findViewById(R.id.threCheckBox);

        // Only the UNCHECKED and CHECKED states tick or untick every row; any other state leaves
        // the rows as they are, but the total is still recomputed.
        threeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (listRiep != null && listRiep.getItemCount() > 0) {
                switch (threeCheckBox.getState()) {
                    case UNCHECKED:
                        listRiep.updateAllCheckItem(false);
                        break;
                    case CHECKED:
                        listRiep.updateAllCheckItem(true);
                        break;
                }
            }
            updateStatoToolBar();
        });

        loadActivity();
    }

    /**
     * The invoice button is only shown when an activation object exists; the first load always
     * uses today's date for both ends with FilterItem.TIPO_PAGAMENTO_SEGUE_FATTURA and
     * FilterItem.TIPO_MOVIMENTO_SC_PARLANTE.
     */
    private void loadActivity() {
        if (activationObject != null) {
            modelloFattura = ModelloFattura.getModelloByID(puntoCassa.getIdModelloFattura());

            btnFatturaRiepilogativa.setVisibility(View.VISIBLE);
            if (puntoCassa.getFatturaProforma())
                btnFatturaRiepilogativa.setText(R.string.proformaRiep);
        }

        filterItem = new FilterItem(null, DateController.internTodayDate(), DateController.internTodayDate(), false, FilterItem.TIPO_PAGAMENTO_SEGUE_FATTURA, FilterItem.TIPO_MOVIMENTO_SC_PARLANTE);
        new LoadMovimentiWorker(this, filterItem).execute();
    }

    /**
     * Handles a tap on a row: it flips the tick and refreshes the total first, because
     * updateStatoToolBar may clear firstClienteSelected when none of the ticked rows belong to
     * that customer anymore.
     */
    private final IListnerClickCheck listneradapter = new IListnerClickCheck() {
        @Override
        public void onClickItem(View v, int position) {
            listRiep.updateCheckItem(position);
            updateStatoToolBar();

            // A customer is only chosen while none is remembered. Ticking a row with a customer id
            // above zero picks that customer, and unticking picks the customer of the first row
            // still ticked. For example, after unticking the only row of customer 5 while a row of
            // customer 8 stays ticked, the toolbar update clears customer 5 and this branch loads
            // customer 8.
            if (firstClienteSelected == null) {
                Venban item = listRiep.getItem(position);
                if (item.isChecked()) {
                    if (item.getIdCliente() > 0)
                        firstClienteSelected = dbHandler.getClienteById(item.getIdCliente());
                } else {
                    firstClienteSelected = dbHandler.getClienteById(listRiep.getFirstIdClienteChecked());
                }
            }
        }

        @Override
        public void onSetChecked(int position) {
            //NON IMPLEMENTATO
        }
    };

    /**
     * The filter is read back when the dialog is dismissed, whatever way it was closed, and the
     * list is always reloaded with it.
     */
    private void searchHandler() {
        FatturaRiepilogativaFilterDialog fatturaRiepilogativaFilterDialog = new FatturaRiepilogativaFilterDialog(this, puntoCassa, filterItem);
        fatturaRiepilogativaFilterDialog.setOnDismissListener(dialogInterface -> {
            filterItem = fatturaRiepilogativaFilterDialog.getFilterItem();
            new LoadMovimentiWorker(this, filterItem).execute();
        });
        fatturaRiepilogativaFilterDialog.show();
    }

    /**
     * Adds up the ticked rows and keeps firstClienteSelected only if at least one ticked row has
     * that customer id. For example, ticked rows of 12.50 and 7.30 show a total of 19.80. The
     * details button appears only when exactly one row is ticked. With nothing ticked the bar is
     * hidden, the total shows zero and the remembered customer is left unchanged.
     */
    private void updateStatoToolBar() {
        boolean clienteTrovato = false;
        double totale = 0.0;
        if (listRiep.getVenbanCheck().isEmpty()) {
            ll.setVisibility(View.GONE);
        } else {
            for (Venban venban : listRiep.getVenbanCheck()) {
                totale += venban.getTotale();
                if (firstClienteSelected != null && !clienteTrovato && firstClienteSelected.getId() == venban.getIdCliente())
                    clienteTrovato = true;
            }
            if (!clienteTrovato) {
                firstClienteSelected = null;
            }
            ll.setVisibility(View.VISIBLE);
            btnDettagliMovimento.setVisibility(listRiep.getVenbanCheck().size() == 1 ? View.VISIBLE : View.GONE);
        }
        txtTotale.setText(getString(R.string.totEuro, DigitUtils.currencySymbol(), Utils.decimalFormat(totale)));
    }

    /**
     * Shows details only for exactly one ticked row; more than one row and no rows each get their
     * own notice.
     */
    private void dettagliMovimentoHandler() {
        if (listRiep.getVenbanCheck().size() == 1) {
            MovimentoDettagliDialog movimentoDettagliDialog = new MovimentoDettagliDialog(this, listRiep.getVenbanCheck().get(0));
            movimentoDettagliDialog.show();
        } else {
            if (listRiep.getVenbanCheck().size() > 1)
                (new CustomDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.ftr2), DialogType.INFO)).show();
            else
                (new CustomDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.ftr1), DialogType.INFO)).show();
        }
    }

    /**
     * Needs at least one ticked row. Validation starts only if the invoice dialog was closed with
     * invoice data filled in; cancelling leaves getItemInvoicePrintable null and nothing happens.
     */
    private void fatturaRiepilogativaHandler() {
        if (listRiep.getVenbanCheck().isEmpty()) {
            (new CustomDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.ftr1), DialogType.INFO)).show();
        } else {
            CreaFatturaDialog creaFatturaDialog = CreaFatturaDialog.instance(firstClienteSelected, cassiere, false, false);
            creaFatturaDialog.setOnDismissListener(dialogInterface -> {
                if (creaFatturaDialog.getItemInvoicePrintable() != null) {
                    new ValidateVenbansSelectedWorker(this, creaFatturaDialog.getItemInvoicePrintable()).execute();
                }
            });
            creaFatturaDialog.show(getSupportFragmentManager());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    /**
     * The up arrow returns to whichever screen opened this one and passes back the cashier and the
     * flags. When neither origin flag is set nothing happens, but the event is still reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent it = null;
            if (comeFromGestioneSale) {
                it = new Intent(this, GestioneSaleActivity.class);
            } else if (comeFromTavolo) {
                it = new Intent(this, TavoloActivity.class);
                it.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
            }
            if (it != null) {
                it.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                it.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                it.putExtra("NO_BALANCE", usaBilanciaInLocale);
                ActivityController.goTo(this, it);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the ticked rows off the UI thread and returns a code for onPostExecute. Codes follow
     * a fixed priority: -24 a row not marked to be invoiced while the till uses XML 7.0, -23 a row
     * already invoiced, -21 rows of different customers, -22 a row with no customer, 0 all good,
     * and -2 any exception.
     */
    private class ValidateVenbansSelectedWorker extends AsyncTask<Void, Integer, Integer> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final ItemInvoicePrintable itemInvoicePrintable;

        public ValidateVenbansSelectedWorker(Context mContext, ItemInvoicePrintable itemInvoicePrintable) {
            this.mContext = mContext;
            this.itemInvoicePrintable = itemInvoicePrintable;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Every row is compared with the first ticked row's customer. An empty selection
                // makes get(0) throw, which ends up as -2.
                int idCliente = listRiep.getVenbanCheck().get(0).getIdCliente();
                boolean differenzeCliente = false, clienteEmpty = false, alredyFatturato = false, notSegueFattura = false;

                for (Venban venban : listRiep.getVenbanCheck()) {
                    // Both flags can be true together. For example, rows for customer 5 and
                    // customer 0 set clienteEmpty and differenzeCliente, and -21 wins because it
                    // is tested before -22.
                    clienteEmpty |= venban.getIdCliente() == 0;
                    differenzeCliente |= venban.getIdCliente() != idCliente;
                    if (!venban.isSegueFattura() && puntoCassa.isXml70())
                        notSegueFattura = true;
                    if (venban.getInvoiced())
                        alredyFatturato = true;
                }
                if (notSegueFattura) {
                    return -24;
                } else if (alredyFatturato) {
                    return -23;
                } else if (differenzeCliente) {
                    return -21;
                } else if (clienteEmpty) {
                    return -22;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                return -2;
            }
        }

        /**
         * For every code except -2 the same confirm dialog is shown. Warning codes add ftr11 under
         * the problem text, so the cashier can still go ahead after reading the warning.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            if (pd != null && pd.isShowing())
                pd.dismiss();

            ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
            confirmDialog.setTitle(getResources().getString(R.string.ftr4));
            confirmDialog.setPositiveButton(getResources().getString(R.string.ftr5), view -> {
                // Before printing, looks up an invoice with the same number, date and
                // receipt-invoice series. If one exists, a second confirmation is needed to go on.
                if (dbHandler.getInvoiceByNumberAndDate(itemInvoicePrintable.getNumeroFattura(), itemInvoicePrintable.getDataFattura(), puntoCassa.getSerieFatturaScontrino()) != null) {
                    ConfirmDialog confirm = new ConfirmDialog(mContext);
                    confirm.setTitle(R.string.warning);
                    confirm.setSubtitle(getResources().getString(R.string.alredyExistFattura, itemInvoicePrintable.getNumeroFattura(), puntoCassa.getSerieFatturaScontrino()));
                    confirm.setPositiveButton(R.string.yesnext, view1 -> printFatturaRiepilogativa(mContext, modelloFattura, itemInvoicePrintable));
                    confirm.setNegativeButton(R.string.cancel, null);
                    confirm.show();
                } else {
                    printFatturaRiepilogativa(mContext, modelloFattura, itemInvoicePrintable);
                }
            });
            confirmDialog.setNegativeButton(getResources().getString(R.string.cancel), null);

            switch (integer) {
                case -2:
                    MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.warning), getResources().getString(R.string.generic_error), null);
                    break;
                case -24:
                    confirmDialog.setSubtitle(getString(R.string.ftrErrorRiscosso) + "\n\n" + getResources().getString(R.string.ftr11));
                    confirmDialog.show();
                    break;
                case -23:
                    confirmDialog.setSubtitle(getString(R.string.ftrAlredyFatturati) + "\n\n" + getResources().getString(R.string.ftr11));
                    confirmDialog.show();
                    break;
                case -22:
                    confirmDialog.setSubtitle(getResources().getString(R.string.ftr10) + "\n\n" + getResources().getString(R.string.ftr11));
                    confirmDialog.show();
                    break;
                case -21:
                    confirmDialog.setSubtitle(getResources().getString(R.string.ftr9) + "\n\n" + getResources().getString(R.string.ftr11));
                    confirmDialog.show();
                    break;
                case 0:
                    confirmDialog.setSubtitle(getResources().getString(R.string.ftr8));
                    confirmDialog.show();
                    break;
            }
        }
    }

    /**
     * Back goes to the origin screen through goBack and is then still passed to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Collects the ids of the ticked rows as a JSON array and adds up their totals, rounded to two
     * decimals with mode 4 as passed to Precision.round. The rounded total is copied into a final
     * variable so the print callback can capture it.
     */
    private void printFatturaRiepilogativa(Context mContext, ModelloFattura modelloFattura, ItemInvoicePrintable itemInvoicePrintable) {
        double totalevenbans = 0;

        JSONArray arraySelected = new JSONArray();

        for (Venban venban : listRiep.getVenbanCheck()) {
            arraySelected.put(venban.getId());
            totalevenbans += venban.getTotale();
        }

        totalevenbans = Precision.round(totalevenbans, 2, 4);
        double finalTotalevenbans = totalevenbans;

        // With a configured template the invoice is saved from the print worker's callback,
        // whatever code or message it reports. Without one it is saved at once.
        if (modelloFattura != null && modelloFattura.isConfigured()) {
            StampaFatturaRiepilogativaWorker stampaFatturaRiepilogativaWorker = new StampaFatturaRiepilogativaWorker(mContext, puntoCassa, cassiere, itemInvoicePrintable, arraySelected, (code, message) -> salvaFatturaRiep(arraySelected, itemInvoicePrintable, finalTotalevenbans));
            stampaFatturaRiepilogativaWorker.execute();
        } else {
            salvaFatturaRiep(arraySelected, itemInvoicePrintable, totalevenbans);
        }
    }

    /**
     * Builds the invoice with id 0, the ticked ids as a JSON string, and the pro-forma and
     * split-payment flags as 1 or 0. Only a successful insert updates the counter and the rows.
     */
    private void salvaFatturaRiep(JSONArray arraySelected, ItemInvoicePrintable itemInvoicePrintable, double totaleVenbans) {
        Fattura fattura = new Fattura(0, activationObject.getIdPuntoVendita(), activationObject.getIdPuntoCassa(),
                cassiere.getId(), itemInvoicePrintable.getNumeroFattura(), itemInvoicePrintable.getClienteFattura().getId(),
                puntoCassa.getSerieFatturaScontrino(), itemInvoicePrintable.getDataFattura(), 0, 0L, totaleVenbans,
                arraySelected.toString(), 0, itemInvoicePrintable.getPagamentoFTPA().getId(), 0, DateController.internTime(),
                puntoCassa.getFatturaProforma() ? 1 : 0, itemInvoicePrintable.isSplitPayment() ? 1 : 0, itemInvoicePrintable.getFtPaData(), itemInvoicePrintable.getNote(), false);
        if (dbHandler.newFattura(fattura)) {
            //AGGIORNO IL CONTATORE
            Contatore ctr = dbHandler.getContatoreFattura(puntoCassa.getSerieFatturaScontrino());
            // A counter for the series with a non-zero number is updated to this invoice number.
            // Otherwise a new counter row is inserted for the current year.
            if (ctr != null && ctr.getNumeroFattura() != 0)
                dbHandler.updateContatoreFattura(itemInvoicePrintable.getNumeroFattura(), puntoCassa.getSerieFatturaScontrino());
            else
                dbHandler.insertContatoreFattura(itemInvoicePrintable.getNumeroFattura(), String.valueOf(DateController.currentYear()), puntoCassa.getSerieFatturaScontrino());

            // Flags the ticked rows as invoiced, so a later validation of the same rows reports
            // -23.
            dbHandler.setInvoicedVenbans(arraySelected, 1);
            // In WyCash builds, for real invoices with credit checking turned on, the credit
            // worker runs first and its message is shown as the success text. Every outcome,
            // including a failed save, reloads the list when the message is closed.
            if (MobiposController.isCompileForWycash() && !puntoCassa.getFatturaProforma() && activationObject.isCheckCreditiFat()) {
                new CheckCreditiFatturaWorker(this, activationObject, true,
                        (code, message) -> MessageController.generateMessage(this, DialogType.SUCCESS
                                , message, view -> new LoadMovimentiWorker(this, filterItem).execute()))
                        .execute();
            } else {
                MessageController.generateMessage(this, DialogType.SUCCESS, R.string.fatturaSaved, view -> new LoadMovimentiWorker(this, filterItem).execute());
            }
        } else {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.fatturaErrorSaved, view -> new LoadMovimentiWorker(this, filterItem).execute());
        }
    }


    /**
     * Loads the rows for the filter on a background thread and swaps in a new adapter, which
     * throws away all earlier ticks.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadMovimentiWorker extends AsyncTask<Void, Boolean, Boolean> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final FilterItem filterItem;

        public LoadMovimentiWorker(Context mContext, FilterItem filterItem) {
            this.mContext = mContext;
            this.filterItem = filterItem;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.loading));
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Assigns the activity's shared list; a null result means the query failed and the old
            // adapter stays in place.
            venbans = dbHandler.getVenbansByFilterItem(filterItem, puntoCassa);

            return venbans != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (pd.isShowing())
                pd.dismiss();

            if (success) {
                listRiep = new FatturaRiepilogativaListAdapter(mContext, venbans, listneradapter);
                listView.setAdapter(listRiep);
                // Recomputes the bar for the new adapter, which starts with no rows ticked, so the
                // bar is hidden and the total reset.
                updateStatoToolBar();
            } else {
                MessageController.generateMessage(mContext, true, R.string.ftr25);
            }
        }
    }

    /**
     * Same routing as the up arrow: the table screen also gets the table it was opened with, and
     * nothing happens when neither origin flag is set.
     */
    private void goBack() {
        Intent returnIntent = null;
        if (comeFromGestioneSale) {
            returnIntent = new Intent(FatturaRiepilogativaActivity.this,
                    GestioneSaleActivity.class);
        } else if (comeFromTavolo) {
            returnIntent = new Intent(FatturaRiepilogativaActivity.this,
                    TavoloActivity.class);
            returnIntent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if (returnIntent != null) {
            returnIntent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            returnIntent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            returnIntent.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(this, returnIntent);
        }
    }

    /**
     * From API 33 the system back gesture is routed to goBack through the dispatcher; older
     * versions rely on onKeyDown.
     */
    private void registerOnBack() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::goBack);
        }
    }

    /**
     * Unregisters from the event bus to pair with the register call in onResume, so pre-bill
     * events only reach this screen while it is in the foreground.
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
        // Reloads the activation, till and shop objects on every resume, so settings changed
        // elsewhere are picked up before services are restarted and before the next invoice is
        // saved.
        activationObject = MobiPOSApplication.getAo(this);
        puntoCassa = MobiPOSApplication.getPc(this);
        puntoVendita = MobiPOSApplication.getPv(this);
        ActivityController.tryToRestartServices(this,
                puntoCassa, puntoVendita, activationObject);
        // Shows the customer-facing presentation display if one is available; finish dismisses it.
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        if (presentationDisplay != null && !presentationDisplay.isShowing())
            presentationDisplay.show();
    }

    /**
     * Reacts only to pre-bill actions. It reads the table, room and bill number from the Data
     * object and shows a popup at the bottom-start corner that closes after the till's setting in
     * seconds, so 10 becomes 10000 ms. Parsing or lookup errors are printed and otherwise ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event) {
        try {
            String response = event.getMessage();
            JSONObject obj = new JSONObject(response);
            if (obj.getInt("Action") == Parameters.ACTION_EVENT_BUS_PRECONTO) {
                JSONObject data = obj.getJSONObject("Data");
                int tavolo = data.getInt("Tavolo");
                int sala = data.getInt("Sala");
                int nConto = data.getInt("NConto");
                Tavolo t = dbHandler.getTavoloById(tavolo);
                Sala s = dbHandler.getSalaById(sala);
                View.OnClickListener onClickListener = view -> {
                    Intent i = new Intent(this, TavoloActivity.class);
                    // A table merged into another one, where getIdUnitoDestinatario is non-zero,
                    // opens the destination table instead, with the bill number from the event set
                    // on it.
                    if (t.getIdUnitoDestinatario() == 0) {
                        t.setnConto(nConto);
                        i.putExtra("SRZ_OBJ_TAVOLO", t);
                    } else {
                        Tavolo realTav = dbHandler.getTavoloById(t.getIdUnitoDestinatario());
                        realTav.setnConto(nConto);
                        i.putExtra("SRZ_OBJ_TAVOLO", realTav);
                    }
                    i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    i.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    ActivityController.goTo(this, i);
                };

                String title = getResources().getString(R.string.printPreconto);
                String message = getResources().getString(R.string.printPrecontoMessage, s.getDescrizione(), t.getDescrizione());

                int ms = puntoCassa.getAutoCloseNotifichePrecontoOrder() * 1000;

                CustomPopupWindow customPopupWindow = new CustomPopupWindow(this, title, message, ms, onClickListener);
                customPopupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
