package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.utils.Parameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import cloudstub.CloudServer;

/**
 * The first sync by file: the archive that the cloud stand-in exports for the till is loaded
 * into the database (shop, till, cashiers); an archive that cannot be read is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {

    private CloudServer cloud;
    private Context context;
    private ActivationObject ao;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        context = RuntimeEnvironment.getApplication();
        ao = new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1,\"WSEndpoint\":\"" + cloud.getEndpoint() + "\"}", ActivationObject.class);
    }

    @After
    public void tearDown() {
        cloud.stop();
        // DBHandler is one instance for the whole run: leave its database empty for the next test
        DBHandler dbHandler = DBHandler.getInstance(context);
        File db = new File(dbHandler.getWritableDatabase().getPath());
        dbHandler.close();
        SQLiteDatabase.deleteDatabase(db);
    }

    @Test
    public void firstSyncLoadsShopTillAndCashiers() throws Exception {
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(ao.getWSEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        assertEquals(0, SyncController.syncByFile(ao, context, FileManagerController.SyncData.FIRST_TIME, null, ""));
        DBHandler dbHandler = DBHandler.getInstance(context);
        assertEquals("Bar Centrale", dbHandler.getPuntoVendita().getDescrizione());
        assertEquals("Cassa 1", dbHandler.getPuntoCassa(1).getDescrizione());
        assertNotNull(dbHandler.getFirstCassiere());
    }

    @Test
    public void unreadableArchiveIsRefused() throws Exception {
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), "non un archivio".getBytes());
        assertEquals(Parameters.CDC_ZIP_EXECPTION, SyncController.syncByFile(ao, context, FileManagerController.SyncData.FIRST_TIME, null, ""));
    }
}
