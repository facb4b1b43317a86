/*
 * Drives AxonConfigurationActivity end to end against an SF20StandIn printer, on a till that
 * tillWithTheSf20 seeds. Each test borrows TavoloActivityTest's setUp and tearDown for the app
 * state. Before and after each test it clears the firmware cached on the shared Axon connection,
 * so each fresh SF20StandIn is asked for it again. Steps are UI clicks followed by settle, and
 * results are checked in the commands sf20 recorded and in the fields refilled after each OK.
 */
package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.gui.axon.AxonPagamentoLayout;
import it.brasabex.stubs.printers.SF20StandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The RT configuration screen, as the sale screen's side menu opens it for an Axon SF20 (the
 * stand-in) with a G firmware of version 126, so with its S-parameters tab: the header read from
 * the printer, edited and sent back, the footer laid out and sent; the payments read, laid out
 * from the till's payment kinds, sent and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class AxonConfigurationActivityTest {

    /**
     * Used only for its setUp and tearDown; its tests are not run from here.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private SF20StandIn sf20;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        // Cleared before the new printer is created, so nothing read in an earlier test is reused.
        forgetFirmware();
        sf20 = new SF20StandIn();
    }

    /** The shared connection keeps the firmware it read; each test's stand-in is another printer. */
    private static void forgetFirmware() throws Exception {
        java.lang.reflect.Field info = it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocol.class.getDeclaredField("infoDevice");
        info.setAccessible(true);
        // Field.set needs the target to be an instance of the declaring class, so the app's
        // AxonMicrelecProtocol singleton must be the library class or a subclass of it.
        info.set(it.brasabex.mobipos.printers.axon.AxonMicrelecProtocol.getInstance(), null);
    }

    @After
    public void tearDown() throws Exception {
        sf20.close();
        forgetFirmware();
        start.tearDown();
    }

    /**
     * Each settle takes at least two seconds and this test settles nine times, so at least 18
     * seconds of waiting come before the printer exchanges.
     */
    @Test(timeout = 120000)
    public void theHeaderAndThePaymentsAreReadAndWrittenToThePrinter() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        tillWithTheSf20(context);
        // from the sale screen's side menu, behind the password
        TavoloActivity banco = AvailabilityProductsDialogTest.openCounter();
        AvailabilityProductsDialogTest.menu(banco, R.id.axon_configurazione);
        // The password goes into the first child of this dialog's confirm frame, and it is the
        // secret code from MobiposController.
        CustomOperationDialog password = AvailabilityProductsDialogTest.shown(CustomOperationDialog.class);
        ((EditText) ((FrameLayout) password.findViewById(R.id.flConfirmView)).getChildAt(0)).setText(MobiposController.getCodiceSegreto());
        password.findViewById(R.id.btConfirmPositive).performClick();
        // Robolectric records started activities without launching them, so the test waits for the
        // intent and builds the activity from it.
        AvailabilityProductsDialogTest.waitFor(() -> shadowOf(banco).peekNextStartedActivity() != null);
        Intent intent = shadowOf(banco).getNextStartedActivity();
        AxonConfigurationActivity activity = Robolectric.buildActivity(AxonConfigurationActivity.class, intent).setup().get();
        settle();
        TabLayout schede = activity.findViewById(R.id.tabs);
        // The fourth tab is expected to be the S-parameters one.
        assertEquals(context.getString(R.string.promParamS), schede.getTabAt(3).getText().toString());

        LinearLayout righe = activity.findViewById(R.id.llRighe);
        ((EditText) righe.getChildAt(0)).setText("BAR CENTRALE");
        activity.findViewById(R.id.btInvia).performClick();
        settle();
        // The list of sent commands is the failure message, so a miss shows what did reach the
        // printer.
        assertTrue(sf20.commands().toString(), sf20.commands().stream().anyMatch(c -> c.startsWith("L/BAR CENTRALE")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        settle();
        // After the OK, the first header line is expected to hold the text just sent.
        assertEquals("BAR CENTRALE", ((EditText) righe.getChildAt(0)).getText().toString());

        // the footer: laid out with the courtesy line and sent
        TabLayout intestazioneEPie = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.tabs);
        // intestazioneEPie is looked up inside the first fragment's view because it shares the
        // R.id.tabs id with the screen's tab bar found earlier.
        intestazioneEPie.getTabAt(1).select();
        settle();
        // The footer is laid out before it is sent, so what goes out is what btPredisponi just
        // filled in.
        activity.findViewById(R.id.btPredisponi).performClick();
        activity.findViewById(R.id.btInvia).performClick();
        settle();
        assertTrue(sf20.commands().toString(), sf20.commands().stream().anyMatch(c -> c.startsWith("#/") && c.contains(context.getString(R.string.pieCortesia))));
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        settle();

        // the payments tab: read, laid out from the till's payment kinds, sent and read back
        schede.getTabAt(2).select();
        settle();
        // The payments tab is the third one, and twenty rows are expected on it.
        LinearLayout pagamenti = activity.findViewById(R.id.llRowPagamenti);
        assertEquals(20, pagamenti.getChildCount());
        activity.findViewById(R.id.btPredisponiPagamenti).performClick();
        activity.findViewById(R.id.btInviaPagamenti).performClick();
        settle();
        assertTrue(sf20.commands().toString(), sf20.commands().stream().anyMatch(c -> c.startsWith("E/1/CONTANTI/")));
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        settle();
        // After the OK, the first row is expected to show CONTANTI.
        assertEquals("CONTANTI", ((AxonPagamentoLayout) pagamenti.getChildAt(0)).getAxonPagamento().getDescrizione());
    }

    @Test(timeout = 120000)
    public void theHeaderIsReadAgainWhenTheScreenIsRecreated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = tillWithTheSf20(context);
        // Opens the screen straight from an intent with the first cashier and version 126, without
        // the side menu and password that the other test goes through.
        Intent intent = new Intent(context, AxonConfigurationActivity.class).putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere()).putExtra("SRZ_VERSIONE_AXON", 126);
        ActivityController<AxonConfigurationActivity> controller = Robolectric.buildActivity(AxonConfigurationActivity.class, intent).setup();
        settle();
        ((EditText) ((LinearLayout) controller.get().findViewById(R.id.llRighe)).getChildAt(0)).setText("BAR CENTRALE");
        controller.get().findViewById(R.id.btInvia).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        settle();

        // as on rotation, once the tab's delayed read has run: the screen saves its state and is built again
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // recreate saves the instance state, destroys the activity and builds a new one from that
        // state, so the check below reads the new instance's field.
        controller.recreate();
        settle();
        LinearLayout righe = controller.get().findViewById(R.id.llRighe);
        assertEquals("BAR CENTRALE", ((EditText) righe.getChildAt(0)).getText().toString());
    }

    /** The till's fiscal printer is the SF20 stand-in, with a G firmware of version 126. */
    private DBHandler tillWithTheSf20(Context context) throws Exception {
        DBHandler db = DBHandler.getInstance(context);
        // Reads the seed file relative to the working directory and takes its first till.
        JSONObject cassa = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getJSONObject("tables").getJSONArray("casse").getJSONObject(0);
        // That till is imported as casse.json with id_modello_ecr set to 13.
        db.importSyncFile("casse.json", new JSONArray().put(cassa.put("id_modello_ecr", 13)).toString());
        MobiPOSApplication.resetPc(context);
        sf20.setFirmware("V2 R1 B7 G126");
        return db;
    }

    private static void settle() throws Exception {
        // A hundred rounds of idle plus a 20 ms sleep give at least two seconds for background
        // threads to finish and for what they post to the main thread to run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
