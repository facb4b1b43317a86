/*
 * Robolectric tests of printing the fiscal journal for a chosen period, against the
 * RCHPrintFStandIn and EscPosPrinterStandIn servers, which try-with-resources closes.
 * openWithPeriod rewrites the first till of stubs/cloud/seed.json to the given model id and
 * address and imports it. It then writes an activation and a sale point, calls resetAo, resetPv
 * and resetPc, opens the dialog and picks a period. Each test prints, confirms and checks what the
 * server received. tearDown calls SyncControllerTest.resetDBHandler after every test.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.stubs.printers.RCHPrintFStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fiscal journal (GDFE) of a period printed on the till's RCH fiscal printer: the period chosen
 * in the picker goes to the printer as ddMMyy; on a thermal printer the report covers that period.
 */
@RunWith(RobolectricTestRunner.class)
public class DatePicketGDFEDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    /** Points the till's printer at the given model and address and opens the dialog, its period chosen in the picker. */
    private DatePicketGDFEDialog openWithPeriod(int idModelloEcr, String address) throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        JsonObject cassa = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
        // Only the model id and the address change; the other columns keep their seeded values,
        // and the till becomes the only row of casse.json.
        cassa.addProperty("id_modello_ecr", idModelloEcr);
        cassa.addProperty("ip_address", address);
        JsonArray casse = new JsonArray();
        casse.add(cassa);
        db.importSyncFile("casse.json", casse.toString());
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 0));
        // These resets come after the rows are written, so whatever they reload comes from this
        // till.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPv(activity);
        MobiPOSApplication.resetPc(activity);

        DatePicketGDFEDialog dialog = new DatePicketGDFEDialog(activity, new Cassiere(new JSONObject("{\"id\":1,\"nominativo\":\"Mario Rossi\"}")));
        dialog.show();
        dialog.findViewById(R.id.llPeriod).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dpDal)).updateDate(2026, 2, 1);
        ((DatePicker) picker.findViewById(R.id.dpAl)).updateDate(2026, 2, 5);
        // Confirming the picker fills the dialog's dalPeriodo and alPeriodo labels, which the
        // thermal test reads back.
        picker.findViewById(R.id.btConferma).performClick();
        return dialog;
    }

    @Test(timeout = 60000)
    public void journalOfThePeriodPrintedOnTheRchPrinter() throws Exception {
        try (RCHPrintFStandIn rch = new RCHPrintFStandIn()) {
            DatePicketGDFEDialog dialog = openWithPeriod(14, rch.address());
            dialog.findViewById(R.id.btnStampaGDFE).performClick();
            // The print asks for a confirmation before it is sent.
            ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();

            // Printing finishes asynchronously, so the loop idles the looper and sleeps until some
            // body holds both ends of the period in ddMMyy form; the test timeout ends the loop if
            // none arrives.
            while (rch.received().stream().noneMatch(body -> body.contains("=C451/$1/&010326/[050326"))) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(rch.received().stream().anyMatch(body -> body.contains("=C3")));
        }
    }

    @Test(timeout = 60000)
    public void journalOfThePeriodPrintedOnTheThermalPrinter() throws Exception {
        try (EscPosPrinterStandIn termica = new EscPosPrinterStandIn()) {
            DatePicketGDFEDialog dialog = openWithPeriod(10, "127.0.0.1");
            // The expected text is built from the dialog's own labels, so the check does not
            // depend on the date format the dialog displays.
            String period = ((TextView) dialog.findViewById(R.id.dalPeriodo)).getText() + " - " + ((TextView) dialog.findViewById(R.id.alPeriodo)).getText();
            dialog.findViewById(R.id.btnStampaGDFE).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();

            String printed = termica.receivedText(1);
            assertTrue(printed, printed.contains(period));
        }
    }
}
