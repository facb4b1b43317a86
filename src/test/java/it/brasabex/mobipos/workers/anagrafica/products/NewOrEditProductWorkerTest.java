/*
 * Creates and then edits a product through NewOrEditProductWorker against a local CloudServer,
 * then looks it up on the till by barcode. setUp starts the server and builds the activation
 * object that is handed directly to the worker; tearDown stops the server and empties every table.
 * save() sends one price for list 1 and one barcode with qty "1", then idles the main looper until
 * the worker reports its result code.
 */
package it.brasabex.mobipos.workers.anagrafica.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import cloudstub.CloudServer;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PulsanteProdotto;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A product created and then edited from the till: sent to the cloud stand-in, then kept in the
 * till's database with its list price and barcodes, which the edit replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrEditProductWorkerTest {

    private CloudServer cloud;
    private Activity activity;
    private DBHandler db;
    /**
     * Passed straight to each worker call; its endpoint argument is this server's address.
     */
    private ActivationObject ao;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        // Built in memory only, not written to the database, unlike the activation in the booking
        // tests.
        ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        // Deletes the rows of every table except SQLite's own and android_metadata, keeping the
        // schema for the next test.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
    }

    /**
     * Code CAF01 with the given text in all three description fields; id 0 asks for a new product,
     * and all other fields are the same on every call.
     */
    private static Prodotto prodotto(long id, String descrizione) {
        return new Prodotto(id, "CAF01", descrizione, descrizione, descrizione, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 0, "", 1, 0, 0, 0, 0, 0, "", 0,
                (PulsanteProdotto) null, 0, 0, 0, 0, 0, 0, 1, 0, "", 0, 0, 0, 0, "", 0, 0, 0);
    }

    /**
     * Each call replaces the product's prices and barcodes with exactly one of each, so an edit
     * drops the earlier barcode.
     */
    private int save(Prodotto prodotto, double prezzo, String barcode) throws Exception {
        AtomicReference<Integer> code = new AtomicReference<>();
        new NewOrEditProductWorker(activity, prodotto, ao, new JSONArray().put(new JSONObject().put("id_listino", 1).put("importo", prezzo)),
                new JSONArray().put(new JSONObject().put("barcode", barcode).put("qty", "1")), (c, m) -> code.set(c)).execute();
        // Polls every 20 ms and idles the main looper so the worker's callback can run; the test's
        // timeout ends a wait that never gets a code.
        while (code.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return code.get();
    }

    @Test(timeout = 60000)
    public void productCreatedAndEditedIsSoldByItsBarcode() throws Exception {
        // Id 0 creates the product; the check below uses nuovo.getId(), so it relies on the worker
        // setting the new id on this object.
        Prodotto nuovo = prodotto(0, "CAFFE");
        assertEquals(200, save(nuovo, 1.1, "8001234567890"));
        Prodotto letto = db.getProductByBarcodeOrCodart("8001234567890", 0, 1, false);
        assertEquals(nuovo.getId(), letto.getId());
        // The price comes from the list-1 amount sent with the save, 1.1 here.
        assertEquals(1.1, letto.getPrice(), 0.001);

        // Same id with a new description, price 1.3 and a new barcode, so the product is edited
        // rather than duplicated.
        assertEquals(200, save(prodotto(nuovo.getId(), "CAFFE DECA"), 1.3, "8001234567891"));
        // The first barcode no longer finds anything, so the edit replaced the barcodes rather
        // than adding to them.
        assertNull(db.getProductByBarcodeOrCodart("8001234567890", 0, 1, false));
        letto = db.getProductByBarcodeOrCodart("8001234567891", 0, 1, false);
        assertEquals("CAFFE DECA", letto.getDescrizione());
        assertEquals(1.3, letto.getPrice(), 0.001);
    }
}
