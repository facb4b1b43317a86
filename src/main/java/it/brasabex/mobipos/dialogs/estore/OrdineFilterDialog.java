/*
 * Edits a filter object in place. onCreate fills the four fields from it. Confirm trims each field
 * and writes all four back before dismissing, while close dismisses without writing anything.
 * getFilterItem hands back that same object, so the caller sees either its old values or all the
 * new ones.
 */
package it.brasabex.mobipos.dialogs.estore;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniAbstract;

/**
 * The search of the online orders: order number, customer and delivery dates (yyyy-MM-dd). The
 * filter given is changed only on confirm; the caller reads getFilterItem when the dialog closes.
 */
public class OrdineFilterDialog extends BasicDialog {

    private final FilterItemOrdiniAbstract filter;
    private EditText numeroOrdine, cliente, daDataConsegna, aDataConsegna;

    public OrdineFilterDialog(Context context, FilterItemOrdiniAbstract filter, TipoOrdineCloud tipoOrdine) {
        super(context);
        this.filter = filter;
    }

    @Override
    protected void bindView() {
        numeroOrdine = findViewById(R.id.numeroOrdine);
        cliente = findViewById(R.id.cliente);
        daDataConsegna = findViewById(R.id.daDataConsegna);
        aDataConsegna = findViewById(R.id.aDataConsegna);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_ordine_filter);
        // A null value from the filter leaves the field empty, because TextView shows null as
        // empty text.
        numeroOrdine.setText(filter.getNumeroOrdine());
        cliente.setText(filter.getCliente());
        daDataConsegna.setText(filter.getDaDataConsegna());
        aDataConsegna.setText(filter.getaDataConsegna());
        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        findViewById(R.id.conferma).setOnClickListener(v -> {
            // Values are stored trimmed, so a field of only spaces becomes empty; the dates are
            // kept as the typed text.
            filter.setNumeroOrdine(numeroOrdine.getText().toString().trim());
            filter.setCliente(cliente.getText().toString().trim());
            filter.setDaDataConsegna(daDataConsegna.getText().toString().trim());
            filter.setaDataConsegna(aDataConsegna.getText().toString().trim());
            dismiss();
        });
    }

    /**
     * Returns the very object passed to the constructor.
     */
    public FilterItemOrdiniAbstract getFilterItem() {
        return filter;
    }
}
