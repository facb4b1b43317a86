/*
 * Runs CheckDisponibilitaBuoniWorker, records the dialog shown right after execute, waits until a
 * different dialog replaces it, and checks that the new dialog shows the checkBuoniError text.
 */
package it.brasabex.mobipos.workers.epayments.argentea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import it.brasabex.mobipos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The meal vouchers still available, asked of the Argentea SDK stand-in, which no voucher service
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckDisponibilitaBuoniWorkerTest {

    @Test(timeout = 60000)
    public void aRefusedBalanceShowsTheError() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CheckDisponibilitaBuoniWorker(activity).execute();
        // The dialog current right after execute is the reference; the loop ends once any later
        // dialog replaces it.
        Dialog progress = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == progress) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.txtCustomMessage);
        assertEquals(activity.getString(R.string.checkBuoniError), message.getText().toString());
    }
}
