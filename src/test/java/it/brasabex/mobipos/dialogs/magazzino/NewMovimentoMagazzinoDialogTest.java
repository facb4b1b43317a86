package it.brasabex.mobipos.dialogs.magazzino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cloudstub.CloudServer;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.interfaces.ILoadMovimentiMag;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.magazzino.MovimentiMagazzinoLoaderWorker;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new stock movement made in its dialog (reason from the cloud, a product found by code with its
 * quantity) is sent to the cloud stand-in and listed back.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMovimentoMagazzinoDialogTest {
    private CloudServer cloud;
    private DBHandler db;
    private Activity activity;

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
        MobiPOSApplication.resetAo(activity);
    }

    @Test(timeout = 60000)
    public void movementMadeInTheDialogIsSentAndListed() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 1,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        File zip = new File(FileManagerController.getInstance(activity).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(activity), activity, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetPv(activity);
        MobiPOSApplication.resetPc(activity);

        NewMovimentoMagazzinoDialog dialog = new NewMovimentoMagazzinoDialog(activity, new Cassiere(new JSONObject().put("nominativo", "Mario")),
                MobiPOSApplication.getAo(activity), MobiPOSApplication.getPv(activity), MobiPOSApplication.getPc(activity));
        dialog.show();
        SpinnerView causali = dialog.findViewById(R.id.spinnerCausale);
        idleUntil(() -> causali.getCount() > 0);
        EditText search = dialog.findViewById(R.id.searchProdotto);
        search.setText("CAF");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Dialog prodotto = ShadowDialog.getLatestDialog();
        ((EditText) prodotto.findViewById(R.id.txtQtyProdotto)).setText("4");
        prodotto.findViewById(R.id.apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) dialog.findViewById(R.id.listProdotti)).getAdapter().getItemCount());

        dialog.findViewById(R.id.apply).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);

        AtomicReference<ArrayList<MovimentoMagazzino>> loaded = new AtomicReference<>();
        AsyncTask<Void, ?, ?> loader = new MovimentiMagazzinoLoaderWorker(activity, new FilterItemMovimentiScarto("2026-01-01", "2099-12-31"), new ILoadMovimentiMag() {
            @Override
            public void completeLoad(ArrayList<MovimentoMagazzino> movimenti, int index) {
                loaded.set(movimenti);
            }

            @Override
            public void errorLoad(String msg) {
                throw new AssertionError(msg);
            }
        }).execute();
        idleUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, loaded.get().size());
        assertEquals("Carico da fornitore", loaded.get().get(0).getCausaleMagazzino().getDescrizione());
    }
}
