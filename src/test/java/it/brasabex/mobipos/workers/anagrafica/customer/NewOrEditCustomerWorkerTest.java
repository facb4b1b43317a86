package it.brasabex.mobipos.workers.anagrafica.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cloudstub.CloudServer;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.users.Cassiere;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A customer saved from the till goes to the cloud stand-in and into the till's database, and is
 * then found by its VAT number; an edit changes the same customer in both.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrEditCustomerWorkerTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        ActivationObject ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
        db.newActivation(ao, false);
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(ao, activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    private <T> T await(AtomicReference<T> result) throws InterruptedException {
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private int save(Cliente cliente) throws InterruptedException {
        AtomicReference<Integer> code = new AtomicReference<>();
        new NewOrEditCustomerWorker(activity, new Cassiere(new JSONObject()), cliente, true, (c, m) -> code.set(c)).execute();
        return await(code);
    }

    @Test(timeout = 60000)
    public void customerSavedIsFoundByVatAndEdited() throws Exception {
        Cliente cliente = new Cliente(new JSONObject().put("ragione_sociale", "Verdi Srl").put("piva", "01234567891").put("city", "Roma"));
        assertEquals(200, save(cliente));
        assertEquals("01234567891", db.getClienteById(cliente.getId()).getPiva());

        AtomicReference<JSONObject> found = new AtomicReference<>();
        new CheckCustomerByVatWorker(activity, "01234567891", found::set).execute();
        assertEquals(cliente.getId(), await(found).getInt("id"));

        Cliente edited = new Cliente(new JSONObject().put("id", cliente.getId()).put("ragione_sociale", "Verdi Srl").put("piva", "01234567891").put("city", "Milano"));
        assertEquals(200, save(edited));
        assertEquals("Milano", db.getClienteById(cliente.getId()).getCity());
        found.set(null);
        new CheckCustomerByVatWorker(activity, "01234567891", found::set).execute();
        assertEquals("Milano", await(found).getString("city"));
    }
}
