/*
 * Writes an activation, takes a local backup and deletes the activation, then restores from the
 * dialog. The test taps the first backup in the list, accepts the confirmation, and requires the
 * activation to be readable again. The database handle is closed after the write and again after
 * the deletion, so neither the backup nor the restore starts with that handle open.
 */
package it.brasabex.mobipos.dialogs.admin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.ActivationActivity;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.services.LocalBackupService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * A local backup of the database, restored from the admin dialog, brings back what the database
 * held when it was taken.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRecoveryDialogTest {

    private Activity activity;

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void backupRestoredFromTheDialog() throws Exception {
        // Reset at the start too, not only in tearDown, so this test does not depend on state left
        // by an earlier test.
        SyncControllerTest.resetDBHandler();
        activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        DBHandler dbHandler = DBHandler.getInstance(activity);
        // A minimal activation built from JSON, with only the client and till ids set.
        dbHandler.newActivation(new Gson().fromJson("{\"_cl_id\":1,\"id_punto_cassa\":1}", ActivationObject.class), false);
        dbHandler.close();
        assertTrue(LocalBackupService.backup(activity));
        dbHandler.deleteActivation();
        dbHandler.close();

        BackupRecoveryDialog dialog = new BackupRecoveryDialog(activity, new Cassiere(new JSONObject("{\"id\":1,\"nominativo\":\"Mario\"}")), FileManagerController.getInstance(activity));
        dialog.show();
        RecyclerView list = dialog.findViewById(R.id.list);
        // Measure and layout create the view holders; without them
        // findViewHolderForAdapterPosition(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap opens a confirmation dialog, and its positive button starts the restore. The
        // idle lets any work that was posted run before the check.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(DBHandler.getInstance(activity).getActivation());
    }
}
