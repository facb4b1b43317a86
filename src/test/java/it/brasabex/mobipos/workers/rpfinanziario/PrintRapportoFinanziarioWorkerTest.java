package it.brasabex.mobipos.workers.rpfinanziario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import it.brasabex.mobipos.activities.RapportoFinanziarioActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.ExcelController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The financial report of a day, computed from the sales stored at the till, is printed on the
 * ESC/POS printer stand-in; the report's cash movements are exported to an Excel file.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintRapportoFinanziarioWorkerTest {
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    private static Venban venban(String data, double totale, String tipoMovimento) {
        return new Venban(0L, 1, 1, 1, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 2, totale, 0, 1, 1, tipoMovimento, "", totale, 0, 0, 0, 0, 0, 0, 1, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Test(timeout = 60000)
    public void reportOfTheDayIsPrinted() throws Exception {
        db.newVenban(venban("2026-03-02 09:15:00", 10, "SC"));
        db.newVenban(venban("2026-03-02 11:40:00", 5.5, "SC"));
        db.newVenban(venban("2026-03-03 10:00:00", 100, "SC"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        FilterRapportoFinanziario filter = new FilterRapportoFinanziario(0, 0, 0, day.parse("2026-03-02"), 0, day.parse("2026-03-02"), 0);

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            new PrintRapportoFinanziarioWorker(activity, new Cassiere(new JSONObject().put("nominativo", "Mario Rossi")),
                    new ModelPrinter(ModelloEcr.TERMICA80, "127.0.0.1"), db.getRapportoFinanziario(filter, 0), filter).execute();
            while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("15,50")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertTrue(!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("115,50"));
        }
    }

    @Test(timeout = 60000)
    public void theReportsCashMovementsAreExportedToAnExcelFile() throws Exception {
        String oggi = DateController.internTodayDate();
        db.newMovimentoCassa(new MovimentiCassa("Fondo cassa", oggi, "08:00", MovimentiCassa.TIPO_FONDOCASSA, 1, 100), false);
        db.newMovimentoCassa(new MovimentiCassa("Prelievo", "2026-03-02", "09:00", MovimentiCassa.TIPO_PRELIEVO, 1, 40), false);
        RapportoFinanziarioActivity.itemRapporto = null;
        Robolectric.buildActivity(RapportoFinanziarioActivity.class, new Intent(activity, RapportoFinanziarioActivity.class)
                .putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere())).setup();
        while (RapportoFinanziarioActivity.itemRapporto == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        String file = new ExcelController(activity).esportaMovimentiCassa("rapporto.xls", RapportoFinanziarioActivity.dalPeriodo,
                RapportoFinanziarioActivity.dalPeriodo, RapportoFinanziarioActivity.alPeriodo, RapportoFinanziarioActivity.itemRapporto.getMovimentiCassa());
        Sheet sheet = Workbook.getWorkbook(new File(file)).getSheet(0);
        assertEquals("Fondo cassa", sheet.getCell(2, 5).getContents());
        assertEquals(100, ((NumberCell) sheet.getCell(3, 5)).getValue(), 0.001);
        assertEquals(6, sheet.getRows());
    }
}
