/*
 * Collects the general data of a new invoice under a series that getSerie picks from the till's
 * settings. The customer search runs on Enter against the database. A tap in the results updates
 * this tab and passes the customer on through iChangeCustomer. The number is proposed from the
 * series counter when the view is built. The getters read the fields back, with fallbacks for text
 * that does not parse.
 */
package it.brasabex.mobipos.fragments.ftpa;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.SearchCustomerAdapter;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.IChangeCustomer;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.PagamentoFTPA;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Tab Generale of a new invoice: the customer (searched by name, VAT number or tax code), the
 * number (the series counter plus one, from 1 in a new year), date, payment terms and copies. The
 * series is the till's one for direct invoices, credit notes or invoices from receipts.
 */
public class FTTabGenerale extends Fragment {
    private final PuntoCassa pc;
    private final DBHandler dbHandler;
    private final boolean directInvoice;
    private final boolean notaCredito;
    private final IChangeCustomer iChangeCustomer;
    private Cliente cliente;
    /**
     * Replaced with the configured list in onCreateView; the empty start makes getPagamento return
     * null before then.
     */
    private ArrayList<PagamentoFTPA> pagamenti = new ArrayList<>();
    private EditText numeroFattura;
    private EditText copie;
    private DataTimePicker dataFattura;
    private SpinnerView spinnerPagamento;

    public FTTabGenerale(Cassiere cassiere, PuntoCassa pc, DBHandler dbHandler, boolean directInvoice, Cliente cliente, IChangeCustomer iChangeCustomer, boolean notaCredito) {
        this.pc = pc;
        this.dbHandler = dbHandler;
        this.directInvoice = directInvoice;
        this.cliente = cliente;
        this.iChangeCustomer = iChangeCustomer;
        this.notaCredito = notaCredito;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ft_tab_generale, container, false);
        TextView txtCliente = view.findViewById(R.id.txtCliente);
        EditText searchCliente = view.findViewById(R.id.searchCliente);
        RecyclerView listClienti = view.findViewById(R.id.listClienti);
        numeroFattura = view.findViewById(R.id.numeroFattura);
        copie = view.findViewById(R.id.copieFattura);
        dataFattura = view.findViewById(R.id.dataFattura);
        spinnerPagamento = view.findViewById(R.id.spinnerPagamento);
        ((TextView) view.findViewById(R.id.serieFattura)).setText(getSerie());

        txtCliente.setText(cliente != null ? cliente.getDescrizione() : getString(R.string.selectCustomer));
        listClienti.setLayoutManager(new LinearLayoutManager(getContext()));
        searchCliente.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down Enter searches, so one press runs one search; returning true keeps the
            // Enter from reaching the field.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                try {
                    ArrayList<Cliente> clienti = dbHandler.getClientiByText(searchCliente.getText().toString().trim(), true, true);
                    // The one-element array lets the click lambda reach the adapter built in the
                    // same statement, which a local variable could not since it is not yet
                    // assigned there.
                    SearchCustomerAdapter[] adapter = new SearchCustomerAdapter[1];
                    adapter[0] = new SearchCustomerAdapter(getContext(), clienti, cliente, true, s -> {
                        cliente = adapter[0].getSelectd();
                        txtCliente.setText(cliente.getDescrizione());
                        // The choice is passed on so the invoice's other parts follow the new
                        // customer.
                        iChangeCustomer.updateCustomer(cliente);
                    });
                    listClienti.setAdapter(adapter[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        });

        Contatore contatore = dbHandler.getContatoreFattura(getSerie());
        String anno = String.valueOf(DateController.currentYear());
        // The counter holds the last number issued and its year: last number 41 in the current
        // year gives 42, while a counter from an earlier year, or no counter, gives 1.
        long numero = contatore != null && anno.equals(contatore.getDataContatoreFattura()) ? contatore.getNumeroFattura() + 1 : 1;
        numeroFattura.setText(String.valueOf(numero));
        // The date is proposed as now.
        dataFattura.setData(Calendar.getInstance().getTime());
        copie.setText("1");
        pagamenti = dbHandler.getPagamentiFTPA();
        spinnerPagamento.setEntries(pagamenti, p -> p.getDescrizione());
        return view;
    }

    public long getNumeroFattura() {
        try {
            return Long.parseLong(numeroFattura.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text gives 0.
            return 0;
        }
    }

    /**
     * The date in the Italian pattern (dd/MM/yyyy), as invoices keep it.
     */
    public String getDataFattura() {
        return DateController.getItalianPatternData().format(dataFattura.getData());
    }

    public int getCopie() {
        try {
            return Integer.parseInt(copie.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text falls back to one copy.
            return 1;
        }
    }

    /**
     * The chosen payment terms; null when none are configured.
     */
    public PagamentoFTPA getPagamento() {
        int position = spinnerPagamento.getSelectedItemPosition();
        // The range check also covers -1, when nothing is selected.
        return position >= 0 && position < pagamenti.size() ? pagamenti.get(position) : null;
    }

    public String getSerie() {
        // A credit note takes precedence over the direct invoice flag; otherwise direct invoices
        // and invoices from receipts each use their own series.
        return notaCredito ? pc.getSerieNotaCredito() : directInvoice ? pc.getSerieFatturaDiretta() : pc.getSerieFatturaScontrino();
    }
}
