/*
 * Lets the user edit the filter for receipt movements and hands the result back to the caller.
 * onCreate wires the close, clear and apply buttons, prefills the fields from the filter given to
 * the constructor, and shows or hides the type section from the cashier's getAltro flag. onCreate
 * uses the view fields that bindView assigns, so the code relies on bindView having already run.
 * After dismissal the caller reads getFilterItemMovimentiCassa: a new filter after apply, null
 * after clear, or the unchanged input after close.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

public class MovimentiVenbanFilterDialog extends BasicDialog {
    private ImageButton close, apply, clearFilter;
    private EditText barcodeScontrino, numeroScontrino, fidelityCard;
    private DataTimePicker dataScontrino;
    private SpinnerView spnTipo;
    private LinearLayout llFilterTipo;
    /**
     * Holds the filter shown on opening and, once the dialog is dismissed, the outcome; it is not
     * final because apply and clear replace it.
     */
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private final Cassiere cassiere;

    public MovimentiVenbanFilterDialog(Context context, final Cassiere cassiere, FilterItemMovimentiCassa filterItemMovimentiCassa) {
        super(context);
        this.cassiere = cassiere;
        this.filterItemMovimentiCassa = filterItemMovimentiCassa;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_movimenti_cassa_filter);
        View.OnClickListener cl;
        // One listener serves all three buttons and dispatches on the clicked view's id; every
        // branch ends in dismiss so the caller can read the outcome.
        cl = v -> {
            switch (v.getId()) {
                case R.id.close:
                    dismiss();
                    break;
                case R.id.clearFilter:
                    this.filterItemMovimentiCassa = null;
                    dismiss();
                    break;
                case R.id.apply:
                    // Text fields are trimmed, so input made only of spaces becomes an empty
                    // string; the type is stored as the spinner's position index, not its label.
                    this.filterItemMovimentiCassa = new FilterItemMovimentiCassa(
                            barcodeScontrino.getText().toString().trim(),
                            numeroScontrino.getText().toString().trim(),
                            fidelityCard.getText().toString().trim(),
                            dataScontrino.getDataInternational(),
                            spnTipo.getSelectedItemPosition()
                    );
                    dismiss();
                    break;
            }
        };
        close.setOnClickListener(cl);
        apply.setOnClickListener(cl);
        clearFilter.setOnClickListener(cl);

        // Prefill only when a filter was passed in; with null the layout defaults stay as they
        // are.
        if(filterItemMovimentiCassa != null) {
            // The date is kept in international form and converted to the device's display pattern
            // for the picker; an empty date leaves the picker unset.
            if (!filterItemMovimentiCassa.getDataScontrino().isEmpty()) {
                dataScontrino.setData(DateController.getInstance(getContext()).toCurrentPatternData(filterItemMovimentiCassa.getDataScontrino()));
            }
            barcodeScontrino.setText(filterItemMovimentiCassa.getBarcodeScontrino());
            numeroScontrino.setText(filterItemMovimentiCassa.getNumeroScontrino());
            fidelityCard.setText(filterItemMovimentiCassa.getFidelityCard());
            spnTipo.setSelection(filterItemMovimentiCassa.getTipoScontrino());
        }

        // INVISIBLE rather than GONE keeps the type row's space in the layout when the cashier's
        // getAltro flag is false.
        llFilterTipo.setVisibility(cassiere.getAltro() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close);
        apply = findViewById(R.id.apply);
        clearFilter = findViewById(R.id.clearFilter);
        barcodeScontrino = findViewById(R.id.barcodeScontrino);
        numeroScontrino = findViewById(R.id.numeroScontrino);
        fidelityCard = findViewById(R.id.fidelityCard);
        dataScontrino = findViewById(R.id.dataScontrino);
        llFilterTipo = findViewById(R.id.llFilterTipo);
        spnTipo = findViewById(R.id.spnTipo);
    }

    public FilterItemMovimentiCassa getFilterItemMovimentiCassa() {
        return filterItemMovimentiCassa;
    }
}
