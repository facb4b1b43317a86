/*
 * Makes three take-away orders in one week on a bare AppCompatActivity and marks one as receipted.
 * Each search then runs on a fresh SearchAsportoDialog over the same week filter. The filter the
 * dialog hands back from getItemFilter is checked by running it through DBHandler.getAsporto.
 * tearDown resets the DBHandler singleton so the next test starts from an empty database.
 */
package it.brasabex.mobipos.dialogs.asporto;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Searching the take-aways: by customer, state and kind, the calendar shows only those matching;
 * closing the search keeps the filter it had.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAsportoDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void takeAwaysFoundByCustomerStateAndKind() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        PuntoCassa pc = new PuntoCassa(1, 1, "Cassa 1");
        Asporto rossi = new Asporto("Rossi", 1, "2026-12-18 20:00:00", "", "Via Roma 1", "Luca", 1, 0, 0, 0);
        db.newUpdateAsporto(rossi, pc);
        db.newUpdateAsporto(new Asporto("Rossini", 2, "2026-12-19 20:30:00", "", "", "", 0, 0, 0, 0), pc);
        db.newUpdateAsporto(new Asporto("Bianchi", 3, "2026-12-19 21:00:00", "", "Via Po 2", "Luca", 1, 0, 0, 0), pc);
        // The first order becomes receipted with a total of 12.5. This is the state that the first
        // entry of the state spinner leaves out below.
        db.updateStatoAsporto(rossi, 12.5, Asporto.Stato.SCONTRINATO);
        // The week filter alone takes in all three orders, receipted one included, as the last
        // search shows.
        FilterAsporto settimana = new FilterAsporto("2026-12-17", "2026-12-23", "", "", 0, 3, 0);

        SearchAsportoDialog dialog = new SearchAsportoDialog(activity, settimana);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edtCliente)).setText("Ross");
        ((Spinner) dialog.findViewById(R.id.spnStato)).setSelection(0);
        dialog.findViewById(R.id.btCerca).performClick();
        // "Ross" matches the first two customers. With state index 0, only the second one, which
        // is not receipted, remains.
        ArrayList<Asporto> trovati = db.getAsporto(dialog.getItemFilter());
        assertEquals(1, trovati.size());
        assertEquals("Rossini", trovati.get(0).getDescrizione());

        dialog = new SearchAsportoDialog(activity, settimana);
        dialog.show();
        ((Spinner) dialog.findViewById(R.id.spnTipo)).setSelection(2);
        dialog.findViewById(R.id.btCerca).performClick();
        // Kind index 2 on its own, with no customer text, keeps two of the three orders.
        assertEquals(2, db.getAsporto(dialog.getItemFilter()).size());

        dialog = new SearchAsportoDialog(activity, settimana);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edtCliente)).setText("Verdi");
        // Text typed before closing is dropped: the filter handed back still returns all three
        // orders.
        dialog.findViewById(R.id.btClose).performClick();
        assertEquals(3, db.getAsporto(dialog.getItemFilter()).size());
    }
}
