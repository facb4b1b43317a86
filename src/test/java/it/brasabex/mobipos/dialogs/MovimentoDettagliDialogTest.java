/*
 * Opens MovimentoDettagliDialog on one sale with chosen rows and checks the refund choice.
 * Select-all keeps only a row that has a product and a positive total, and closing empties the
 * chosen list, even before the rows have loaded. open writes an activation and resets the cached
 * one before showing the dialog. tearDown deletes the activation and resets the cached activation
 * and till.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A sale's detail for a refund: select all ticks only the rows with a product and a positive
 * total, and closing clears the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class MovimentoDettagliDialogTest {
    private Activity activity;

    /**
     * Builds a row of the given kind and product id; all three amount fields take the given total.
     */
    private static VenbanRow row(long idProdotto, String tipo, double totale) {
        return new VenbanRow(0, 1, tipo, idProdotto, 1, 0, 1, 0, 1, "", "", "2026-03-02", "2026-03-02", 0, 1, totale, totale, totale,
                "Caffè", "Caffè", 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0);
    }

    /** Shows the refund detail of a sale with these rows, behind an activation. */
    private MovimentoDettagliDialog open(VenbanRow... rows) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activation's endpoint is a closed local port.
        DBHandler.getInstance(activity).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2099-12-31",
                "demo", 0, 0, "http://127.0.0.1:1", 0, 0, 0, 1, 1, 0, 0, "2099-12-31", 0, 0, "demo", "2099-12-31", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        String data = "2026-03-02 09:15:00";
        Venban v = new Venban(1L, 1, 1, 7, 1, 10, 0, 0, 0, 0, 0, 1, data, data, data, 2, 10, 0, 1, 0, "SC", "", 10, 0, 0, 0, 0, 0, 0, 1, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
        // The sale and its rows are passed together as one expandable item.
        MovimentoDettagliDialog dialog = new MovimentoDettagliDialog(activity, new ItemListExpadable<>(v, new ArrayList<>(Arrays.asList(rows))), true);
        dialog.show();
        return dialog;
    }

    @After
    public void tearDown() {
        DBHandler.getInstance(activity).deleteActivation();
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    @Test
    public void selectAllPicksOnlyRefundableRows() throws Exception {
        // Of the three rows, product 5 with total 10 is refundable. The AC row has product -1 and
        // the product 6 row has a zero total, so both are left out.
        MovimentoDettagliDialog dialog = open(row(5, "VE", 10), row(-1, "AC", 3), row(6, "VE", 0));
        RecyclerView list = dialog.findViewById(R.id.listViewScontrino);
        // Waits at most 100 rounds of about 100 ms for the rows' adapter before pressing
        // select-all.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        dialog.findViewById(R.id.btnSelectAll).performClick();
        assertEquals(1, dialog.getResi().size());
        assertEquals(5, dialog.getResi().get(0).getIdProdotto());

        dialog.findViewById(R.id.closeScontrinoDialog).performClick();
        assertEquals(0, dialog.getResi().size());
    }

    @Test
    public void closingBeforeTheRowsLoadChoosesNothing() throws Exception {
        MovimentoDettagliDialog dialog = open(row(5, "VE", 10));
        // Closed right after show, without advancing the looper, so the rows have not been bound
        // yet.
        dialog.findViewById(R.id.closeScontrinoDialog).performClick();
        assertEquals(0, dialog.getResi().size());
    }
}
