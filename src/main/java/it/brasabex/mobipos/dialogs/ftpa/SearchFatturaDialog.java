/*
 * Edits an invoice search filter made of a customer, an invoice number, a series and a date range.
 * Both date pickers start on today, and then the values of any filter passed in are copied over
 * them. Apply checks the input, replaces the filter with a new one and dismisses. The remove icon
 * sets the filter to null, and close leaves it as it was passed in. The caller reads the outcome
 * through getItemFilter once the dialog has closed.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.filters.FilterItemFattura;
import it.brasabex.utilslibrary.DateController;

import java.util.Calendar;

public class SearchFatturaDialog extends BasicDialog {

    private ImageView imgRemoveFilter;
    private ImageButton close, apply;
    private EditText edtCliente, edtNumero, edtSerie;
    private DataTimePicker dataDalPicker, dataAlPicker;

    /**
     * Has one of three states after dismissal: the filter passed in (close), a new filter (apply)
     * or null (remove filter).
     */
    private FilterItemFattura itemFilter;
    private final Context mContext;

    public SearchFatturaDialog(Context context, FilterItemFattura itemFilter) {
        super(context);
        this.mContext = context;
        this.itemFilter = itemFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_search_fattura);

        View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.apply:
                    applyHandler();
                    break;
                case R.id.imgRemoveFilter:
                    itemFilter = null;
                    // falls through: removing the filter also closes the dialog
                case R.id.close:
                    dismiss();
                    break;
                default:
                    break;
            }
        };

        //assegnamo i click handler
        close.setOnClickListener(clickListener);
        apply.setOnClickListener(clickListener);
        imgRemoveFilter.setOnClickListener(clickListener);

        //setto la data sui picker
        dataDalPicker.setData(Calendar.getInstance().getTime());
        dataAlPicker.setData(Calendar.getInstance().getTime());

        // Any exception stops the copying at that point, and fields set before it keep their
        // values. Example: if converting getDataAl fails, the start date is already restored, but
        // the customer, number and series stay empty.
        try {
            if(itemFilter != null) {
                dataDalPicker.setData(DateController.getInstance(mContext).toCurrentPatternData(itemFilter.getDataDal()));
                dataAlPicker.setData(DateController.getInstance(mContext).toCurrentPatternData(itemFilter.getDataAl()));
                edtCliente.setText(itemFilter.getCliente());
                // A number of 0 means "no number filter" and is shown as an empty field, the
                // reverse of the mapping in applyHandler.
                edtNumero.setText((itemFilter.getNumero() == 0 ? "" : String.valueOf(itemFilter.getNumero())));
                edtSerie.setText(itemFilter.getSerie());
                // Moves the cursor to the end of the restored text so typing appends to it.
                edtNumero.setSelection(edtNumero.getText().toString().length());
                edtCliente.setSelection(edtCliente.getText().toString().length());
            }
        } catch (Exception e) {}
    }

    @Override
    protected void bindView() {
        imgRemoveFilter = findViewById(R.id.imgRemoveFilter);
        close = findViewById(R.id.close);
        apply = findViewById(R.id.apply);
        edtCliente = findViewById(R.id.txtCliente);
        edtNumero = findViewById(R.id.txtNumeroFattura);
        edtSerie = findViewById(R.id.txtSerieFattura);
        dataDalPicker = findViewById(R.id.dataDalPicker);
        dataAlPicker = findViewById(R.id.dataAlPicker);
    }

    /**
     * Builds the filter from the form. An empty number field maps to 0. Text that fails
     * Integer.parseInt, such as "12a", returns with no message and leaves the dialog open with the
     * filter unchanged.
     */
    private void applyHandler() {
        int f_n;

        // Controlli sui testi
        if (edtNumero.getText().toString().trim().isEmpty())
            f_n = 0;
        else {
            try {
                f_n = Integer.parseInt(edtNumero.getText().toString().trim());
            } catch (NumberFormatException e) {
                return;
            }
        }

        String f_c = edtCliente.getText().toString().trim();
        String f_s = edtSerie.getText().toString().trim();


        // Controllo sulle date
        if (dataDalPicker.getData().after(dataAlPicker.getData())) {
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorInsertDate);
            return;
        }

        // The arguments go in the order customer, start date, end date, series, number. The dates
        // come from getDataInternational, not from the display pattern used to restore them.
        itemFilter = new FilterItemFattura(f_c, dataDalPicker.getDataInternational(), dataAlPicker.getDataInternational(), f_s, f_n);
        dismiss();
    }

    public FilterItemFattura getItemFilter() {
        return itemFilter;
    }
}
