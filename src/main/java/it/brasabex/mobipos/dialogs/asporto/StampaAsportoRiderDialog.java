/*
 * Shows a date picker preset to today and a rider field that suggests the riders stored in the
 * database; the print button builds a filter for the chosen day and the typed rider, starts the
 * print worker and closes the dialog at once. The two views are looked up in bindView and first
 * used right after super.onCreate.
 */
package it.brasabex.mobipos.dialogs.asporto;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.risto.StampaAsportoRiderWorker;

import java.util.GregorianCalendar;

/**
 * Prints a day's home deliveries for the riders (all of them, or one rider's) on the till's
 * preconto printer.
 */
public class StampaAsportoRiderDialog extends BasicDialog {
    private final Cassiere cassiere;
    private DataTimePicker dataPicker;
    private AutoCompleteTextView edtRider;

    public StampaAsportoRiderDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_stampa_asporto_rider);
        dataPicker.setData(GregorianCalendar.getInstance().getTime());
        // The suggestions come from the database's rider list when the dialog is created and are
        // not reloaded while it is open.
        edtRider.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_dropdown_item_1line, DBHandler.getInstance(getMContext()).getRiderList()));
        findViewById(R.id.btStampa).setOnClickListener(v -> {
            // The same date is both ends of the filter's range, so only that one day is printed.
            String giorno = dataPicker.getDataInternational();
            // The rider text is trimmed, so a field holding only blanks gives an empty rider.
            new StampaAsportoRiderWorker(getMContext(), cassiere, new FilterAsporto(giorno, giorno, "", edtRider.getText().toString().trim(), 0, 3,
                    2)).execute();
            // The dialog closes as soon as the worker is started and does not wait for it to
            // finish.
            dismiss();
        });
        findViewById(R.id.btClose).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void bindView() {
        dataPicker = findViewById(R.id.dataPicker);
        edtRider = findViewById(R.id.edtRider);
    }
}
