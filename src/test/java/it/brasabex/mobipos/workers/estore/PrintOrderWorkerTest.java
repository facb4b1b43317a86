/*
 * Prints e-store and delivery-platform orders with PrintOrderWorker to an EscPosPrinterStandIn.
 * The orders are fetched from the cloud's order poll and saved with the database's resync methods.
 * The print helper idles the main looper until the printer has received the expected product name,
 * then returns the decoded text for the ticket checks. The last test instead sets up automatic
 * printing with no printer model, runs SyncService, and checks that the order is still stored at
 * the till. That test restores the seeded till row afterwards.
 */
package it.brasabex.mobipos.workers.estore;

import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.cloud;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.services.SyncService;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * An e-store order that reached the till from the cloud stand-in is printed by TermicPrinter on the
 * ESC/POS printer stand-in (the till's e-store printer at 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintOrderWorkerTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private EscPosPrinterStandIn printer;
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        // The printer is created before any worker runs and closed in tearDown after the shared
        // fixture.
        printer = new EscPosPrinterStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
        printer.close();
    }

    private JSONObject poll() throws Exception {
        // the till's poll of new orders, kept as the sync service keeps them
        return cloud("estore/orders/get", new JSONObject().put("IdPuntoVendita", "1").put("IdPuntoCassa", "1"));
    }

    private String print(AbstractOrdine ordine, String line) throws Exception {
        // resetPc reloads the till configuration and passes it to the worker.
        new PrintOrderWorker(activity, 1, new Cassiere(new JSONObject()), MobiPOSApplication.resetPc(activity), ordine, null).execute();
        // ISO-8859-1 maps every byte to one character, so the raw ESC/POS stream decodes without
        // error while the loop waits for the product name. Each pass advances the looper's clock
        // by 100 ms.
        while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains(line)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return printer.receivedText(1);
    }

    @Test(timeout = 60000)
    public void estoreOrderTicketReachesThePrinter() throws Exception {
        // The resync must report success before order 1 can be read back from the database.
        assertTrue(db.resyncOrdersEstore(poll().getJSONArray("ordersMobipos")));
        String ticket = print(db.getOrdineEstoreById(1), "Pasta al pomodoro");
        // The total is checked as "9,50", with a comma as the decimal separator.
        assertTrue(ticket, ticket.contains("Luca Verdi") && ticket.contains("Acqua naturale 50cl") && ticket.contains("9,50"));
    }

    @Test(timeout = 60000)
    public void deliveryPlatformOrderTicketReachesThePrinter() throws Exception {
        // Delivery-platform orders go through their own resync and lookup; this ticket is for
        // order 3.
        assertTrue(db.resyncOrdersDeliverect(poll().getJSONArray("ordersDeliverect")));
        String ticket = print(db.getOrdineDeliverectById(3), "Birra media");
        assertTrue(ticket, ticket.contains("Glovo") && ticket.contains("Anna Neri") && ticket.contains("Via Roma 12") && ticket.contains("13,50"));
    }

    @Test(timeout = 60000)
    public void anOrderTakenWithAutomaticPrintingButNoPrinterModelStaysAtTheTill() throws Exception {
        // automatic printing on channel 0, but no e-store printer model: the print thread does not start
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8);
        com.google.gson.JsonArray casse = com.google.gson.JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        // The seeded till JSON is kept unchanged so the finally block can put it back.
        String asSeeded = casse.toString();
        // Automatic printing on, channel list [0], a request value of 600, and no e-store printer
        // model set.
        casse.get(0).getAsJsonObject().addProperty("stampa_ordine_estore", 1);
        casse.get(0).getAsJsonObject().addProperty("canali_estore", "[0]");
        casse.get(0).getAsJsonObject().addProperty("orders_request_estore", 600);
        db.importSyncFile("casse.json", casse.toString());
        MobiPOSApplication.resetPc(activity);
        // The e-store module is switched on in the activation object before the service starts.
        MobiPOSApplication.getAo(activity).setModuloEStore(1);
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        try {
            // Busy-waits on the cloud until order 1's status reads 10.
            while (cloud("estore/orders/byid", new JSONObject().put("idOrdine", 1)).getJSONObject("order").getInt("status") != 10)
                Thread.sleep(50);
            // the service's pass over the new orders holds it until its end
            synchronized (service.get()) {
                assertNotNull(db.getOrdineEstoreById(1));
            }
        } finally {
            service.destroy();
            // Puts back the seeded till row and reloads it, even if the test failed, so later
            // tests see the seeded configuration.
            db.importSyncFile("casse.json", asSeeded);
            MobiPOSApplication.resetPc(activity);
        }
    }
}
