/*
 * Loads the first-time sync archive into a fresh database. Before each test the DBHandler
 * singleton is closed and cleared, a CloudServer starts from the seed, and an ActivationObject is
 * built with the customer, shop and till ids and the server's endpoint. One test downloads the
 * archive to the path FileManagerController gives for FIRST_TIME and expects syncByFile to return
 * 0, with the shop, till and a cashier readable afterwards. The other test writes plain text at
 * that path and expects CDC_ZIP_EXECPTION.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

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
        resetDBHandler();
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        context = RuntimeEnvironment.getApplication();
        // Gson sets only the four fields named in the JSON, which avoids the long positional
        // constructor.
        ao = new Gson().fromJson("{\"_cl_id\":1,\"id_punto_vendita\":1,\"id_punto_cassa\":1,\"WSEndpoint\":\"" + cloud.getEndpoint() + "\"}", ActivationObject.class);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        // The reset is repeated after the test so that later test classes open their own database
        // rather than this one.
        resetDBHandler();
    }

    @Test
    public void firstSyncLoadsShopTillAndCashiers() throws Exception {
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        // mkdirs creates the parent folders, so the copy does not fail when they are missing.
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
        // Text bytes at the archive path make the file unreadable as a zip.
        Files.write(zip.toPath(), "non un archivio".getBytes());
        assertEquals(Parameters.CDC_ZIP_EXECPTION, SyncController.syncByFile(ao, context, FileManagerController.SyncData.FIRST_TIME, null, ""));
    }

    /**
     * DBHandler keeps one instance for the process: each test opens the database of its own
     * application.
     */
    public static void resetDBHandler() throws Exception {
        // Reflection on the private static field instance; getDeclaredField throws
        // NoSuchFieldException if the field is renamed. The old handler is closed before the field
        // is nulled, so its connection is released, and the next getInstance builds a handler for
        // the current application.
        java.lang.reflect.Field instance = DBHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DBHandler dbHandler = (DBHandler) instance.get(null);
        if (dbHandler != null)
            dbHandler.close();
        instance.set(null, null);
    }
}
