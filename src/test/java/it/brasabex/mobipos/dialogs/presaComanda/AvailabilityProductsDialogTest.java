/*
 * Checks that a confirmed long press on a product in AvailabilityProductsDialog marks it out of
 * stock in the database and shows it as not available in the list. The test seeds its one product
 * itself. It polls the main looper between steps, since the list and the database update only
 * after queued work runs.
 */
package it.brasabex.mobipos.dialogs.presaComanda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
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
 * Order-taking availability: the cashier snoozes a product through the dialog and it stays so.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityProductsDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void productSnoozedForOrdersIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        db.importSyncFile("prodotti.json", "[{\"id\":5,\"codice\":\"P5\",\"descrizione\":\"Pasta al pomodoro\",\"abilitato\":1}]");

        AvailabilityProductsDialog dialog = new AvailabilityProductsDialog(activity, new Cassiere(new JSONObject()), db);
        dialog.show();
        ListView list = dialog.findViewById(R.id.listView);
        while (list.getAdapter() == null) {
            // idleFor moves the looper clock ahead 100 ms so delayed tasks also run; the adapter
            // is set only once the product list has loaded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Calls the long-click listener straight on row 0 with no row view, which opens the
        // confirmation dialog pressed next.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        // Polls row 0 of the order-taking out-of-stock query for P5 until its outofstock field is
        // non-zero.
        while (db.getOutOfStockProductsPresaComanda("P5").getJSONObject(0).getInt("outofstock") == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // getView builds row 0 afresh, so the status it shows comes from the adapter's data after
        // the last idle.
        assertEquals(activity.getString(R.string.notDisponibile),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stato)).getText().toString());
    }
}
