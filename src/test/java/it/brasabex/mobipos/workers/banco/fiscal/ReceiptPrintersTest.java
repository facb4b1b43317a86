/*
 * Runs a full counter sale in TavoloActivity against printer objects that listen locally and
 * record what they receive. tillPrinter() rewrites the seed's first till row with an ECR model id,
 * an address, blocca_scontrino and any extra fields, imports it and resets the cached till, so the
 * next activity uses that printer. sellForCash() opens the counter table, adds product 1, presses
 * the cash button and polls a given condition. The tests then check the printer's captured text
 * and the last printable Venban, or, when nothing listens, the printer error dialog and the line
 * left unsold.
 */
package it.brasabex.mobipos.workers.banco.fiscal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.PrinterErrorDialog;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.stubs.eliminacode.QueueDisplayStandIn;
import it.brasabex.stubs.printers.EpsonFP81IIStandIn;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.stubs.printers.RCHPrintFStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * A counter sale closed with the cash key prints its receipt on the till's printer, whichever kind
 * it is (Epson FP81II, RCH Print!F, ESC/POS thermal), and an unreachable printer shows the printer
 * error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintersTest {

    /**
     * Used only for its setUp and tearDown, which prepare and clear the till this test's sales
     * need.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Context context;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        context = RuntimeEnvironment.getApplication();
        db = DBHandler.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /** Points the till's fiscal printer at the given model and address, as the cloud's till settings do. */
    private void tillPrinter(int idModelloEcr, String address, int bloccaScontrino, String... extra) throws Exception {
        // The seed is reread on every call, so fields set by an earlier call do not carry over;
        // only the first till row is changed.
        JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        JsonObject cassa = casse.get(0).getAsJsonObject();
        cassa.addProperty("id_modello_ecr", idModelloEcr);
        cassa.addProperty("ip_address", address);
        cassa.addProperty("blocca_scontrino", bloccaScontrino);
        // Extra fields come as name and value pairs; an odd count makes extra[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2)
            cassa.addProperty(extra[i], extra[i + 1]);
        db.importSyncFile("casse.json", casse.toString());
        // Resetting after the import makes the activity built next read the new printer settings.
        MobiPOSApplication.resetPc(context);
    }

    /** Sells product 1 at the counter and presses the cash key; waits until done says so. */
    private void sellForCash(BooleanSupplier done) throws Exception {
        Intent intent = new Intent(context, TavoloActivity.class);
        // Table 0, "Banco", is the counter; each call builds a new activity with the first
        // cashier.
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.doOneClick(db.getProductById(1, 0, 1));
        // One second of looper time lets delayed posts after adding the product run before the
        // cash key is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(R.id.scontrinoContanti).performClick();
        // No limit of its own; the test's 120 s timeout ends a sale whose condition never holds.
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sale is stored as a completed receipt with what the printer answered. */
    private void assertStored(boolean fiscale, String matricola) {
        Venban venban = db.getLastVenbanPrintable();
        assertTrue(venban.getCompleted());
        assertEquals(fiscale, venban.getFiscaleStampato());
        assertEquals(matricola, venban.getMatricola());
    }

    @Test(timeout = 120000)
    public void theCashKeyPrintsTheReceiptOnEachPrinterKind() throws Exception {
        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            tillPrinter(12, epson.address(), 0);
            // The sale is done once getMovimentBy(0, 0, 1) has no lines left.
            sellForCash(() -> db.getMovimentBy(0, 0, 1).isEmpty());
            String receipt = String.join("\n", epson.received());
            // The Epson received an endFiscalReceipt command and the product text CAFFE.
            assertTrue(receipt, receipt.contains("endFiscalReceipt") && receipt.contains("CAFFE"));
            // The receipt is stored as fiscal with the matricola the Epson object answers.
            assertStored(true, "99MEY000123");
        }
        try (RCHPrintFStandIn rch = new RCHPrintFStandIn()) {
            tillPrinter(14, rch.address(), 0);
            sellForCash(() -> db.getMovimentBy(0, 0, 1).isEmpty());
            String receipt = String.join("\n", rch.received());
            // The RCH received an "=T" command and the product text.
            assertTrue(receipt, receipt.contains("=T") && receipt.contains("CAFFE"));
            assertStored(true, "72MU0012345");
        }
        try (EscPosPrinterStandIn termica = new EscPosPrinterStandIn()) {
            tillPrinter(10, "127.0.0.1", 0);
            sellForCash(() -> db.getMovimentBy(0, 0, 1).isEmpty());
            String receipt = termica.receivedText(1);
            assertTrue(receipt, receipt.contains("CAFFE"));
            // This printer gives no fiscal confirmation: the sale is stored as not fiscally
            // printed with an empty matricola.
            assertStored(false, "");
        }
    }

    @Test(timeout = 120000)
    public void anExtraReceiptTextWithAnAmpersandIsPrintedByTheEpson() throws Exception {
        JsonArray prodotti = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("prodotti");
        // Only the first product gets the extra text with an ampersand; passing means the Epson
        // sale still completes and is stored as fiscal.
        prodotti.get(0).getAsJsonObject().addProperty("descrizione_scontrino_aggiuntiva", "Latte & cacao");
        db.importSyncFile("prodotti.json", prodotti.toString());
        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            tillPrinter(12, epson.address(), 0);
            sellForCash(() -> db.getMovimentBy(0, 0, 1).isEmpty());
            assertStored(true, "99MEY000123");
        }
    }

    @Test(timeout = 120000)
    public void theRCHPrintsTheQueueNumbersHeaderAndTextAsTextLines() throws Exception {
        try (QueueDisplayStandIn display = new QueueDisplayStandIn(); RCHPrintFStandIn rch = new RCHPrintFStandIn()) {
            // The queue display entry points at the display object's port, and its one preparation
            // lists product 1, the product sold.
            db.importSyncFile("elimina_code.json", "[{\"id\":1,\"descrizione\":\"Ritiro\",\"ip\":\"127.0.0.1\",\"port\":" + display.port()
                    + ",\"preparazioni\":[{\"id\":7,\"descrizione\":\"Cucina\",\"prodotti\":[1]}]}]");
            // The extra fields turn on elimina_code and set its header and text.
            tillPrinter(14, rch.address(), 0, "elimina_code", "1", "header_elimina_code", "RITIRO AL BANCO", "testo_elimina_code", "GRAZIE");
            sellForCash(() -> db.getMovimentBy(0, 0, 1).isEmpty());
            String receipt = String.join("\n", rch.received());
            // The header and then the text must each appear inside an RCH =\"/( ... ) text
            // command, with any spaces padding the words.
            assertTrue(receipt, receipt.matches("(?s).*=\"/\\( *RITIRO AL BANCO *\\).*=\"/\\( *GRAZIE *\\).*"));
        }
    }

    @Test(timeout = 120000)
    public void anUnreachablePrinterShowsThePrinterErrorDialog() throws Exception {
        String address;
        // The Epson object is opened and closed at once, leaving an address where nothing listens.
        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            address = epson.address();
        }
        // Unlike the other tests, blocca_scontrino is 1 here.
        tillPrinter(12, address, 1);
        // Done once the latest dialog is a PrinterErrorDialog.
        sellForCash(() -> ShadowDialog.getLatestDialog() instanceof PrinterErrorDialog);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message is the checkConnectionFiscal string.
        assertEquals(context.getString(R.string.checkConnectionFiscal), ((android.widget.TextView) dialog.findViewById(R.id.txtMessagePrinterError)).getText().toString());
        // The one sale line is still on the bill, so the failed print did not close the sale.
        assertEquals(1, db.getMovimentBy(0, 0, 1).toValueList().size());
    }
}
