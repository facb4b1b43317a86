/*
 * Runs MobiAPIController's cloud calls against a CloudServer that is started from the seed file
 * before each test and stopped after it. Every request goes through HttpRequestMaker as a JSON
 * POST. Each request carries an X-Token header from getToken, and authCode is added to its body.
 * The tests cover three flows: a customer is created and then found by VAT number, a sale is
 * transferred and then appears in the sales list, and the full sync archive is downloaded, checked
 * against the server's checksum and loaded by SyncController. The DBHandler database outlives each
 * test, so teardown empties its tables.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's cloud calls (MobiAPIController's paths through HttpRequestMaker) against the cloud
 * stand-in of stubs/cloud, seeded for customer 1, shop 1, till 1, auth code "demo".
 */
@RunWith(RobolectricTestRunner.class)
public class MobiAPIControllerCloudTest {

    /**
     * Started in startCloud and stopped in stopCloud, so each test sees the seed data again and
     * none of an earlier test's writes.
     */
    private CloudServer cloud;
    private String ws;

    @Before
    public void startCloud() throws Exception {
        // Port 0 lets the server take any free port, so ws has to be read back from getEndpoint
        // rather than built by hand.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        ws = cloud.getEndpoint();
    }

    @After
    public void stopCloud() {
        cloud.stop();
        // the database handler lives for the whole run: leave its tables empty for the next test
        SQLiteDatabase db = DBHandler.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Lists the tables in sqlite_master, skipping SQLite's own sqlite_ tables and Android's
        // android_metadata, so only app tables are emptied; the rows go but the schema stays.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                db.delete(c.getString(0), null, null);
            }
        }
    }

    /**
     * JSONObject.put returns the same object, so the caller's body itself gains authCode. A token
     * is fetched from ws on every call.
     */
    private HttpResponse post(String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(ws));
        return HttpRequestMaker.getInstance().makeJPostRequest(ws + path, body.put("authCode", "demo"), headers);
    }

    @Test
    public void customerCreatedIsFoundByVat() throws Exception {
        HttpResponse created = post(MobiAPIController.WNEW_CUSTOMER_URL, new JSONObject().put("ragione_sociale", "Verdi Srl").put("piva", "01234567891"));
        assertEquals(200, created.getHttpCode());

        HttpResponse found = post(MobiAPIController.WCHECK_VAT_NEW_URL, new JSONObject().put("vat", "01234567891"));
        // The id the server returns on creation must equal the id that the VAT lookup finds, and a
        // VAT number never created answers 404.
        assertEquals(created.getJsonObject().getInt("customerId"), found.getJsonObject().getJSONObject("data").getInt("id"));
        assertEquals(404, post(MobiAPIController.WCHECK_VAT_NEW_URL, new JSONObject().put("vat", "99999999999")).getHttpCode());
    }

    @Test
    public void saleTransferredShowsInTheSalesList() throws Exception {
        JSONObject sale = new JSONObject().put("id", 7).put("numero", 12).put("data", "2026-01-10").put("idPuntoCassa", 1).put("totale", 5.5);
        assertEquals(200, post(MobiAPIController.WSYNC_TRANSFER_VENBANS_URL, new JSONObject().put("idPuntoVendita", 1).put("venban", new JSONArray().put(sale))).getHttpCode());

        // Exactly one sale is expected because the server starts fresh for each test, and this
        // test transfers a single sale.
        JSONArray sales = post(MobiAPIController.WPROGRESS_MOVEMENTSV2_URL, new JSONObject().put("idPuntoVendita", 1)).getJsonObject().getJSONArray("venbans");
        assertEquals(1, sales.length());
        assertEquals(12, sales.getJSONObject(0).getInt("numero"));
    }

    @Test
    public void syncFileIsDownloadedAndLoaded() throws Exception {
        assertNotNull(MobiAPIController.getToken(ws));
        ActivationObject ao = new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                ws, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0);
        // The checksum the server reports for this shop and till is compared below with the MD5 of
        // the archive as downloaded.
        String checksum = post(MobiAPIController.WSYNC_ALL_URL, new JSONObject().put("idPuntoVendita", "1").put("idPuntoCassa", "1")).getJsonObject().getString("checksum");

        FileManagerController files = FileManagerController.getInstance(RuntimeEnvironment.getApplication());
        // getSyncZip gives the local path where syncByFile looks for the first-time archive, so
        // the download is written exactly there.
        String zip = files.getSyncZip(FileManagerController.SyncData.FIRST_TIME);
        try (InputStream in = new URL(ws + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, new File(zip).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(checksum, Utils.md5Checksum(zip));
        // syncByFile reads the archive from the path above, and 0 is the result this test expects
        // for a loaded archive.
        assertEquals(0, SyncController.syncByFile(ao, RuntimeEnvironment.getApplication(), FileManagerController.SyncData.FIRST_TIME, null, ""));
    }
}
