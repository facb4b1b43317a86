/*
 * Backs up a room's saved floor layout with BackupSalaConfigurationWorker against a local
 * CloudServer, then removes the backup, and checks the backup date the worker writes on the room.
 * Each test first stores an activation that points at the server's endpoint, along with two rooms.
 * It then writes a layout file through FileManagerController where the worker reads it, runs the
 * worker on the main looper until it finishes, and reads the date back from the database.
 * DBHandler is a singleton shared across tests, so tearDown empties its tables.
 */
package it.brasabex.mobipos.workers.risto.gestsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import cloudstub.CloudServer;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.mobipos.models.configurazione.sala.CFTavolo;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Room configuration: a room's saved floor layout backed up to the cloud stand-in, and the backup
 * removed, with the backup date kept on the room.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupSalaConfigurationWorkerTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;
    private FileManagerController files;

    @Before
    public void setUp() throws Exception {
        // The activation below takes its endpoint from this server, so the worker's cloud calls
        // reach it.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        files = FileManagerController.getInstance(activity);
        // Rooms 1 and 2 exist locally so dataBackUp can find them; only room 1 is given a layout
        // file.
        db.newSala(new Sala(1, "Sala", 0, 1, 0, 0, false, 1));
        db.newSala(new Sala(2, "Terrazza", 0, 1, 0, 0, false, 1));
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        // Rows are deleted rather than tables dropped, so the schema stays for the next test;
        // SQLite's own tables and android_metadata are left alone.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        MobiPOSApplication.resetAo(activity);
    }

    /** The layout as the room configuration screen saves it. */
    private CFSala saved(int idSala) throws Exception {
        ArrayList<CFTavolo> tavoli = new ArrayList<>();
        tavoli.add(new CFTavolo(10, 80, 80, 20, 40));
        // The layout is saved in the JSON shape the file manager writes, with the modification
        // date and the room under "sala"; the first test later reads table id 10 back from that
        // file.
        CFSala cfSala = new CFSala(idSala, 1, 1, 1, 1, 1, 1, "", tavoli);
        assertTrue(files.saveJsonSale(new JSONObject().put("dataUltimaModifica", DateController.internToday()).put("sala", cfSala.parseSala()), idSala));
        return cfSala;
    }

    private void run(ArrayList<CFSala> sale, boolean delete) throws InterruptedException {
        // AsyncTask runs onPostExecute on the main looper, which Robolectric runs only when idled,
        // so the loop idles it until the status is FINISHED; the test's timeout bounds the wait.
        BackupSalaConfigurationWorker worker = new BackupSalaConfigurationWorker(activity, sale, delete, false, null);
        worker.execute();
        while (worker.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String dataBackUp(int idSala) {
        // get throws if the room is missing, so a wrong id fails the test instead of yielding
        // null.
        return db.getAllSale(1).stream().filter(s -> s.getId() == idSala).findFirst().get().getDataBackUp();
    }

    @Test(timeout = 60000)
    public void layoutBackedUpThenRemoved() throws Exception {
        ArrayList<CFSala> sale = new ArrayList<>();
        sale.add(saved(1));
        run(sale, false);
        // startsWith is used because the stored value may carry more than the day's date.
        assertTrue(dataBackUp(1).startsWith(DateController.internTodayDate()));

        File layout = new File(files.getSaleDir() + "jsSala1.json");
        // Backing up leaves the local file in place: table 10 is still read from it.
        assertEquals(10, new CFSala(new JSONObject(Utils.readJSONFileContent(layout)).getJSONObject("sala")).getCfTavoli().get(0).getIdTavolo());
        // The same list with delete set to true removes the backup; the date goes back to empty
        // and the local file is gone.
        run(sale, true);
        assertEquals("", dataBackUp(1));
        assertFalse(layout.exists());
    }

    @Test(timeout = 60000)
    public void roomWithoutSavedLayoutIsNotBackedUp() throws Exception {
        ArrayList<CFSala> sale = new ArrayList<>();
        sale.add(new CFSala(2, 1, 1, 1, 1, 1, 1, "", new ArrayList<>()));
        // The file is deleted first so room 2 surely has no layout; with none, the worker leaves
        // its date empty.
        new File(files.getSaleDir() + "jsSala2.json").delete();
        run(sale, false);
        assertEquals("", dataBackUp(2));
    }
}
