/*
 * Sets up one till with an order printer at the local host that takes only product 5, and table 30
 * in room 7 with a bill reference. Each test stores order lines with the linea helper and runs one
 * kitchen worker with an ItemStampaComanda from item. The item's callback fills a one-slot result
 * that waitFor polls while idling the main looper. The tests then check the response's error code,
 * the text received by the printer and the lines left in the database. One test serves a local
 * HTTP kitchen monitor instead, so the dish change goes through it.
 */
package it.brasabex.mobipos.workers.risto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AnnulloConto;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.ItemStampaTurno;
import it.brasabex.mobipos.models.Turno;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A table's order sent to the kitchen prints on the order printer of its products only, in its layout; a bill
 * cancelled prints its cancellation there and is emptied, a dish deleted or changed its own; a course called prints its dishes and
 * becomes the bill's current one. A dish change that fails on the way is not reported done.
 */
@RunWith(RobolectricTestRunner.class)
public class TrasmettiComandaWorkerTest {

    @After
    public void tearDown() throws Exception {
        // Resets the database handler so the next test's setUp gets a fresh instance.
        SyncControllerTest.resetDBHandler();
    }

    private Activity activity;
    private DBHandler db;
    private Tavolo tavolo;

    /** A till with its kitchen printer (product 5 only) and table 30 of room 7. */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        db = DBHandler.getInstance(activity);
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        // Only the tills from the seed file are imported.
        db.importSyncFile("casse.json", JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").get("casse").toString());
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 1));
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        // These resets run after the activation and shop inserts, so later getPc, getPv and getAo
        // calls in item follow them.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);
        db.importSyncFile("tavoli.json", "[{\"id\":30,\"descrizione\":\"T30\",\"forma\":0,\"id_sala\":7,\"ordinamento\":1}]");
        // Order printer 1 is on till 1 with status 1. The product mapping below links only product
        // 5 to it, so product 6 lines have no printer.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cucina\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"status\":1}]");
        db.importSyncFile("stp_prodotti.json", "[{\"id\":1,\"id_prodotto\":5,\"id_stp\":1}]");
        tavolo = db.getTavoloById(30);
        // The reference is set on the in-memory table object that every worker in these tests
        // receives.
        tavolo.setRiferimentoComanda(new RiferimentoComanda("t1", SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, ""));
    }

    /**
     * Builds a new item per call with room 7, matching the table's room, and the cashier. Its
     * callback stores the response in result[0], which waitFor polls.
     */
    private ItemStampaComanda item(ComandaResponse[] result) throws Exception {
        return new ItemStampaComanda(MobiPOSApplication.getPc(activity), MobiPOSApplication.getPv(activity), tavolo,
                new Sala(7, "Sala", 0, 1, 0, 0, false, 1), new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna")),
                MobiPOSApplication.getAo(activity), 0, false, response -> result[0] = response);
    }

    /**
     * Ends when the callback has stored a response. Otherwise it stops only at the test's 60 s
     * timeout.
     */
    private static void waitFor(ComandaResponse[] result) throws InterruptedException {
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void orderReachesTheKitchenPrinter() throws Exception {
        // Both lines are stored unprinted (stampato 0). Only product 5 is mapped to a printer.
        db.newMovimentoRisto(linea(tavolo, 5, "Pasta al pomodoro", 0));
        db.newMovimentoRisto(linea(tavolo, 6, "Birra media", 0));

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            ComandaResponse[] result = {null};
            new TrasmettiComandaWorker(activity, item(result)).execute();
            waitFor(result);
            assertEquals(0, result[0].getErrorCode());
            // A zero error code and no response items mean the send reported no problem.
            assertTrue(result[0].getResponseItems().isEmpty());
            String ticket = printer.receivedText(1);
            assertTrue(ticket.contains("Pasta al pomodoro"));
            // The product 6 line has no linked printer, so it must not appear on the kitchen
            // ticket.
            assertFalse(ticket.contains("Birra"));
        }
    }

    @Test(timeout = 60000)
    public void printerLayoutLeavesOutTheWaitersLine() throws Exception {
        // Re-imports printer 1 with a text layout in which OPERATORI has visible 0. The nested
        // escaping yields a JSON string that itself holds JSON. The cashier's name must then be
        // missing from the ticket.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cucina\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"status\":1,"
                + "\"layout_testo\":\"{\\\"OPERATORI\\\":{\\\"visible\\\":0}}\"}]");
        db.newMovimentoRisto(linea(tavolo, 5, "Pasta al pomodoro", 0));

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            ComandaResponse[] result = {null};
            new TrasmettiComandaWorker(activity, item(result)).execute();
            waitFor(result);
            String ticket = printer.receivedText(1);
            assertTrue(ticket, ticket.contains("Pasta al pomodoro") && !ticket.contains("Anna"));
        }
    }

    @Test(timeout = 60000)
    public void cancelledBillIsPrintedForTheKitchenAndEmptied() throws Exception {
        // The line is stored as already printed (stampato 1), the state the cancellation applies
        // to.
        db.newMovimentoRisto(linea(tavolo, 5, "Pasta al pomodoro", 1));

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            ComandaResponse[] result = {null};
            // The cancellation carries the table's own bill number, so it applies to the bill
            // holding the line above.
            new AnnullaComandaWorker(activity, tavolo, new AnnulloConto(1, 1, 1, "2026-12-17 12:00:00", tavolo.getnConto(), 0, new ArrayList<>(), 0),
                    true, item(result)).execute();
            waitFor(result);
            assertEquals(0, result[0].getErrorCode());
            assertTrue(printer.receivedText(1).contains("Pasta al pomodoro"));
            // After the cancellation the table has no lines left.
            assertTrue(db.getMovimentBy(tavolo).isEmpty());
        }
    }

    @Test(timeout = 60000)
    public void dishDeletedIsPrintedForItsKitchenOnly() throws Exception {
        MovimentoRisto pasta = linea(tavolo, 5, "Pasta al pomodoro", 1);
        db.newMovimentoRisto(pasta);
        MovimentoRisto birra = linea(tavolo, 6, "Birra media", 1);
        db.newMovimentoRisto(birra);

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            ComandaResponse[] result = {null};
            // Deleting the product 6 dish still produces a response, but nothing is sent to the
            // printer because that product has no printer.
            new EliminaProdottoWorker(activity, birra, true, item(result)).execute();
            waitFor(result);
            assertEquals(0, printer.received().length);
            // The slot is cleared before the second run; otherwise waitFor would return at once
            // with the first response.
            result[0] = null;
            new EliminaProdottoWorker(activity, pasta, true, item(result)).execute();
            waitFor(result);
            assertEquals(0, result[0].getErrorCode());
            assertTrue(printer.receivedText(1).contains("Pasta al pomodoro"));
        }
    }

    @Test(timeout = 60000)
    public void dishQuantityChangedIsPrintedForItsKitchen() throws Exception {
        MovimentoRisto pasta = linea(tavolo, 5, "Pasta al pomodoro", 1);
        db.newMovimentoRisto(pasta);

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            ComandaResponse[] result = {null};
            // The dish quantity changes to 2, and the change is printed on the kitchen printer of
            // product 5.
            new EditPietanzaWorker(activity, pasta, true, 2, item(result)).execute();
            waitFor(result);
            assertEquals(0, result[0].getErrorCode());
            assertTrue(printer.receivedText(1).contains("Pasta al pomodoro"));
        }
    }

    @Test(timeout = 60000)
    public void dishChangeTheKitchenMonitorDoesNotConfirmIsNotReportedDone() throws Exception {
        MovimentoRisto pasta = linea(tavolo, 5, "Pasta al pomodoro", 1);
        db.newMovimentoRisto(pasta);
        // a monitor that gives a session but answers the change with no result
        HttpServer monitor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        monitor.createContext("/KitchenMonitorAPI/api", exchange -> {
            // Paths ending in /Auth/New get the JSON string "t1". Every other path gets an empty
            // object, so the change call returns no result.
            byte[] reply = (exchange.getRequestURI().getPath().endsWith("/Auth/New") ? "\"t1\"" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        monitor.start();
        try {
            // The monitor entry uses the server's real port, and product 5 is mapped to monitor 1.
            db.importSyncFile("kitchen_monitors.json", "[{\"id\":1,\"descrizione\":\"Cucina\",\"ip_address\":\"127.0.0.1\",\"port\":" + monitor.getAddress().getPort() + "}]");
            db.importSyncFile("kitchen_monitors_products.json", "[{\"id\":1,\"id_prodotto\":5,\"id_kitchen_monitor\":1}]");
            ComandaResponse[] result = {null};
            new EditPietanzaWorker(activity, pasta, true, 2, item(result)).execute();
            waitFor(result);
            // A non-zero code shows the change was not reported done. The server is stopped in
            // finally with no delay, even when the assertion fails.
            assertNotEquals(0, result[0].getErrorCode());
        } finally {
            monitor.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void courseCalledIsPrintedForTheKitchenAndBecomesTheCurrentOne() throws Exception {
        db.newMovimentoRisto(linea(tavolo, 5, "Pasta al pomodoro", 1));
        MovimentoRisto secondo = linea(tavolo, 5, "Pasta al forno", 1);
        // The second line is in turn 2, while the first stays in the default turn.
        secondo.setnTurno(2);
        db.newMovimentoRisto(secondo);

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            ComandaResponse[] result = {null};
            ItemStampaComanda comanda = item(result);
            // Calls turn 2 using the till, shop, room and cashier of the item built above. The
            // callback fills the same result slot.
            new StampaTurnoWorker(activity, new ItemStampaTurno(comanda.getPc(), comanda.getPv(), MobiPOSApplication.getAo(activity), tavolo, comanda.getSala(),
                    comanda.getCassiere(), new Turno(2, "Secondi"), true, response -> result[0] = response)).execute();
            waitFor(result);
            assertEquals(0, result[0].getErrorCode());
            String ticket = printer.receivedText(1);
            assertTrue(ticket.contains("Pasta al forno"));
            assertFalse(ticket.contains("Pasta al pomodoro"));
            // Once turn 2 is called, it is the table's current turn.
            assertEquals(2, db.getCurrentTurnoByTavoloAndSalaAndNConto(tavolo));
        }
    }

    /**
     * Builds an order line for the table: product id, a description used for both name fields, the
     * printed flag, the table's id, room and bill number. All other fields are fixed.
     */
    private static MovimentoRisto linea(Tavolo t, long idProdotto, String descrizione, int stampato) {
        return new MovimentoRisto(idProdotto, 1, 0, 1, 4, stampato, 0, 0, t.getId(), t.getIdSala(), "P", descrizione, descrizione, "", "", 0, 1, 8, 8, 8,
                "", "", "", t.getnConto(), 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }
}
