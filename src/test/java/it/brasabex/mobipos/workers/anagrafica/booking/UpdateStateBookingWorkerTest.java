/*
 * Tests the booking workers against a local CloudServer seeded from stubs/cloud/seed.json and
 * against the till's DBHandler. setUp starts the server, writes an activation whose endpoint is
 * the server's address and resets the application's activation; tearDown stops the server, empties
 * the tables and resets again, so no test sees another's rows. booked() creates a booking at the
 * cloud and stores it on the till with the cloud's id, and cloudStato() and cloudBooking() read
 * the cloud's list back. run() executes a worker and idles the main looper until the worker's
 * callback fills an AtomicReference, after which each test checks both sides.
 */
package it.brasabex.mobipos.workers.anagrafica.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.booking.BookingListAlertCustomerDialog;
import it.brasabex.mobipos.evalue.SorgeteBooking;
import it.brasabex.mobipos.evalue.StatoBooking;
import it.brasabex.mobipos.evalue.StatoExtBooking;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.gson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Bookings: their state changed from the till, sent to the cloud stand-in and kept or dropped in
 * the till's database as the state rules say; a customer's bookings in one state, from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateStateBookingWorkerTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;
    /**
     * Built from an empty JSONObject; every worker call here gets this same cashier, and no test
     * sets or reads any of its fields.
     */
    private final Cassiere cassiere = new Cassiere(new JSONObject());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; getEndpoint() then gives the address that
        // both the activation and the helper requests below use.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        // The activation's endpoint argument is cloud.getEndpoint(), so the workers and
        // MobiAPIController calls in the tests talk to this server.
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        // Done after the activation is written, and again in tearDown, so the activation the
        // application hands out matches the row of the current test.
        MobiPOSApplication.resetAo(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        // Every table is listed except SQLite's own and android_metadata; rows are deleted but
        // tables are kept, so the schema stays for the next test.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        MobiPOSApplication.resetAo(activity);
    }

    /** A booking made at the cloud as the given source, then stored on the till as the sync does. */
    private BookingOnline booked(SorgeteBooking sorgente, StatoExtBooking stato) throws Exception {
        // The bookings/new body puts the booking on table 3 for customer 0; the source goes as its
        // ordinal and the external state as getVal().
        JSONObject body = new JSONObject().put("authCode", "demo").put("idPuntoVendita", 1).put("fromDate", "2026-12-24").put("fromHour", "20:00")
                .put("toDate", "2026-12-24").put("toHour", "22:00").put("idCliente", 0).put("coperti", 4).put("phone", "3331234567").put("tavoli", new JSONArray().put(3))
                .put("sorgente", sorgente.ordinal()).put("ext_stato", stato.getVal());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        // The cloud's answer gives the bookingId; putting it back into the same body makes the
        // till's BookingOnline share the cloud's id, so later lookups by id match on both sides.
        long id = HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/bookings/new", body, headers)
                .getJsonObject().getLong("bookingId");
        BookingOnline booking = new BookingOnline(body.put("id", id));
        db.newOrEditBooking(booking);
        return booking;
    }

    @Test(timeout = 60000)
    public void customerAlertListsOnlyTheBookingsInItsState() throws Exception {
        // Two confirmed bookings for the same customer, only the first of which is closed, so a
        // correct filter shows one of two.
        BookingOnline closed = booked(SorgeteBooking.MOBIPOS, StatoExtBooking.CONFERMATO);
        booked(SorgeteBooking.MOBIPOS, StatoExtBooking.CONFERMATO);
        // The new state goes as the ordinal of StatoBooking.CHIUSE, not as an external-state
        // value.
        MobiAPIController.UpdateStatoBooking(activity, cassiere, MobiPOSApplication.getAo(activity), StatoBooking.CHIUSE.ordinal(), closed);

        // The customer has id 0, the idCliente that booked() sends, and the dialog is filtered on
        // CHIUSE.
        BookingListAlertCustomerDialog dialog = new BookingListAlertCustomerDialog(activity, new Cliente(new JSONObject().put("id", 0).put("descrizione", "Rossi")), StatoBooking.CHIUSE);
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.listView);
        // Waits until the list has an adapter with at least one row; idleFor moves the main
        // looper's clock 100 ms each round, and the test's 60 s timeout ends a wait that never
        // fills.
        while (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One more pause and idle lets any later update reach the adapter before counting, so the
        // count of 1 shows the second confirmed booking was left out.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Returns the cloud's stato for the booking with that id, or -1 when the cloud's list for
     * point of sale 1 has no such booking.
     */
    private int cloudStato(long id) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        JSONArray list = HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/bookings/list",
                new JSONObject().put("authCode", "demo").put("idPuntoVendita", 1), headers).getJsonObject().getJSONArray("bookings");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getLong("id") == id)
                return list.getJSONObject(i).getInt("stato");
        return -1;
    }

    /**
     * The callback stores "code:message"; the loop only ends on a non-null value, so a caller
     * reusing the reference must set it back to null first, as the tests do before each later run.
     */
    private String run(AsyncTask<Void, ?, ?> worker, AtomicReference<String> esito) throws InterruptedException {
        worker.execute();
        while (esito.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return esito.get();
    }

    @Test(timeout = 60000)
    public void tillBookingClosedWithItsBillLeavesTheTill() throws Exception {
        BookingOnline booking = booked(SorgeteBooking.MOBIPOS, StatoExtBooking.CONFERMATO);
        // Table 3 is the one booked() asks for, so exactly one booking is there before the worker
        // runs.
        assertEquals(1, db.getBookings(3).size());

        AtomicReference<String> esito = new AtomicReference<>();
        // "200:" means code 200 with an empty message.
        assertEquals("200:", run(new UpdateStateBookingWorker(activity, cassiere, booking, (code, message) -> esito.set(code + ":" + message)), esito));
        // A till booking that is closed is removed from the till's database.
        assertNull(db.getBooking(booking.getId()));
        // The cloud, unlike the till, keeps the booking and now records stato 1 for it.
        assertEquals(1, cloudStato(booking.getId()));
    }

    @Test(timeout = 60000)
    public void platformBookingKeepsItsFinalStateAndRefusesAnInvalidMove() throws Exception {
        BookingOnline booking = booked(SorgeteBooking.PLATEFORM, StatoExtBooking.CONFERMATO);

        AtomicReference<String> esito = new AtomicReference<>();
        // This overload takes the target external state, here CHIUSO, explicitly.
        String refused = run(new UpdateStateBookingWorker(activity, cassiere, booking, StatoExtBooking.CHIUSO.getVal(), (code, message) -> esito.set(code + ":" + message)), esito);
        // The refusal comes back as code -11 with a message naming the current and the asked-for
        // state; the full string is the assertion message, so a failure shows it.
        assertTrue(refused, refused.startsWith("-11:") && refused.contains("Confermata") && refused.contains("Chiusa"));
        // The cloud's stato is still 0, so the refused move changed nothing there.
        assertEquals(0, cloudStato(booking.getId()));

        esito.set(null);
        // NO_ARRIVATO is accepted for the same booking, which, unlike the closed till booking,
        // stays on the till with its new external state and is mirrored by the cloud.
        assertEquals("200:", run(new UpdateStateBookingWorker(activity, cassiere, booking, StatoExtBooking.NO_ARRIVATO.getVal(), (code, message) -> esito.set(code + ":" + message)), esito));
        assertEquals(StatoExtBooking.NO_ARRIVATO, db.getBooking(booking.getId()).getStatoExt());
        assertEquals(StatoExtBooking.NO_ARRIVATO.getVal(), cloudStato(booking.getId()));
    }

    /**
     * Same lookup as cloudStato() but returns the whole booking object, or null when the cloud no
     * longer lists it.
     */
    private JSONObject cloudBooking(long id) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        JSONArray list = HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/bookings/list",
                new JSONObject().put("authCode", "demo").put("idPuntoVendita", 1), headers).getJsonObject().getJSONArray("bookings");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getLong("id") == id)
                return list.getJSONObject(i);
        return null;
    }

    @Test(timeout = 60000)
    public void bookingMadeOnTheTillIsMovedToAnotherTableAndDeleted() throws Exception {
        // The seed's casse table is imported into the till's database and the cached till reset,
        // so the workers read the till's settings from it.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        db.importSyncFile("casse.json", JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").get("casse").toString());
        MobiPOSApplication.resetPc(activity);
        ArrayList<Long> tavoli = new ArrayList<>();
        tavoli.add(3L);
        // Id 0 marks a new booking; it asks for table 3, source MOBIPOS and 2 covers, which the
        // cloud check below reads back.
        BookingOnline nuova = new BookingOnline(0, 0, 2, "20:00", "22:00", "2026-12-24", "2026-12-24", "", "3331234567", "", SorgeteBooking.MOBIPOS, tavoli, 0);

        AtomicReference<String> esito = new AtomicReference<>();
        assertEquals("200:", run(new NewOrEditBookingWorker(activity, cassiere, nuova, (code, message) -> esito.set(code + ":" + message)), esito));
        // The booking read back from table 3 carries the id the cloud gave it, which every later
        // lookup uses.
        BookingOnline stored = db.getBookings(3).get(0);
        // The cloud saw 2 covers, the value in the constructor.
        assertEquals(2, cloudBooking(stored.getId()).getInt("coperti"));

        esito.set(null);
        Tavolo tavolo5 = new Tavolo(5, "Tavolo 5", 0, 0, 1, 1, 0, 0, 0, 0, 0);
        // Table 5 is built in memory; the worker only needs its id to move the booking there.
        assertEquals("200:", run(new MoveBookingWorker(activity, cassiere, stored, tavolo5, (code, message) -> esito.set(code + ":" + message)), esito));
        // The move is checked on both sides: the cloud's first table is now 5, and the till lists
        // the booking under 5 and no longer under 3.
        assertEquals(5, cloudBooking(stored.getId()).getJSONArray("tavoli").getInt(0));
        assertEquals(1, db.getBookings(5).size());
        assertTrue(db.getBookings(3).isEmpty());

        esito.set(null);
        // Deleting removes the booking from both the cloud's list and the till's database.
        assertEquals("200:", run(new DeleteBookingrWorker(activity, cassiere, stored, (code, message) -> esito.set(code + ":" + message)), esito));
        assertNull(cloudBooking(stored.getId()));
        assertNull(db.getBooking(stored.getId()));
    }
}
