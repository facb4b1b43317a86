/*
 * Seeds tills, a shop and an activation, then drives CreaModificaAsportoWorker,
 * DeleteAsportoWorker and UpdateStatoAsportoWorker in sequence. After each step it reads the day's
 * take-aways back with getAsporto and a FilterAsporto. run waits for each worker's
 * completeOperation callback, so every step sees the previous step's data. A separate test imports
 * one time slot and traces canCreateAsportoInFascia through its return codes.
 */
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
import it.brasabex.mobipos.evalue.AsportoOrdinabileType;
import it.brasabex.mobipos.interfaces.IClickCondSaleHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;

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
 * shows in that day's calendar; an edited one keeps its number; a deleted one leaves it; one
 * closed by its receipt shows as such with the receipt's total. A time slot takes orders up to its
 * limit.
 */
@RunWith(RobolectricTestRunner.class)
public class AsportoWorkersTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    /**
     * A one-slot flag is set by completeOperation. The main looper is idled until it flips, and
     * errorOperation turns a reported error into an AssertionError.
     */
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
        // These resets run after the activation and shop inserts and before any worker starts.
        MobiPOSApplication.resetAo(activity);
        MobiPOSApplication.resetPc(activity);
        MobiPOSApplication.resetPv(activity);

        // Only this order carries a rider, so the rider list below holds exactly that one name.
        Asporto rossi = new Asporto("Rossi", 1, "2026-12-18 20:00:00", "", "Via Roma 1", "Luca", 1, 0, 0, 0);
        Asporto bianchi = new Asporto("Bianchi", 2, "2026-12-18 20:30:00", "", "", "", 0, 0, 0, 0);
        // Saved in this order, the two orders get numbers 1 and 2 for their delivery day.
        run(h -> new CreaModificaAsportoWorker(activity, rossi, h).execute());
        run(h -> new CreaModificaAsportoWorker(activity, bianchi, h).execute());

        FilterAsporto giorno = new FilterAsporto("2026-12-18", "2026-12-18", "", "", 0, 3, 0);
        ArrayList<Asporto> calendario = db.getAsporto(giorno);
        assertEquals(2, calendario.size());
        assertEquals(1, calendario.get(0).getNumero());
        assertEquals(2, calendario.get(1).getNumero());
        assertEquals("[Luca]", db.getRiderList().toString());

        // Built from the stored first order, so it keeps number 1 while its time moves to 21:00
        // and it gains a note. The list now starts with the 20:30 order, so it follows delivery
        // time here.
        Asporto spostato = new Asporto(calendario.get(0), "2026-12-18 21:00:00", "citofono", "Via Roma 1", "Luca", 1, 0, 0, 0);
        run(h -> new CreaModificaAsportoWorker(activity, spostato, h).execute());
        calendario = db.getAsporto(giorno);
        assertEquals("Bianchi", calendario.get(0).getDescrizione());
        assertEquals(1, calendario.get(1).getNumero());
        assertEquals("citofono", calendario.get(1).getNote());

        // Passes the same object that was given to the first create worker. The order it removes
        // is the one that was moved, leaving only the other order.
        run(h -> new DeleteAsportoWorker(activity, rossi, h).execute());
        calendario = db.getAsporto(giorno);
        assertEquals(1, calendario.size());
        assertEquals("Bianchi", calendario.get(0).getDescrizione());

        // A receipt with total 18, whose value the closed order must carry.
        Venban scontrino = new Venban(0L, 1, 1, 1, 1, 18, 0, 0, 0, 0, 0, 1, "2026-12-18", "2026-12-18", "2026-12-18", 2, 18, 0, 1, 0,
                "V", "", 18, 0, 0, 0, 0, 0, 0, 1, 1, "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "",
                new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
        // Marks the remaining order SCONTRINATO with the receipt.
        run(h -> new UpdateStatoAsportoWorker(activity, bianchi, Asporto.Stato.SCONTRINATO, scontrino, h).execute());
        // With the sixth filter argument at 0 the closed order no longer shows. With 1 it does,
        // carrying the receipt's total.
        assertEquals(0, db.getAsporto(new FilterAsporto("2026-12-18", "2026-12-18", "", "", 0, 0, 0)).size());
        calendario = db.getAsporto(new FilterAsporto("2026-12-18", "2026-12-18", "", "", 0, 1, 0));
        assertEquals(scontrino.getTotale(), calendario.get(0).getTotale(), 0);
    }

    @Test
    public void aFullTimeSlotTakesNoMoreOrders() throws Exception {
        DBHandler db = DBHandler.getInstance(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // One slot, from 20:00 to 21:00, with a limit of 1 order.
        db.importSyncFile("fasce_asporto.json", "[{\"id\":1,\"ora_inizio\":\"20:00\",\"ora_fine\":\"21:00\",\"qty\":1}]");
        Asporto rossi = new Asporto("Rossi", 1, "2026-12-18 20:00:00", "", "", "", 0, 0, 0, 0);
        // Stores one order at 20:00 directly through the database. The id it gets is read back
        // below through the same object.
        db.newUpdateAsporto(rossi, new PuntoCassa(1, 1, "Cassa 1"));

        // At 20:30 on the same day the slot already holds one order out of 1, giving -8. Passing
        // that order's own id gives 0, so the order being edited is not counted. Another day gives
        // 0. At 21:30, outside the slot, ORDINI gives -4, while NESSUNO gives 0.
        assertEquals(-8, db.canCreateAsportoInFascia(4, "2026-12-18", "20:30", 0, AsportoOrdinabileType.ORDINI));
        assertEquals(0, db.canCreateAsportoInFascia(4, "2026-12-18", "20:30", rossi.getId(), AsportoOrdinabileType.ORDINI));
        assertEquals(0, db.canCreateAsportoInFascia(5, "2026-12-19", "20:30", 0, AsportoOrdinabileType.ORDINI));
        assertEquals(-4, db.canCreateAsportoInFascia(4, "2026-12-18", "21:30", 0, AsportoOrdinabileType.ORDINI));
        assertEquals(0, db.canCreateAsportoInFascia(4, "2026-12-18", "21:30", 0, AsportoOrdinabileType.NESSUNO));
    }
}
