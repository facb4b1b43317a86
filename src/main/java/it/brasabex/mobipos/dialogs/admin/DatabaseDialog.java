/*
 * Builds one checkbox per open bill when the view is bound, and keeps each box in checks with the
 * ids it needs in its tag. The free button walks that same list, so only the boxes made in
 * bindView can be freed. For each ticked box it erases the bill's rows, then writes a log line
 * under the cashier. The table unlock call runs once after the loop.
 */
package it.brasabex.mobipos.dialogs.admin;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Frees tables left with open bills: each open bill of every room is listed, and the ones ticked
 * lose their rows and become free; every bill is unlocked. The callers restart from the splash
 * screen when it closes.
 */
public class DatabaseDialog extends BasicDialog {

    private final Cassiere cassiere;
    /**
     * Filled in bindView in display order and read only by the free button's handler.
     */
    private final ArrayList<CheckBox> checks = new ArrayList<>();

    public DatabaseDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_database);
    }

    @Override
    protected void bindView() {
        DBHandler dbHandler = DBHandler.getInstance(getMContext());
        LinearLayout llTavoli = findViewById(R.id.llDatabaseTavoli);
        // Rooms are those of the current shop's id. Only bills whose state is above zero get a
        // box, so a table with no such bill does not appear.
        for (Sala sala : dbHandler.getAllSale(MobiPOSApplication.getPv(getMContext()).getId()))
            for (Tavolo tavolo : dbHandler.getTavoliByIdSala(sala.getId()))
                for (ContoTavolo conto : tavolo.getConti())
                    if (conto.getStato() > 0) {
                        CheckBox check = new CheckBox(getMContext());
                        check.setText(getString(R.string.databaseTavoloConto, sala.getDescrizione(), tavolo.getDescrizione(), conto.getConto()));
                        // Holds table id, room id and bill number in this order, which is the
                        // order the free handler reads them back by index.
                        check.setTag(new int[]{tavolo.getId(), tavolo.getIdSala(), conto.getConto()});
                        checks.add(check);
                        llTavoli.addView(check);
                    }
        findViewById(R.id.btDatabaseCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btDatabaseLibera).setOnClickListener(v -> {
            for (CheckBox check : checks)
                if (check.isChecked()) {
                    int[] conto = (int[]) check.getTag();
                    // Indexes 0, 1 and 2 match the tag array built above.
                    dbHandler.ereaseMovimentiRistoFromTavoloAndSala(conto[0], conto[1], conto[2], true);
                    // The log text is the checkbox label, so it names the room, the table and the
                    // bill.
                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "Liberato " + check.getText());
                }
            // Runs even when no box is ticked, so pressing the button with nothing checked still
            // unlocks the tables.
            dbHandler.clearLockedTavoli();
            dismiss();
        });
    }
}
