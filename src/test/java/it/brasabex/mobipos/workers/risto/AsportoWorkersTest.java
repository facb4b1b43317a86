package it.brasabex.mobipos.workers.risto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Take-away orders saved through their workers: each gets the next number of its delivery day and
 * shows in that day's calendar; an edited one keeps its number; a deleted one leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class AsportoWorkersTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    private static void run(java.util.function.Consumer<IClickCondSaleHandler> worker) throws InterruptedException {
        boolean[] done = {false};
        worker.accept(new IClickCondSaleHandler() {
            @Override
            public void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> status) {
                done[0] = true;
            }

            @Override
            public void errorOperation(String message) {
                throw new AssertionError(message);
            }
        });
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 60000)
    public void takeAwayOrdersAreNumberedByDayAndShowInTheCalendar() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        db.importSyncFile("casse.json", JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").get("casse").toString());
        db.newPuntoVendita(new PuntoVendita(1, "Bar Centrale", 1));
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                "http://127.0.0.1:1", 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);

        Asporto rossi = new Asporto("Rossi", 1, "2026-12-18 20:00:00", "", "Via Roma 1", "Luca", 1, 0, 0, 0);
        Asporto bianchi = new Asporto("Bianchi", 2, "2026-12-18 20:30:00", "", "", "", 0, 0, 0, 0);
        run(h -> new CreaModificaAsportoWorker(activity, rossi, h).execute());
        run(h -> new CreaModificaAsportoWorker(activity, bianchi, h).execute());

        FilterAsporto giorno = new FilterAsporto("2026-12-18", "2026-12-18", "", "", 0, 3, 0);
        ArrayList<Asporto> calendario = db.getAsporto(giorno);
        assertEquals(2, calendario.size());
        assertEquals(1, calendario.get(0).getNumero());
        assertEquals(2, calendario.get(1).getNumero());
        assertEquals("[Luca]", db.getRiderList().toString());

        Asporto spostato = new Asporto(calendario.get(0), "2026-12-18 21:00:00", "citofono", "Via Roma 1", "Luca", 1, 0, 0, 0);
        run(h -> new CreaModificaAsportoWorker(activity, spostato, h).execute());
        calendario = db.getAsporto(giorno);
        assertEquals("Bianchi", calendario.get(0).getDescrizione());
        assertEquals(1, calendario.get(1).getNumero());
        assertEquals("citofono", calendario.get(1).getNote());

        run(h -> new DeleteAsportoWorker(activity, rossi, h).execute());
        calendario = db.getAsporto(giorno);
        assertEquals(1, calendario.size());
        assertEquals("Bianchi", calendario.get(0).getDescrizione());
    }
}
