/*
 * Drives DematerializzazioneBPDialog with an activated till whose meal voucher settings point at a
 * local port. It checks the message shown for three cases: a code that no service takes, a missing
 * code, and nothing left to pay. setUp writes the activation, the sales point and one till row
 * taken from the seed file, then calls the three application resets. tearDown deletes the
 * activation and resets again. The helper messageShows polls for a newer dialog whose views
 * contain a given string, because every message is shown in a separate dialog.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Meal voucher dematerialisation from the payment screen's dialog, against the Argentea SDK
 * stand-in (no voucher service answers it).
 */
@RunWith(RobolectricTestRunner.class)
public class DematerializzazioneBPDialogTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // The activation's endpoint is a closed local port.
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2099-12-31",
                "demo", 0, 0, "http://127.0.0.1:1", 0, 0, 0, 1, 1, 0, 0, "2099-12-31", 0, 0, "demo", "2099-12-31", 0, 0, 0), false);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        // the till as the sync writes it, with its Argentea meal voucher service
        JsonObject till = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
        // These four fields turn the meal voucher service on for this till, with a local host and
        // port.
        till.addProperty("id_modello_buonipasto", 1);
        till.addProperty("ip_modello_buonipasto", "127.0.0.1");
        till.addProperty("porta_modello_buonipasto", 2571);
        till.addProperty("argentea_rupp", "RUPP0001");
        // The edited till is wrapped back in an array, because importSyncFile is given the casse
        // rows as a JSON array.
        JsonArray rows = new JsonArray();
        rows.add(till);
        db.importSyncFile("casse.json", rows.toString());
        // The resets run after all rows are written, so what the application reads next comes from
        // these rows.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
    }

    @After
    public void tearDown() {
        // leave the next test a till that is not activated, as a clean start
        DBHandler.getInstance(activity).deleteActivation();
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text contains the string; buttons
     * and edit fields match too, since they extend TextView.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Waits up to 20 s for a dialog over the given one that shows the text. */
    private boolean messageShows(Dialog dialog, int text) throws InterruptedException {
        // 400 rounds of about 50 ms make up the 20 s limit; each round idles the main looper
        // first, so dialogs queued from a callback get shown.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // The dialog under test is skipped, so only a message shown over it counts.
            if (latest != dialog && shows(latest.getWindow().getDecorView(), activity.getString(text)))
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * The 60 s timeout bounds the whole test while the dialog waits on the service.
     */
    @Test(timeout = 60000)
    public void aVoucherTheServiceDoesNotTakeEndsInAnError() throws Exception {
        // The third argument, 30 here and 0 in the paid case below, is the amount still due.
        DematerializzazioneBPDialog dialog = new DematerializzazioneBPDialog(activity, null, 30);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.txtBuonoPasto)).setText("1234567890");
        dialog.findViewById(R.id.dematerializza).performClick();
        // no progressive yet: the realignment is refused, so nothing is dematerialised
        assertTrue(messageShows(dialog, R.string.generic_error));
        // The service refused, so no ticket payment was recorded.
        assertTrue(dialog.getPaymentsTicket().isEmpty());
    }

    @Test
    public void noCodeOrNothingLeftToPayAsksNothingOfTheService() throws Exception {
        DematerializzazioneBPDialog dialog = new DematerializzazioneBPDialog(activity, null, 30);
        dialog.show();
        // With no code typed, the empty-code message is expected.
        dialog.findViewById(R.id.dematerializza).performClick();
        assertTrue(messageShows(dialog, R.string.errorBuoniInsert));

        // Nothing is left to pay, so even with a code the dialog reports that the vouchers would
        // go over the total.
        DematerializzazioneBPDialog paid = new DematerializzazioneBPDialog(activity, null, 0);
        paid.show();
        ((EditText) paid.findViewById(R.id.txtBuonoPasto)).setText("1234567890");
        paid.findViewById(R.id.dematerializza).performClick();
        assertTrue(messageShows(paid, R.string.totalBuoniOverTotal));
    }
}
