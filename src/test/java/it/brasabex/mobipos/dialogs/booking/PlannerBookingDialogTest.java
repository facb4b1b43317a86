/*
 * Both tests borrow GestioneSaleActivityTest's setUp and tearDown as their fixture, then launch
 * GestioneSaleActivity for the first cashier and open the planner from the options menu. Each test
 * finds the planner fragment in the activity's fragment manager and drives it only through clicks
 * and field edits, pausing with GestioneSaleActivityTest.idleFor after each step. The first test
 * seeds the customer in both the cloud and the local database, then checks the booking in the
 * calendar, the cloud list, the local database and the started activity. The second test compares
 * view instances to see whether the planner reloaded.
 */
package it.brasabex.mobipos.dialogs.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.GestioneSaleActivity;
import it.brasabex.mobipos.activities.GestioneSaleActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditPrenotazioneDialog;
import it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The bookings planner opened from the rooms map: a booking made with its add button, for a
 * customer, covers and hours, is saved on the cloud under the customer's name, shows in the planner with it, edited shows changed, and handled opens its
 * table into the sale screen. After the filter dialog is closed unchanged, a state picked in the
 * planner still reloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerBookingDialogTest {

    /**
     * The timeout is in milliseconds, so the test fails if it runs longer than two minutes.
     */
    @Test(timeout = 120000)
    public void aBookingMadeInThePlannerShowsInItAndOpensItsTable() throws Exception {
        GestioneSaleActivityTest rooms = new GestioneSaleActivityTest();
        // setUp runs by hand on a separate instance, so tearDown sits in finally and runs even
        // when an assertion fails.
        rooms.setUp();
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            DBHandler db = DBHandler.getInstance(context);
            // the customer as the cloud keeps it and the sync brings it to the till
            AvailabilityProductsDialogTest.cloud("customers/new", new JSONObject().put("id", 5).put("descrizione", "Bianchi Luca"));
            // The local row uses the same id 5 and name as the cloud record, so the two stores
            // agree before the booking is made.
            db.importSyncFile("clienti.json", "[{\"id\":5,\"descrizione\":\"Bianchi Luca\"}]");
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            // setup() takes the activity through create, start and resume before the menu is
            // clicked.
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1500);

            shadowOf(activity).clickMenuItem(R.id.action_elenco_prenotazioni);
            GestioneSaleActivityTest.idleFor(1500);
            // findFirst().get() throws if no planner fragment is attached, so a planner that
            // failed to open stops the test here.
            Fragment planner = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlannerBookingDialog).findFirst().get();
            planner.getView().findViewById(R.id.btAddBook).performClick();
            GestioneSaleActivityTest.idleFor(500);
            // The form is a child of the planner, so it is searched for in the planner's child
            // fragment manager, not the activity's.
            View form = planner.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof NewOrEditPrenotazioneDialog).findFirst().get().getView();
            ((EditText) form.findViewById(R.id.edtCliente)).setText("Bianchi Luca");
            ((EditText) form.findViewById(R.id.edtCoperti)).setText("4");
            ((EditText) form.findViewById(R.id.edtOraInizio)).setText("20:00");
            ((EditText) form.findViewById(R.id.edtOraFine)).setText("22:00");
            ((android.widget.Spinner) form.findViewById(R.id.spnTavolo)).setSelection(1);
            form.findViewById(R.id.btSave).performClick();
            GestioneSaleActivityTest.idleFor(2500);

            ArrayList<View> found = new ArrayList<>();
            // Calendar entries read as the name followed by the covers in brackets.
            // findViewsWithText matches text that contains the search string, ignoring case.
            planner.getView().findViewById(R.id.llCalendar).findViewsWithText(found, "Bianchi Luca (4)", View.FIND_VIEWS_WITH_TEXT);
            assertFalse(found.isEmpty());
            // The first booking in the list for point of sale 1 is taken as the one just saved.
            JSONObject kept = AvailabilityProductsDialogTest.cloud("bookings/list", new JSONObject().put("idPuntoVendita", 1)).getJSONArray("bookings").getJSONObject(0);
            assertEquals("Bianchi Luca", kept.getString("prenotazione"));
            // The id from the cloud is used to read the local copy, so both stores are checked for
            // the same booking.
            assertEquals("Bianchi Luca", db.getBooking(kept.getLong("id")).getPrenotazione());

            // The entry is clicked before the edit button, so that the edit opens this booking.
            found.get(0).performClick();
            planner.getView().findViewById(R.id.btEditBook).performClick();
            GestioneSaleActivityTest.idleFor(500);
            // The earlier form can still be listed, so only added forms are kept and reduce picks
            // the last one, the form just opened.
            form = planner.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof NewOrEditPrenotazioneDialog && f.isAdded()).reduce((a, b) -> b).get().getView();
            ((EditText) form.findViewById(R.id.edtCoperti)).setText("6");
            form.findViewById(R.id.btSave).performClick();
            GestioneSaleActivityTest.idleFor(2500);
            found.clear();
            planner.getView().findViewById(R.id.llCalendar).findViewsWithText(found, "Bianchi Luca (6)", View.FIND_VIEWS_WITH_TEXT);
            // Exactly one entry shows six covers, so the edit reached the calendar.
            assertEquals(1, found.size());

            planner.getView().findViewById(R.id.btGestisci).performClick();
            GestioneSaleActivityTest.idleFor(1500);
            // getNextStartedActivity returns the intent of the activity that the manage button
            // started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(it.brasabex.mobipos.activities.TavoloActivity.class.getName(), next.getComponent().getClassName());
            // The expected table is the first table of the first room for point of sale 1. The
            // match is by id, since the extra is a deserialized copy.
            assertEquals(db.getTavoliByIdSala(db.getAllSale(1).get(0).getId()).get(0).getId(),
                    ((it.brasabex.mobipos.models.tavoli.Tavolo) next.getSerializableExtra("SRZ_OBJ_TAVOLO")).getId());
        } finally {
            rooms.tearDown();
        }
    }

    @Test(timeout = 120000)
    public void aStatePickedAfterTheFilterDialogIsClosedUnchangedReloadsThePlanner() throws Exception {
        GestioneSaleActivityTest rooms = new GestioneSaleActivityTest();
        rooms.setUp();
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(context).getFirstCassiere());
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1500);
            shadowOf(activity).clickMenuItem(R.id.action_elenco_prenotazioni);
            GestioneSaleActivityTest.idleFor(1500);
            View planner = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PlannerBookingDialog).findFirst().get().getView();
            // This is the calendar's first child before any filter action, kept to detect a reload
            // later.
            View loaded = ((android.view.ViewGroup) planner.findViewById(R.id.llCalendar)).getChildAt(0);

            planner.findViewById(R.id.btDate).performClick();
            GestioneSaleActivityTest.idleFor(300);
            // The dialog is closed without changing anything.
            ShadowDialog.getLatestDialog().findViewById(R.id.btClose).performClick();
            GestioneSaleActivityTest.idleFor(300);
            ((SpinnerView) planner.findViewById(R.id.spnFiltro)).setSelection(1);
            GestioneSaleActivityTest.idleFor(1500);

            // A reload puts a new view in the calendar. Without one, the same instance stays and
            // assertNotSame fails.
            assertNotSame(loaded, ((android.view.ViewGroup) planner.findViewById(R.id.llCalendar)).getChildAt(0));
        } finally {
            rooms.tearDown();
        }
    }
}
