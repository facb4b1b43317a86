/*
 * Fills two spinners and two time fields from the current filter values; each spinner's first
 * entry means all rooms or all cashiers. Apply maps the chosen positions back to ids, using 0 for
 * the first entry, and turns blank times into null. It then writes all four values into the shared
 * filter object through setFiltri. Reset writes 0, 0, null and null; both buttons dismiss.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

/**
 * Filters of the financial report: room, cashier (only for a cashier who may see the others')
 * and a time of day. Applying writes them into the report's filter, resetting clears them; the
 * report is computed again with the next Elabora.
 */
public class FilterRapportoDialog extends BasicDialog {

    private final Cassiere cassiere;
    private final FilterRapportoFinanziario filter;
    private Spinner spSala, spCassiere;
    private EditText edOraInizio, edOraFine;

    public FilterRapportoDialog(Context context, Cassiere cassiere, FilterRapportoFinanziario filter) {
        super(context);
        this.cassiere = cassiere;
        this.filter = filter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_filter_rapporto);
        DBHandler dbHandler = DBHandler.getInstance(getMContext());
        PuntoVendita pv = MobiPOSApplication.getPv(getMContext());

        // Without a point of sale the room list is empty, so only the all-rooms entry appears.
        ArrayList<Sala> sale = pv != null ? dbHandler.getAllSale(pv.getId()) : new ArrayList<>();
        ArrayList<String> nomiSale = new ArrayList<>();
        nomiSale.add(getString(R.string.rfTutte));
        int selSala = 0;
        for (Sala sala : sale) {
            nomiSale.add(sala.getDescrizione());
            // A room's spinner position is its list index plus one, because of the leading all
            // entry. For example, a filter matching the second room selects position 2; no match
            // keeps position 0.
            if (sala.getId() == filter.getIdSala()) selSala = nomiSale.size() - 1;
        }
        spSala.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_spinner_dropdown_item, nomiSale));
        spSala.setSelection(selSala);

        // Cashiers without getAltro get an empty list and a disabled spinner, so for them apply
        // always sends cashier id 0.
        ArrayList<Cassiere> cassieri = cassiere.getAltro() ? dbHandler.getOperatori() : new ArrayList<>();
        ArrayList<String> nomiCassieri = new ArrayList<>();
        nomiCassieri.add(getString(R.string.rfTutti));
        int selCassiere = 0;
        for (Cassiere c : cassieri) {
            nomiCassieri.add(c.getNominativo());
            if (c.getId() == filter.getIdCassiere()) selCassiere = nomiCassieri.size() - 1;
        }
        spCassiere.setAdapter(new ArrayAdapter<>(getMContext(), android.R.layout.simple_spinner_dropdown_item, nomiCassieri));
        spCassiere.setSelection(selCassiere);
        spCassiere.setEnabled(cassiere.getAltro());

        // The times are copied as text, and no format check is done here or on apply.
        edOraInizio.setText(filter.getOraInizio());
        edOraFine.setText(filter.getOraFine());

        findViewById(R.id.btFilterApplica).setOnClickListener(v -> {
            int posSala = spSala.getSelectedItemPosition();
            int posCassiere = spCassiere.getSelectedItemPosition();
            String inizio = edOraInizio.getText().toString().trim();
            String fine = edOraFine.getText().toString().trim();
            // Position minus one indexes the same list that built the spinner, so the ids line up;
            // for example, position 3 takes sale.get(2). Position 0 gives id 0, the same value
            // reset writes.
            filter.setFiltri(posSala > 0 ? sale.get(posSala - 1).getId() : 0,
                    posCassiere > 0 ? cassieri.get(posCassiere - 1).getId() : 0,
                    inizio.isEmpty() ? null : inizio, fine.isEmpty() ? null : fine);
            dismiss();
        });
        findViewById(R.id.btFilterAzzera).setOnClickListener(v -> {
            // Reset ignores the widgets and clears all four filters.
            filter.setFiltri(0, 0, null, null);
            dismiss();
        });
    }

    @Override
    protected void bindView() {
        spSala = findViewById(R.id.spFilterSala);
        spCassiere = findViewById(R.id.spFilterCassiere);
        edOraInizio = findViewById(R.id.edFilterOraInizio);
        edOraFine = findViewById(R.id.edFilterOraFine);
    }
}
