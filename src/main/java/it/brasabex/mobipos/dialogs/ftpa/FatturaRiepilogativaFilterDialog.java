/*
 * Lets the user choose a filter for the summary invoice list: a date range, an optional customer,
 * whether to include already invoiced tickets, and two two-way choices for payment and movement
 * type. Apply builds a new FilterItem, the remove button clears it and close keeps the previous
 * one. The caller reads the result through getFilterItem, which falls back to a today-only filter
 * when none is set. Customers are loaded by the CustomerLoader AsyncTask, which fills the shared
 * clienti field in the background and binds the list adapter afterwards. Tapping a customer stores
 * it and triggers apply.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.SearchCustomerAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.filters.FilterItem;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

public class FatturaRiepilogativaFilterDialog extends BasicDialog {

    private DataTimePicker dalPeriodo;
    private DataTimePicker alPeriodo;
    private EditText textClientiSearch;
    private RecyclerView listaClienti;
    private TextView title;
    private Button btnTogliFiltro;
    private ImageButton apply;
    private ImageButton close;
    private SpinnerView spinnerIncludeInvoicedVenbans;
    private SpinnerView spinnerTipoMovimento;
    private SpinnerView spinnerTipoPagamento;

    /**
     * Written by CustomerLoader in the background and read when it binds the adapter.
     */
    private ArrayList<Cliente> clienti;
    private SearchCustomerAdapter cca;
    /**
     * Starts from the passed filter's customer and changes when a row in the customer list is
     * tapped.
     */
    private Cliente selectedCliente;

    private final DBHandler dbHandler;
    /**
     * Null means no filter; apply replaces it and the remove button sets it back to null.
     */
    private FilterItem filterItem;
    private final PuntoCassa pc;

    public FatturaRiepilogativaFilterDialog(Context cntxt, PuntoCassa pc, FilterItem filterItem) {
        super(cntxt);
        dbHandler = DBHandler.getInstance(cntxt);
        this.filterItem = filterItem;
        this.pc = pc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_filtro_fatt_rie);

        // The point of cash is only used to switch the title to the proforma wording.
        if (pc.getFatturaProforma()) {
            this.title.setText(R.string.filterProformaRiepilogativa);
        }

        // One listener serves close, remove filter and apply, told apart by view id.
        View.OnClickListener listener = v -> {
            int id = v.getId();
            if (id == R.id.close) {
                dismiss();
            } else if (id == R.id.btnTogliFiltro) {
                // After removing, getFilterItem returns the default today-only filter instead of
                // null.
                filterItem = null;
                dismiss();
            } else if (id == R.id.apply) {
                // Both dates are required, else a warning is shown and the dialog stays open; the
                // order of the two dates is not checked.
                if (dalPeriodo.getData() != null && alPeriodo.getData() != null) {
                    Cliente c = selectedCliente;
                    String dal = dalPeriodo.getDataInternational();
                    String al = alPeriodo.getDataInternational();
                    // Include-invoiced is true only at position 1; payment and movement types are
                    // 0 at position 0 and 1 at any other position.
                    boolean aBoolean = spinnerIncludeInvoicedVenbans.getSelectedItemPosition() == 1;
                    int tipoPagamento = 1;
                    if (spinnerTipoPagamento.getSelectedItemPosition() == 0) {
                        tipoPagamento = 0;
                    }
                    int tipoMovimento = 1;
                    if (spinnerTipoMovimento.getSelectedItemPosition() == 0) {
                        tipoMovimento = 0;
                    }
                    filterItem = new FilterItem(c, dal,
                            al,
                            aBoolean,
                            tipoPagamento,
                            tipoMovimento);
                    dismiss();
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.ftr23);
                }
            }
        };

        close.setOnClickListener(listener);
        btnTogliFiltro.setOnClickListener(listener);
        apply.setOnClickListener(listener);

        // Enter starts a new customer search with the typed text; returning false lets the
        // EditText still handle the key.
        textClientiSearch.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                new CustomerLoader(getMContext(), textClientiSearch.getText().toString()).execute();
            }
            return false;
        });

        // Restores a previous filter into the controls, turning its stored dates into the current
        // display pattern; spinners are only moved when the stored value is 1 or true.
        if (filterItem != null) {
            this.selectedCliente = filterItem.getCliente();
            if (filterItem.isIncludeInvoicedVenbans()) {
                this.spinnerIncludeInvoicedVenbans.setSelection(1);
            }
            this.dalPeriodo.setData(DateController.getInstance(getMContext()).toCurrentPatternData(filterItem.getDal()));
            this.alPeriodo.setData(DateController.getInstance(getMContext()).toCurrentPatternData(filterItem.getAl()));
            if (filterItem.getCliente() != null)
                this.textClientiSearch.setText(filterItem.getCliente().getDescrizione());
            if (filterItem.getTipoMovimento() == 1)
                this.spinnerTipoMovimento.setSelection(1);
            if (filterItem.getTipoPagamento() == 1)
                this.spinnerTipoPagamento.setSelection(1);
        }

        // The first load uses empty search text, even when a customer name was just put in the
        // search field.
        new CustomerLoader(getMContext(), "").execute();
        // The adapter is only set in onPostExecute, which runs after onCreate returns, so this
        // layout manager is in place by then.
        listaClienti.setLayoutManager(new LinearLayoutManager(getMContext()));
        listaClienti.addItemDecoration(new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void bindView() {
        dalPeriodo = findViewById(R.id.dalPeriodo);
        alPeriodo = findViewById(R.id.alPeriodo);
        textClientiSearch = findViewById(R.id.textClientiSearch);
        listaClienti = findViewById(R.id.listaClienti);
        this.title = findViewById(R.id.titleSearchRiepilogativa);
        btnTogliFiltro = findViewById(R.id.btnTogliFiltro);
        close = findViewById(R.id.close);
        apply = findViewById(R.id.apply);
        spinnerIncludeInvoicedVenbans = findViewById(R.id.spinnerIncludiFatturati);
        spinnerTipoMovimento = findViewById(R.id.spinnerTipoMovimento);
        spinnerTipoPagamento = findViewById(R.id.spinnerTipoPagamento);
    }

    /**
     * The default filter has no customer, today for both dates, invoiced tickets excluded and both
     * types 0; it is stored, so later calls return the same object.
     */
    public FilterItem getFilterItem() {
        if (filterItem == null) {
            filterItem = new FilterItem(null, DateController.internTodayDate(), DateController.internTodayDate(), false, 0, 0);
        }
        return filterItem;
    }

    private class CustomerLoader extends AsyncTask<Void, Boolean, Boolean> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final String search;


        public CustomerLoader(Context mContext, String search) {
            this.mContext = mContext;
            this.search = search;
        }

        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingCustomer);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // A null result or any exception reports failure, which shows a generic error
                // instead of binding the list.
                clienti = dbHandler.getClientiByText(search, false, true);
                return clienti != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Dismisses the progress dialog only when it is still shown, before binding results or
            // showing an error.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (aBoolean) {
                // The adapter gets the current selection to mark it; a tap stores the chosen
                // customer and clicks apply, which closes only when both dates are set.
                cca = new SearchCustomerAdapter(mContext, clienti, selectedCliente, false, view -> {
                    selectedCliente = cca.getSelectd();
                    apply.performClick();
                });
                listaClienti.setAdapter(cca);
            } else {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

}
