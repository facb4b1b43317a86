/*
 * Drives RemoteRoomsWorker and RemoteTablesWorker against a local CloudServer with the action
 * codes "N", "E" and "D", then checks what the database holds. Each worker reports through the
 * ICommunication built by into. That callback writes 200 or the error code into a shared
 * AtomicInteger, and run waits on that value. Rooms and tables are stored locally under the ids
 * the cloud returns. A delete that the cloud answers with 404 leaves the local room in place.
 */
package it.brasabex.mobipos.workers.risto.gestsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import cloudstub.CloudServer;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Room configuration: rooms and tables added, edited and deleted through the cloud stand-in and
 * kept in the till's database only when the cloud agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRoomsWorkerTest {

    private CloudServer cloud;
    private ActivationObject ao;
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        // The activation is built in memory and passed to each worker, with its endpoint taken
        // from the server just started.
        ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        // Rows only are deleted, keeping the schema for the next test.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
    }

    /** Runs a worker and waits for its answer: 200 on success, else the error code it hands on. */
    private int run(AsyncTask<Void, Integer, Integer> worker, AtomicInteger esito) throws InterruptedException {
        worker.execute();
        // The loop waits on the callback's value rather than the task's status, since that value
        // is the result the test needs; Integer.MIN_VALUE means no answer yet, so an error code
        // equal to it would spin until the timeout.
        while (esito.get() == Integer.MIN_VALUE) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return esito.get();
    }

    private ICommunication into(AtomicInteger esito) {
        // Resetting here lets one AtomicInteger serve several runs: in run(new ...(into(esito)),
        // esito) the argument is evaluated, and the value reset, before run starts waiting.
        esito.set(Integer.MIN_VALUE);
        return new ICommunication() {
            @Override
            public void SuccessCommunication() {
                esito.set(200);
            }

            @Override
            public void ErrorCommunication(int error) {
                esito.set(error);
            }
        };
    }

    @Test(timeout = 60000)
    public void roomAndTableAddedOnTheCloudAreStoredUnderItsIds() throws Exception {
        AtomicInteger esito = new AtomicInteger();
        Sala sala = new Sala("Veranda", 2.0, 1, 0, 0);
        assertEquals(200, run(new RemoteRoomsWorker(activity, "N", sala, ao, into(esito)), esito));
        // The worker writes the cloud's id into the same Sala object, which the table and the edit
        // below then use.
        assertTrue(sala.getId() > 0);
        assertEquals("Veranda", db.getAllSale(1).stream().filter(s -> s.getId() == sala.getId()).findFirst().get().getDescrizione());

        Tavolo tavolo = new Tavolo("V1", 0, 0, sala.getId(), 1, 0, 0, 0, 0, 0);
        assertEquals(200, run(new RemoteTablesWorker(activity, "N", tavolo, ao, into(esito)), esito));
        // The table is found by the id set on it, and it is the only table under the room.
        assertEquals("V1", db.getTavoloById(tavolo.getId()).getDescrizione());
        assertEquals(1, db.getTavoliByIdSala(sala.getId()).size());

        // Same id with a new name: after "E" the local row reads "Giardino" in place of "Veranda".
        Sala edited = new Sala(sala.getId(), "Giardino", 3.0, 1, 0, 0, false, 1);
        assertEquals(200, run(new RemoteRoomsWorker(activity, "E", edited, ao, into(esito)), esito));
        assertEquals("Giardino", db.getAllSale(1).stream().filter(s -> s.getId() == sala.getId()).findFirst().get().getDescrizione());
    }

    @Test(timeout = 60000)
    public void roomTheCloudDoesNotKnowIsNotDeletedLocally() throws Exception {
        AtomicInteger esito = new AtomicInteger();
        // Id 9999 exists only in the local database, so the cloud answers the delete with 404.
        Sala sala = new Sala(9999, "Solo qui", 0, 1, 0, 0, false, 1);
        db.newSala(sala);
        assertEquals(404, run(new RemoteRoomsWorker(activity, "D", sala, ao, into(esito)), esito));
        assertTrue(db.getAllSale(1).stream().anyMatch(s -> s.getId() == 9999));
    }
}
