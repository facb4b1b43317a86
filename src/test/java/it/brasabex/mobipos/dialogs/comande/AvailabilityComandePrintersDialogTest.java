/*
 * A Robolectric test for the order printer availability dialog. It stores an activation and
 * imports one printer row with status 1, then opens the dialog for the cashier Anna and waits for
 * the list to load. It long-presses the printer, confirms, and polls the database until the status
 * changes. It then checks that the stored row carries the cashier's name and that the list row
 * reads as not available.
 */
package it.brasabex.mobipos.dialogs.comande;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Order printers' availability: the cashier takes a printer out of service and the change is kept
 * with the cashier's name.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityComandePrintersDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void printerTakenOutOfServiceIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        // Imports one printer with status 1, the value the loop below waits to see changed.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cucina\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"status\":1}]");

        AvailabilityComandePrintersDialog dialog = new AvailabilityComandePrintersDialog(activity, new Cassiere(new JSONObject().put("nominativo", "Anna")));
        dialog.show();
        ListView list = dialog.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        // The list adapter is set asynchronously; each pass advances the looper by 100 ms until it
        // appears.
        while (list.getAdapter() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Calls the long-click listener directly with a null view, since only the position is
        // needed to pick the printer.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long-press opens a confirmation dialog; the change is made only after its positive
        // button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        // The status is written asynchronously, so the test polls the stored row until it is no
        // longer 1.
        while (db.getStpComandeWithStatus(1).get(0).getStatus() == 1) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", db.getStpComandeWithStatus(1).get(0).getCassiereStatus());
        // getView builds a fresh row view from the adapter, so the label reflects the refreshed
        // data, not a view created earlier.
        assertEquals(activity.getString(R.string.notDisponibile),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stato)).getText().toString());
    }
}
