package it.brasabex.mobipos.dialogs.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.IntPredicate;

import it.brasabex.cimalibrary.protocol.CimaDrawer;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.ValigiaType;
import it.brasabex.stubs.drawers.AutomatiCashStandIn;
import it.brasabex.stubs.drawers.CashBox;
import it.brasabex.stubs.drawers.CashMaticStandIn;
import it.brasabex.stubs.drawers.CashlogyStandIn;
import it.brasabex.stubs.drawers.CimaStandIn;
import it.brasabex.stubs.drawers.GloryStandIn;
import it.brasabex.stubs.drawers.PagAmicoStandIn;
import it.brasabex.stubs.printers.SF20StandIn;
import it.brasabex.utilslibrary.Utils;

/**
 * The cash operations of a till with an automatic drawer, behind activation and the first sync:
 * a withdrawal typed in the dialog is paid out by each drawer kind, and what a drawer can't pay out
 * is told and printed on the fiscal printer; a refill on a CIMA or CashLogy drawer
 * keeps what the operator puts in; the AutomatiCash drawer takes its float and empties its notes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class DrawerInventoryDialogTest {
    /**
     * Only its `setUp` and `tearDown` are used.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Runnable stop = () -> { };

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        stop.run();
        GloryCashRegister.resetIstance();
        start.tearDown();
    }

    /** Sets the activated till to the drawer model at the address, and the other settings given as name, value pairs, as the cloud's sync would. */
    public static DBHandler tillWithDrawer(int modello, String address, String user, String password, Object... settings) throws Exception {
        // The handler comes from the Robolectric application, not from an activity.
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // The seed's first till, with the drawer model, address and credentials overwritten.
        JSONObject cassa = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")))).getJSONObject("tables").getJSONArray("casse").getJSONObject(0)
                .put("id_modello_cassetto", modello).put("ip_modello_cassetto", address).put("username_cassetto", user).put("password_cassetto", password);
        // `settings` are read as name, value pairs. An odd count would reach past the array's end
        // at `settings[i + 1]`. Example: `"id_modello_ecr", 13` sets one more till field.
        for (int i = 0; i < settings.length; i += 2)
            cassa.put((String) settings[i], settings[i + 1]);
        // The till is imported as a one-row `casse.json`. The till reset runs after the import, so
        // it sees the new row.
        db.importSyncFile("casse.json", new JSONArray().put(cassa).toString());
        MobiPOSApplication.resetPc(RuntimeEnvironment.getApplication());
        return db;
    }

    public static void idle(long ms) throws InterruptedException {
        // Runs `ceil(ms / 50)` rounds. For example, 1500 gives 30 rounds and 50 gives 1. Each
        // round drains the main looper, then sleeps 50 real ms so socket threads can reply.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static DrawerInventoryDialog open(DBHandler db) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Opened with `ValigiaType.NESSUNA` for the first cashier.
        DrawerInventoryDialog dialog = DrawerInventoryDialog.instance(db.getFirstCassiere(), ValigiaType.NESSUNA);
        dialog.show(activity.getSupportFragmentManager());
        // One idle lets the fragment create its dialog before callers use `getDialog()`.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The text of the app's message once one shows, which is then closed. */
    static String message() throws InterruptedException {
        // Up to 200 rounds, about 10 s. Only a showing dialog that has `txtCustomMessage` counts.
        // The text is read after `dismiss`, from the same dialog object. If no message appears,
        // the result is null and the caller's assertion fails.
        for (int i = 0; i < 200; i++) {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.txtCustomMessage) != null) {
                d.dismiss();
                return ((TextView) d.findViewById(R.id.txtCustomMessage)).getText().toString();
            }
            idle(50);
        }
        return null;
    }

    /** Refills 10 + 2 through the dialog, each piece put in once the drawer takes it, then ends the refill: the message shown. */
    public static String refill(DBHandler db, IntPredicate insert) throws InterruptedException {
        DrawerInventoryDialog dialog = open(db);
        // The refill button opens the progress dialog, which is taken as the latest dialog after
        // one idle.
        dialog.getDialog().findViewById(R.id.btVersamento).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressCustomDialogCassetto progress = (ProgressCustomDialogCassetto) ShadowDialog.getLatestDialog();
        // The predicate returns false while the drawer does not take the piece yet, so each piece
        // is retried up to 200 times. 1000 + 200 cents give the 12.00 that the refill tests
        // expect.
        for (int cents : new int[]{1000, 200})
            for (int i = 0; i < 200 && !insert.test(cents); i++)
                idle(50);
        // the end key works once the dialog shows it
        for (int i = 0; i < 200 && progress.findViewById(R.id.btOperation1).getVisibility() != android.view.View.VISIBLE; i++)
            idle(50);
        // Button 1 ends the refill. The message that follows is what `refill` returns.
        progress.performClickButton1();
        return message();
    }

    /** Withdraws 5 euro typed in the dialog from a drawer holding 15: what it holds then, and the message shown. */
    private String withdraw(DBHandler db, CashBox box) throws Exception {
        // 1000 + 500 gives 1500 cents. Withdrawing 5 leaves 1000, so a full payout returns
        // "message, 1000".
        box.insert(1000, 1);
        box.insert(500, 1);
        DrawerInventoryDialog dialog = open(db);
        ((EditText) dialog.getDialog().findViewById(R.id.etImporto)).setText("5");
        dialog.getDialog().findViewById(R.id.btPrelievo).performClick();
        // The message and the remaining box total are joined so one assertion checks both.
        return message() + ", " + box.total();
    }

    @Test(timeout = 120000)
    public void withdrawalFromTheDialogLeavesEachDrawerKind() throws Exception {
        // One expected string serves every drawer kind, since each starts with 15 and pays out 5.
        String done = RuntimeEnvironment.getApplication().getString(R.string.prelievoDrawerComplete, Utils.decimalFormat(5.0)) + ", 1000";
        GloryStandIn glory = new GloryStandIn("cassa", "pwd");
        stop = glory::stop;
        assertEquals(done, withdraw(tillWithDrawer(2, "127.0.0.1:" + glory.start(), "cassa", "pwd"), glory.getBox()));
        CimaStandIn cima = new CimaStandIn("1", "app");
        stop = cima::stop;
        assertEquals(done, withdraw(tillWithDrawer(4, "127.0.0.1:" + cima.start(0), "", "app"), cima.getBox()));
        cima.stop();
        CashMaticStandIn cashMatic = new CashMaticStandIn("app-1");
        stop = cashMatic::stop;
        assertEquals(done, withdraw(tillWithDrawer(3, "127.0.0.1:" + cashMatic.start(0), "", "app-1"), cashMatic.getBox()));
        cashMatic.stop();
        AutomatiCashStandIn automatiCash = new AutomatiCashStandIn();
        stop = automatiCash::stop;
        assertEquals(done, withdraw(tillWithDrawer(6, "127.0.0.1:" + automatiCash.start(0), "", ""), automatiCash.getBox()));
        automatiCash.stop();
        PagAmicoStandIn pagAmico = new PagAmicoStandIn();
        // PagAmico listens on its fixed `PORT`, and the till address is given without a port.
        pagAmico.start(PagAmicoStandIn.PORT);
        stop = pagAmico::stop;
        assertEquals(done, withdraw(tillWithDrawer(5, "127.0.0.1", "", "app"), pagAmico.getBox()));
    }

    @Test(timeout = 60000)
    public void aWithdrawalTheDrawerCannotPayInFullTellsAndPrintsWhatIsMissing() throws Exception {
        CimaStandIn cima = new CimaStandIn("1", "app");
        stop = cima::stop;
        try (SF20StandIn sf20 = new SF20StandIn()) {
            // The extra `id_modello_ecr` 13 sets the till's printer model next to the CIMA drawer.
            DBHandler db = tillWithDrawer(4, "127.0.0.1:" + cima.start(0), "", "app", "id_modello_ecr", 13);
            // 1000 cents held against a 15.00 request. The drawer pays out all 10.00, which leaves
            // 5.00 missing and an empty box.
            cima.getBox().insert(1000, 1);
            DrawerInventoryDialog dialog = open(db);
            ((EditText) dialog.getDialog().findViewById(R.id.etImporto)).setText("15");
            dialog.getDialog().findViewById(R.id.btPrelievo).performClick();

            // The expected text is `importoNotErogato` filled with 5.00 and the currency symbol.
            String missing = RuntimeEnvironment.getApplication().getString(R.string.importoNotErogato, Utils.decimalFormat(5.0), DigitUtils.currencySymbol());
            assertEquals(missing, message());
            // told again once printed
            assertEquals(missing, message());
            assertTrue(sf20.commands().toString(), sf20.commands().toString().contains("Resto non erogato"));
            assertEquals(0, cima.getBox().total());
        }
    }

    @Test(timeout = 60000)
    public void refillFromTheDialogStaysInTheCimaDrawer() throws Exception {
        CimaStandIn cima = new CimaStandIn("1", "app");
        stop = cima::stop;
        String address = "127.0.0.1:" + cima.start(0);
        // the drawer's state, as the CIMA service that login starts reads it: a refill starts only on an idle drawer
        MobiPOSApplication.cimaController.aggiornaStato(new CimaDrawer(null, address, "1", "app").statoPagamento());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.versamentoDrawerComplete, Utils.decimalFormat(12.0)),
                refill(tillWithDrawer(4, address, "", "app"), cima::insert));
        assertEquals(1200, cima.getBox().total());
    }

    @Test(timeout = 60000)
    public void refillFromTheDialogIsCountedByTheCashLogyDrawer() throws Exception {
        CashlogyStandIn cashLogy = new CashlogyStandIn();
        stop = cashLogy::stop;
        // CashLogy takes its port from the `cassetto_automatico_porta` setting, so the address is
        // the bare IP.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.versamentoDrawerComplete, Utils.decimalFormat(12.0)),
                refill(tillWithDrawer(7, "127.0.0.1", "", "", "cassetto_automatico_porta", cashLogy.start(0)), cashLogy::insert));
        assertEquals(1200, cashLogy.getBox().total());
    }

    @Test(timeout = 60000)
    public void automatiCashTakesItsFloatAndEmptiesItsNotes() throws Exception {
        AutomatiCashStandIn device = new AutomatiCashStandIn();
        stop = device::stop;
        DrawerInventoryDialog dialog = open(tillWithDrawer(6, "127.0.0.1:" + device.start(0), "", ""));
        // The float operation opens its progress dialog. The test waits until button 1 is enabled
        // before putting money in.
        dialog.getDialog().findViewById(R.id.btFondoCassa).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressCustomDialogCassetto progress = (ProgressCustomDialogCassetto) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && !progress.findViewById(R.id.btOperation1).isEnabled(); i++)
            idle(50);
        // 1000 + 200 cents inserted, then button 1 ends the float.
        device.insert(1000);
        device.insert(200);
        progress.performClickButton1();
        // Up to 100 rounds until the progress dialog closes, before the total is read.
        for (int i = 0; i < 100 && progress.isShowing(); i++)
            idle(50);
        assertEquals(1200, device.getBox().total());
        assertTrue(device.received.toString(), device.received.stream().anyMatch(r -> r.contains("\"tipo\":31")));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.versamentoDrawerComplete, Utils.decimalFormat(12.0)), message());

        dialog.getDialog().findViewById(R.id.btSvuota).performClick();
        // The message is taken only to close it, so it does not hide the next check.
        message();
        // the notes leave the recycler, the coins stay in the hopper
        assertEquals(200, device.getBox().total());
    }
}
