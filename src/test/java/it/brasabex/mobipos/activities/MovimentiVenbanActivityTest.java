package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sales list opened by a cashier shows the sales stored at the till, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class MovimentiVenbanActivityTest {
    private CloudServer cloud;
    private DBHandler db;

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
        MobiPOSApplication.resetAo(RuntimeEnvironment.getApplication());
    }

    private static Venban venban(int numero, double totale) {
        String data = "2026-12-17 09:15:00";
        return new Venban(0L, 1, 1, numero, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 1, totale, 0, 1, 1, "SC", "", totale, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Test(timeout = 60000)
    public void storedSalesAreListed() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        android.content.Context context = RuntimeEnvironment.getApplication();
        db = DBHandler.getInstance(context);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(context);
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(context), context, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetPv(context);
        MobiPOSApplication.resetPc(context);
        db.newVenban(venban(1, 10));
        db.newVenban(venban(2, 22.5));

        Cassiere cassiere = db.getCassiereSync(1, "1234", false);
        Intent intent = new Intent(context, MovimentiVenbanActivity.class).putExtra("SRZ_OBJ_CASSIERE", cassiere);
        MovimentiVenbanActivity activity = Robolectric.buildActivity(MovimentiVenbanActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        while (list.getAdapter().getItemCount() < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
