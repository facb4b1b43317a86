/*
 * Shows ConfSalaDialog with two rooms of one sales point, where only room 2 has a saved layout
 * file. It checks that this room is listed first, that confirming with no pick keeps the dialog
 * open, and that picking the first row selects it. The list loads asynchronously, so the test
 * advances the main looper until both rows are attached. tearDown empties every database table,
 * deletes the layout file and calls resetPv, so no rooms or layout reach later tests.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Room configuration: the rooms listed with their layout state (laid-out rooms first), one picked
 * to configure, and none picked refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfSalaDialogTest {

    private Activity activity;

    @After
    public void tearDown() {
        SQLiteDatabase sql = DBHandler.getInstance(activity).getWritableDatabase();
        // Lists every user table from sqlite_master, skipping SQLite's own tables and
        // android_metadata, and deletes their rows while keeping the schema.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                sql.delete(c.getString(0), null, null);
            }
        }
        // The layout file written for room 2 lives outside the database, so it is removed
        // separately.
        new File(FileManagerController.getInstance(activity).getSaleDir() + "jsSala2.json").delete();
        MobiPOSApplication.resetPv(activity);
    }

    @Test
    public void laidOutRoomListedFirstAndPicked() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        MobiPOSApplication.resetPv(activity);
        db.newSala(new Sala(1, "Sala", 0, 1, 0, 0, false, 1));
        db.newSala(new Sala(2, "Terrazza", 0, 1, 0, 0, false, 1));
        // Saving a layout JSON for room 2 is what makes Terrazza the laid-out room, expected first
        // in the list.
        FileManagerController.getInstance(activity).saveJsonSale(new JSONObject().put("dataUltimaModifica", "2026-12-01 10:00:00")
                .put("sala", new CFSala(2, 1, 1, 1, 1, 1, 1, "", new ArrayList<>()).parseSala()), 2);

        ConfSalaDialog dialog = new ConfSalaDialog(activity);
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.listView);
        // Waits until the adapter is set and two rows are attached, advancing the looper in 100 ms
        // steps. There is no round limit, so a list that never fills keeps the test waiting.
        while (list.getAdapter() == null || list.getChildCount() < 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // Confirming before any row is picked must leave the dialog showing with no room selected.
        dialog.findViewById(R.id.btSeleziona).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(dialog.getSelectedSala());

        // Row 0 is Terrazza, the room with a layout.
        list.getChildAt(0).performClick();
        dialog.findViewById(R.id.btSeleziona).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Terrazza", dialog.getSelectedSala().getDescrizione());
    }
}
