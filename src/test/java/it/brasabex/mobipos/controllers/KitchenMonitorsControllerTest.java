/*
 * Builds table 30 in room 7 and a Cucina monitor on a local port, with only product 5 routed to
 * it. Order rows for the table go through DBHandler's import and insert calls.
 * KitchenMonitorsController.sendComanda then sends the order. One test reads what the monitor
 * received; the other checks that sendComanda returns false when nothing listens on the port.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.kitchen.KitchenMonitorStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A table's order reaches the kitchen monitor with only the products routed to that monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenMonitorsControllerTest {

    @After
    public void tearDown() throws Exception {
        // Both tests import the same table, monitor and route ids into the shared
        // DBHandler.getInstance database, so it is reset after each one.
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void orderReachesTheMonitorWithItsProductsOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(app);
        try (KitchenMonitorStandIn monitor = new KitchenMonitorStandIn()) {
            db.importSyncFile("tavoli.json", "[{\"id\":30,\"descrizione\":\"T30\",\"forma\":0,\"id_sala\":7,\"ordinamento\":1}]");
            db.importSyncFile("kitchen_monitors.json", "[{\"id\":1,\"descrizione\":\"Cucina\",\"ip_address\":\"127.0.0.1\",\"port\":" + monitor.port() + "}]");
            // Only product 5 is routed to monitor 1. Product 6, the beer, has no route.
            db.importSyncFile("kitchen_monitors_products.json", "[{\"id\":1,\"id_prodotto\":5,\"id_kitchen_monitor\":1}]");
            Tavolo tavolo = db.getTavoloById(30);
            tavolo.setRiferimentoComanda(new RiferimentoComanda("t1", SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, ""));
            db.newMovimentoRisto(linea(tavolo, 5, "Pasta al pomodoro"));
            db.newMovimentoRisto(linea(tavolo, 6, "Birra"));
            // Finds the monitors for table 30, room 7 and the table's bill, and takes the first
            // one, which here can only be Cucina.
            KitchenMonitor cucina = db.getKitchenMonitorsByIDs(db.getIdKitchenMonitors(30, 7, tavolo.getnConto())).get(0);

            assertTrue(new KitchenMonitorsController(cucina, app).sendComanda(new Cassiere(new JSONObject().put("nominativo", "Anna")), tavolo,
                    new Sala(7, "Sala", 0, 1, 0, 0, false, 1), tavolo.getnConto(), 1, false, null));

            JSONObject comanda = monitor.received().get(0);
            assertEquals("/Comanda/AddUpdate", comanda.getString("path"));
            JSONArray dettaglio = comanda.getJSONArray("dettaglio");
            // Two rows were added but only one reaches the monitor: the pasta is product 5, while
            // the beer's product 6 has no route.
            assertEquals(1, dettaglio.length());
            assertEquals("Pasta al pomodoro", dettaglio.getJSONObject(0).getString("descrizione"));
        }
    }

    @Test(timeout = 60000)
    public void anOrderForAMonitorThatIsOffIsNotReportedAsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(app);
        KitchenMonitorStandIn monitor = new KitchenMonitorStandIn();
        int port = monitor.port();
        // Takes a port the monitor had opened and then closes it, so the address points at a port
        // nobody is listening on.
        monitor.close();
        db.importSyncFile("tavoli.json", "[{\"id\":30,\"descrizione\":\"T30\",\"forma\":0,\"id_sala\":7,\"ordinamento\":1}]");
        db.importSyncFile("kitchen_monitors.json", "[{\"id\":1,\"descrizione\":\"Cucina\",\"ip_address\":\"127.0.0.1\",\"port\":" + port + "}]");
        db.importSyncFile("kitchen_monitors_products.json", "[{\"id\":1,\"id_prodotto\":5,\"id_kitchen_monitor\":1}]");
        Tavolo tavolo = db.getTavoloById(30);
        tavolo.setRiferimentoComanda(new RiferimentoComanda("t1", SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, ""));
        db.newMovimentoRisto(linea(tavolo, 5, "Pasta al pomodoro"));
        KitchenMonitor cucina = db.getKitchenMonitorsByIDs(db.getIdKitchenMonitors(30, 7, tavolo.getnConto())).get(0);

        assertFalse(new KitchenMonitorsController(cucina, app).sendComanda(new Cassiere(new JSONObject().put("nominativo", "Anna")), tavolo,
                new Sala(7, "Sala", 0, 1, 0, 0, false, 1), tavolo.getnConto(), 1, false, null));
    }

    /**
     * Builds one order row for the given product and description on the table's id, room and bill
     * number. Every other argument is fixed, and the row reuses the description as its second
     * text.
     */
    private static MovimentoRisto linea(Tavolo t, long idProdotto, String descrizione) {
        return new MovimentoRisto(idProdotto, 1, 0, 1, 4, 0, 0, 0, t.getId(), t.getIdSala(), "P", descrizione, descrizione, "", "", 0, 1, 8, 8, 8,
                "", "", "", t.getnConto(), 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0);
    }
}
