/*
 * Stores two waste records with different reasons and lists today's records through the database.
 * The list restricted to one reason is printed with PrintMovimentiScartoInPeriodWorker on a
 * TERMICA80 printer at the local host, and the printed record is then deleted. The start helper's
 * setUp runs before the EscPosPrinterStandIn is opened, and its tearDown runs after the printer is
 * closed. The worker runs asynchronously, so the test pumps the main looper until the expected
 * product shows up in the received bytes.
 */
package it.brasabex.mobipos.workers.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.utilslibrary.DateController;

import java.nio.charset.StandardCharsets;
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
 * Waste recorded at the till is listed by reason and day, printed for the period on the ESC/POS
 * printer stand-in, and deleted with its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintMovimentiScartoInPeriodWorkerTest {
    /**
     * Used only for its setUp and tearDown, which bracket every test in this class.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private EscPosPrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        printer = new EscPosPrinterStandIn();
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
        start.tearDown();
    }

    /**
     * Builds a waste record dated today with a single row. The row's second amount is qty times
     * 1.2, so qty 3 gives 3.6.
     */
    private Scarto scarto(int idCausale, String prodotto, double qty) {
        Scarto scarto = new Scarto(0L, 1, DateController.internToday(), 0, "Mario Rossi", new ScartoCausale(idCausale, ""));
        ArrayList<ScartoRiga> righe = new ArrayList<>();
        righe.add(new ScartoRiga(0L, 1, prodotto, "PZ", 1, qty, qty * 1.2, "VE"));
        scarto.setRigheScarto(righe);
        return scarto;
    }

    @Test(timeout = 60000)
    public void wasteOfThePeriodListedPrintedAndDeleted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);

        assertTrue(db.newScarto(scarto(1, "Cornetto vuoto", 3)));
        assertTrue(db.newScarto(scarto(2, "Bicchiere birra", 1)));
        String oggi = DateController.internTodayDate();
        // The filter runs from today to today, and its third argument is 1, the reason id of the
        // first record. The list it returns holds only that record, with total quantity 3.
        FilterItemMovimentiScarto filtro = new FilterItemMovimentiScarto(oggi, oggi, 1, 0);
        ArrayList<Scarto> scarti = db.getElencoMovimentiScarto(0, filtro, true).valueAt(0);
        assertEquals(1, scarti.size());
        // The helper gives the reason an empty description, so this text comes from the database's
        // own entry for reason 1.
        assertEquals("Prodotto scaduto", scarti.get(0).getScartoCausale().getDescrizione());
        assertEquals(3, scarti.get(0).getQtyTotale(), 0.001);
        // With the two-argument filter, the first key of the result is 2.
        assertEquals(2, db.getElencoMovimentiScarto(10, new FilterItemMovimentiScarto(oggi, oggi), false).keyAt(0));

        new PrintMovimentiScartoInPeriodWorker(activity, scarti, new ModelPrinter(ModelloScarto.TERMICA80, "127.0.0.1"), filtro,
                new Cassiere(new JSONObject().put("nominativo", "Mario Rossi"))).execute();
        // The bytes are decoded as ISO-8859-1 so that each byte maps to one character. Idling the
        // main looper lets the worker's posted steps run. The loop ends only on a match or at the
        // 60 s timeout.
        while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Cornetto vuoto")) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The second record was never in the list given to the worker, so its product must be
        // absent from the print.
        assertTrue(!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Bicchiere birra"));

        assertTrue(db.deleteMovimentoScarto(scarti.get(0)));
        assertEquals(null, db.getMovimentoScartoById(scarti.get(0).getId()));
    }
}
