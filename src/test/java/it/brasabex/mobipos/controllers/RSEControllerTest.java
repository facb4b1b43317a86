/*
 * Opens TavoloActivity on the state prepared by TavoloActivityTest's setUp, with a counter table
 * and the first cashier. It then triggers the nav_send_report menu item and confirms the dialog
 * that appears. It waits until the newest dialog is a CustomDialog, whose message must be the
 * rseSent string.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The support report sent from the sale screen's menu: the till's database and logs zipped go to
 * the cloud stand-in, which takes only a zip, and the till says it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class RSEControllerTest {

    /**
     * setUp and tearDown are called on this instance, so this test runs on the same prepared state
     * and is cleaned the same way.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    @Test(timeout = 120000)
    public void theReportIsSentFromTheSaleScreensMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        // getFirstCassiere must find a cashier, so the delegated setUp has to load at least one.
        intent.putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(context).getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        // Idling runs the work that the activity posted while starting, before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_send_report, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation dialog is the newest one, and its positive button starts the sending.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        // The report is sent away from the main thread, so the loop idles and sleeps until the
        // result dialog appears. Only the 120000 ms timeout bounds this wait.
        while (!(ShadowDialog.getLatestDialog() instanceof CustomDialog)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.rseSent), ((TextView) message.findViewById(R.id.txtCustomMessage)).getText().toString());
    }
}
