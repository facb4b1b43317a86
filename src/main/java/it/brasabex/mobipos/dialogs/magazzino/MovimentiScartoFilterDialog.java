/*
 * Lets the user edit a filter for waste movements (date range, waste reason and cashier) and
 * returns it through getFilterItemMovimentiScarto, with isAnnulla telling whether the user
 * cancelled. The constructor keeps the incoming filter. onCreate fills both spinners from the
 * database with an "all" entry first, preselects the entries matching the incoming filter, and
 * sets both date pickers to today or to the filter's dates. Apply builds a new filter from the
 * widgets, clear resets it, and close sets annulla while leaving the incoming filter untouched. In
 * magazzino mode the reason and cashier section is hidden, the title changes, and clear yields a
 * seven-day range instead of null.
 */
package it.brasabex.mobipos.dialogs.magazzino;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;
import java.util.Calendar;

public class MovimentiScartoFilterDialog extends BasicDialog {
    private final DBHandler dbHandler;
    /**
     * Hides the reason/cashier section, sets the title, and changes what the clear button
     * produces.
     */
    private final boolean isMagazzino;

    private ImageButton apply;
    private ImageButton close;
    private ImageButton clearFilter;
    private TextView txtTitle;
    private LinearLayout llScarto;
    private SpinnerView spinnerCausaliScarto;
    private SpinnerView spinnerCassieri;
    private DataTimePicker aDataScarto;
    private DataTimePicker daDataScarto;

    private ArrayList<ScartoCausale> causaliScarto;
    private ArrayList<Cassiere> cassieri;
    /**
     * Set only by the close button; apply and clear leave it false, so callers check it to ignore
     * the result.
     */
    private boolean annulla;
    /**
     * Holds the incoming filter until apply or clear replaces it; callers read the final value
     * after dismissal.
     */
    private FilterItemMovimentiScarto filterItemMovimentiScarto;
    /**
     * Affects only the title, and only when not in magazzino mode.
     */
    private final boolean withPrint;

    public FilterItemMovimentiScarto getFilterItemMovimentiScarto() {
        return filterItemMovimentiScarto;
    }

    public MovimentiScartoFilterDialog(@NonNull Context context, boolean isMagazzino, FilterItemMovimentiScarto filterItemMovimentiScarto, boolean withPrint) {
        super(context);

        this.filterItemMovimentiScarto = filterItemMovimentiScarto;
        dbHandler = DBHandler.getInstance(context);
        this.isMagazzino = isMagazzino;
        this.withPrint = withPrint;
    }

    /**
     * Non-magazzino mode with the print title off.
     */
    public MovimentiScartoFilterDialog(@NonNull Context context, FilterItemMovimentiScarto filterItemMovimentiScarto) {
        this(context,false, filterItemMovimentiScarto, false);
    }

    /**
     * Non-magazzino mode with the print title chosen by the caller.
     */
    public MovimentiScartoFilterDialog(@NonNull Context context, FilterItemMovimentiScarto filterItemMovimentiScarto, boolean withPrint) {
        this(context,false, filterItemMovimentiScarto, withPrint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_movimenti_scarto_filter);

        if(isMagazzino) {
            txtTitle.setText(R.string.searchMovMag);
        } else if(withPrint) {
            txtTitle.setText(R.string.printMovScarto);
        }

        llScarto.setVisibility(isMagazzino ? View.GONE : View.VISIBLE);

        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.apply:
                    // Zero in either id means that field is not filtered.
                    int idCausaleScarto = 0;
                    int idCassiere = 0;

                    // position 0 of each spinner is the "all" entry
                    if(spinnerCausaliScarto.getSelectedItemPosition() > 0)
                        idCausaleScarto = causaliScarto.get(spinnerCausaliScarto.getSelectedItemPosition() - 1).getId();

                    // The same offset applies to cashiers: spinner position 3 maps to
                    // cassieri.get(2), the third cashier.
                    if(spinnerCassieri.getSelectedItemPosition() > 0)
                        idCassiere = cassieri.get(spinnerCassieri.getSelectedItemPosition() - 1).getId();

                    // An end date before the start date is rejected and the early return keeps the
                    // dialog open; equal dates pass.
                    if(aDataScarto.getData().before(daDataScarto.getData())) {
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.errorInsertDate);
                        return;
                    }

                    // Both dates are stored in the international pattern used by DateController.
                    filterItemMovimentiScarto = new FilterItemMovimentiScarto(daDataScarto.getDataInternational(),
                            aDataScarto.getDataInternational(), idCausaleScarto, idCassiere);

                    dismiss();
                    break;
                case R.id.clearFilter:
                    // In magazzino mode clearing gives the range from seven days ago through
                    // today; otherwise null means no filter at all.
                    filterItemMovimentiScarto = isMagazzino ? new FilterItemMovimentiScarto(DateController.getInternationalPatternData().format(DateController.todayAppendsDay(-7)), DateController.internTodayDate()) : null;
                    dismiss();
                    break;
                case R.id.close:
                    annulla = true;
                    dismiss();
                    break;
            }
        };

        apply.setOnClickListener(onClickListener);
        close.setOnClickListener(onClickListener);
        clearFilter.setOnClickListener(onClickListener);

        // Both lists are read synchronously on the UI thread while the dialog is being created.
        cassieri = dbHandler.getCassieri(null);
        causaliScarto = dbHandler.getCausaliScarto();

        // j starts at 1 because index 0 is the "all" entry. If the incoming filter's cashier id
        // equals the second cashier's id, position becomes 2; with no match it stays 0, which
        // selects "all".
        int position = 0;
        int j = 1;
        ArrayList<String> cassiereArray = new ArrayList<>();
        cassiereArray.add(getString(R.string.all));
        for(Cassiere c : cassieri) {
            cassiereArray.add(c.getId()+" - "+c.getNominativo());
            if(filterItemMovimentiScarto != null && filterItemMovimentiScarto.getIdCassiere() == c.getId())
                position = j;
            j++;
        }

        spinnerCassieri.setAdapter(new ArrayAdapter<>(getMContext(), R.layout.simple_spinner_item, cassiereArray));
        spinnerCassieri.setSelection(position);

        // Reset before the same matching pass over the waste reasons.
        position = 0;
        j = 1;
        ArrayList<String> causaliScartoArray = new ArrayList<>();
        causaliScartoArray.add(getString(R.string.all));
        for (ScartoCausale c : causaliScarto) {
            causaliScartoArray.add(c.getDescrizione());
            if(filterItemMovimentiScarto != null && filterItemMovimentiScarto.getCausaleScarto() == c.getId())
                position = j;
            j++;
        }

        spinnerCausaliScarto.setAdapter(new ArrayAdapter<>(getMContext(), R.layout.simple_spinner_item, causaliScartoArray));
        spinnerCausaliScarto.setSelection(position);

        // Both pickers default to today, so a dialog opened without a filter starts with a one-day
        // range.
        aDataScarto.setData(Calendar.getInstance().getTime());
        daDataScarto.setData(Calendar.getInstance().getTime());

        // Blank dates in the incoming filter keep today; non-blank ones are converted by
        // DateController before being set on the pickers.
        if(filterItemMovimentiScarto != null) {
            if (!filterItemMovimentiScarto.getDal().trim().isEmpty())
                daDataScarto.setData(DateController.getInstance(getMContext()).toCurrentPatternData(filterItemMovimentiScarto.getDal()));
            if (!filterItemMovimentiScarto.getAl().trim().isEmpty())
                aDataScarto.setData(DateController.getInstance(getMContext()).toCurrentPatternData(filterItemMovimentiScarto.getAl()));
        }
    }

    @Override
    protected void bindView() {
        daDataScarto = findViewById(R.id.daDataScarto);
        aDataScarto = findViewById(R.id.aDataScarto);
        spinnerCausaliScarto = findViewById(R.id.spinnerCausaleScarto);
        spinnerCassieri = findViewById(R.id.spinnerCassiere);
        clearFilter = findViewById(R.id.clearFilter);
        apply = findViewById(R.id.apply);
        close = findViewById(R.id.close);
        llScarto = findViewById(R.id.llScarto);
        txtTitle = findViewById(R.id.title);
    }

    /**
     * True only after the close button was used.
     */
    public boolean isAnnulla() {
        return annulla;
    }

}
