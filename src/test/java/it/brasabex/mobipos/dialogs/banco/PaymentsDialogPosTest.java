/*
 * Pays one counter sale by card at a protocol 17 terminal object, in two rounds. The test sets the
 * default locale to Italy and tearDown restores the value saved when the instance was made.
 * TavoloActivityTest's setUp is called by hand after the locale change, and its tearDown closes
 * the fixture. The activation is redone with the payments flag, and the first seed till's POS
 * settings point at the terminal's port. TavoloActivity then opens on the counter, adds product 1
 * and opens the payments dialog from the subtotal key. The terminal's rifiuta flag picks the
 * answer, first a refusal and then an approval, while the same card key is pressed both times.
 */
package it.brasabex.mobipos.dialogs.banco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.stubs.epayments.Protocol17Terminal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The card button of the payments screen, opened by the counter's subtotal behind activation and
 * the first sync, pays the bill at the till's protocol 17 terminal on 127.0.0.1: a refused card
 * leaves the bill open, an approved one closes the sale paid by card.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsDialogPosTest {
    private final TavoloActivityTest start = new TavoloActivityTest();
    /**
     * Saved at construction, before the test changes it, so tearDown can restore it for the tests
     * that run after it in the same JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        start.tearDown();
    }

    @Test(timeout = 120000)
    public void theCardButtonPaysTheBillAtTheTerminal() throws Exception {
        // Set before setUp, so the fixture and the activity both start under the Italian locale.
        Locale.setDefault(Locale.ITALY);
        start.setUp();
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // the till's licence with the electronic payments module
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31",
                "2026-01-01", "demo", 0, 0, MobiPOSApplication.getAo(context).getWSEndpoint(), 0, 0, 0, 1, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        // resetAo makes the app read back the activation just written instead of the cached one.
        MobiPOSApplication.resetAo(context);
        try (Protocol17Terminal terminal = new Protocol17Terminal()) {
            // Only the first seed till is kept, in a one-row array. It gets POS model 3, the
            // terminal's port, and the ingenico17 till and device codes.
            JsonObject till = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
            till.addProperty("id_modello_pos", 3);
            till.addProperty("porta_modello_pos", terminal.getPort());
            till.addProperty("ingenico17_cassa", "01");
            till.addProperty("ingenico17_device", "12345678");
            JsonArray rows = new JsonArray();
            rows.add(till);
            db.importSyncFile("casse.json", rows.toString());
            MobiPOSApplication.resetPc(context);

            Intent intent = new Intent(context, TavoloActivity.class);
            // Table id 0, named Banco, is the counter.
            intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            intent.putExtra("come_from_login", true);
            TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            activity.doOneClick(db.getProductById(1, 0, 1));
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.subtotal).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The payments dialog is one of the activity's fragments, and the loop keeps the last
            // PaymentsDialog it finds.
            PaymentsDialog payments = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof PaymentsDialog)
                    payments = (PaymentsDialog) f;
            // refused at the terminal: an error shows and the bill stays open
            terminal.rifiuta = true;
            payments.getView().findViewById(R.id.button_carte).performClick();
            // Waits while a progress dialog is the latest one, for at most 200 rounds. Each round
            // is 100 ms of looper time plus 50 ms of real sleep, about 10 s of real time in all.
            for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof CustomProgressDialog; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // The table still owes 1.20 and there is no printable sale, so the refusal changed
            // nothing.
            assertEquals(1.20, db.getTotaleTavolo(0, 0, 1), 0.001);
            assertNull(db.getLastVenbanPrintable());
            Dialog errore = ShadowDialog.getLatestDialog();
            String testo = ((TextView) errore.findViewById(R.id.txtCustomMessage)).getText().toString();
            assertTrue(testo, testo.contains("OPERAZIONE NEGATA"));
            errore.findViewById(R.id.btCustomOk).performClick();
            // approved: the sale is closed, paid by card
            terminal.rifiuta = false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            payments.getView().findViewById(R.id.button_carte).performClick();
            // Polls until a printable sale exists, with the same 200-round bound as the first
            // wait.
            for (int i = 0; i < 200 && db.getLastVenbanPrintable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // The 1.20 lands in paga2, where cash payments in the counter tests land in paga1, and
            // the counter's total drops to 0.
            assertEquals(1.20, db.getLastVenbanPrintable().getPaga2(), 0.001);
            assertEquals(0, db.getTotaleTavolo(0, 0, 1), 0.001);
        }
    }
}
