/*
 * onCreate copies the current filter into the date pickers, text fields and spinners. The search
 * button builds a new FilterAsporto from those widgets and replaces the field with it. Closing
 * keeps the filter passed in. STATI turns the state spinner's position into the filter's state
 * value, and onCreate maps it back.
 */
package it.brasabex.mobipos.dialogs.asporto;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

/**
 * The take-away calendar's search: delivery days, customer, rider, number, state and kind. After
 * dismissal getItemFilter() returns the filter searched, or the one given when it was closed.
 */
public class SearchAsportoDialog extends BasicDialog {
    /** The filter's states in the spinner's order: open, with receipt, any. */
    private static final int[] STATI = {0, 1, 3};

    /**
     * Replaced as a whole on search and never changed in place.
     */
    private FilterAsporto itemFilter;
    private DataTimePicker dal, al;
    private EditText edtCliente, edtRider, edtNumero;
    private Spinner spnStato, spnTipo;

    public SearchAsportoDialog(Context context, FilterAsporto filter) {
        super(context);
        this.itemFilter = filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_search_asporto);
        // Keeps only the first ten characters of each stored bound before showing them in the
        // device pattern, so both bounds must be at least ten characters long.
        dal.setData(DateController.getInstance(getMContext()).toCurrentPatternData(itemFilter.getConsegnatoDa().substring(0, 10)));
        al.setData(DateController.getInstance(getMContext()).toCurrentPatternData(itemFilter.getConsegnatoA().substring(0, 10)));
        edtCliente.setText(itemFilter.getCliente());
        edtRider.setText(itemFilter.getRider());
        // A number of 0 is shown blank, and a blank field reads back as 0.
        edtNumero.setText(itemFilter.getNum() > 0 ? String.valueOf(itemFilter.getNum()) : "");
        // States 0 and 1 select their own position, and any other value selects position 2. For
        // example, 3 selects 2 and maps back to 3 on search, while a stored 2 would come back as
        // 3.
        spnStato.setSelection(itemFilter.getStato() == 0 || itemFilter.getStato() == 1 ? itemFilter.getStato() : 2);
        // The type is stored as the spinner position itself, with no mapping.
        spnTipo.setSelection(itemFilter.getTipo());

        findViewById(R.id.btCerca).setOnClickListener(v -> {
            // The dates are read back in the international pattern. Blank text fields give empty
            // strings, and a blank number gives 0.
            itemFilter = new FilterAsporto(dal.getDataInternational(), al.getDataInternational(), edtCliente.getText().toString().trim(),
                    edtRider.getText().toString().trim(), (int) Utils.zeroIfNullOrEmpty(edtNumero.getText().toString().trim()),
                    STATI[spnStato.getSelectedItemPosition()], spnTipo.getSelectedItemPosition());
            dismiss();
        });
        findViewById(R.id.btClose).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        dal = findViewById(R.id.dalPeriodo);
        al = findViewById(R.id.alPeriodo);
        edtCliente = findViewById(R.id.edtCliente);
        edtRider = findViewById(R.id.edtRider);
        edtNumero = findViewById(R.id.edtNumero);
        spnStato = findViewById(R.id.spnStato);
        spnTipo = findViewById(R.id.spnTipo);
    }

    public FilterAsporto getItemFilter() {
        return itemFilter;
    }
}
