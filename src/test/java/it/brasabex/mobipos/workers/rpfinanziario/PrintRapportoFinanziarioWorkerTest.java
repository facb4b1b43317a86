/*
 * Stores a day of sales, card issues and card spends in the database. It computes the day's
 * financial report with getRapportoFinanziario and checks its totals.
 * PrintRapportoFinanziarioWorker then sends the report to local printer servers for the TERMICA80,
 * AXONSF20 and EPSONFP81 models, and each test idles the main looper until a marker late in the
 * print arrives or the completion dialog shows. The last test starts RapportoFinanziarioActivity,
 * waits for the static report it fills, and exports its cash movements with ExcelController. Setup
 * and teardown are delegated to a TavoloActivityTest instance.
 */
package it.brasabex.mobipos.workers.rpfinanziario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.RapportoFinanziarioActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.ExcelController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFPayCardGiorni;
import it.brasabex.stubs.printers.EpsonFP81IIStandIn;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.stubs.printers.SF20StandIn;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * The financial report of a day, computed from the sales stored at the till (payment forms, VAT
 * rates, gift and prepaid cards issued and spent), is printed to its end on the ESC/POS printer
 * and the SF20 stand-ins, its refunds with their euro total on the Epson FP81II; the report's cash
 * movements are exported to an Excel file.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintRapportoFinanziarioWorkerTest {
    /**
     * Its setUp and tearDown are called from this class's own, so both classes share one fixture.
     */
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
        // The same date goes into every date field and the same total into each amount field it
        // fills, with the movement type passed through.
        return new Venban(0L, 1, 1, 1, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 2, totale, 0, 1, 1, tipoMovimento, "", totale, 0, 0, 0, 0, 0, 0, 1, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    /** A sale of the day with one row of the given kind, VAT rate and total; paid cash for its total. */
    private long sale(double totale, String tipo, int idIva, double rigo) {
        // Every sale is stamped at one fixed time on the reported day, so the day filter takes
        // them all in.
        String data = "2026-03-02 09:15:00";
        long id = db.newVenban(venban(data, totale, "SC"));
        // The row repeats the VAT id, the amount and the kind across their fields, and the kind
        // also serves as both descriptions.
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, tipo, idIva, idIva, 0, 1, 0, 1, "", "", data, data, 0, 1, rigo, rigo, rigo, tipo, tipo,
                0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        return id;
    }

    /**
     * Two cash sales at 10% VAT, a gift card and a prepaid card issued for cash, and a 22% sale
     * paid by each card (the card row takes the sale's total to nothing), the day's report
     * filtered apart from the next day's sale.
     */
    private ItemCompleteRapportoFinanziario reportOfTheCardsDay(FilterRapportoFinanziario filter) {
        sale(3.9, "VE", 1, 3.9);
        sale(2.7, "VE", 1, 2.7);
        sale(20, "GC", 0, 20);
        sale(10, "PC", 0, 10);
        // Header total 0: the 22% row of 5 is balanced below by a GF row of -5, the part spent by
        // gift card.
        long gift = sale(0, "VE", 2, 5);
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, gift, "GF", 0, 0, 0, 0, 0, 1, "", "", "", "", 0, 1, -5, -5, -5, "Gift card", "GIFT CARD",
                0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        long prepagata = sale(0, "VE", 2, 3);
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, prepagata, "PP", 0, 0, 0, 0, 0, 1, "", "", "", "", 0, 1, -3, -3, -3, "Prepagata", "PREPAGATA",
                0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        // A sale of 100 on the following day, which the day filter must leave out.
        db.newVenban(venban("2026-03-03 10:00:00", 100, "SC"));
        return db.getRapportoFinanziario(filter, 0);
    }

    private static FilterRapportoFinanziario day() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Start and end are the same day, so the report covers that day only.
        return new FilterRapportoFinanziario(0, 0, 0, day.parse("2026-03-02"), 0, day.parse("2026-03-02"), 0);
    }

    @Test(timeout = 60000)
    public void reportOfTheDayIsPrinted() throws Exception {
        FilterRapportoFinanziario filter = day();
        ItemCompleteRapportoFinanziario rf = reportOfTheCardsDay(filter);

        StringBuilder forme = new StringBuilder();
        for (ItemRFFormePagamento forma : rf.getFormePagamento())
            forme.append(forma.getTipoPagamento()).append(' ').append(forma.getValore()).append(' ').append((int) forma.getCorrispettivoNonPagato()).append(';');
        // Cash is 3.9 + 2.7 + 20 + 10 = 36.6; the 5 and 3 spent by card are marked 1, not paid in
        // cash.
        assertEquals("Contanti 36.6 0;GIFT CARD 5.0 1;PREPAGATA 3.0 1;", forme.toString());
        assertEquals(36.6, rf.getTotaleCorrispettiviIncassati(), 0.001);
        assertEquals(8, rf.getTotaleCorrispettiviNonRiscossi(), 0.001);
        // 36.6 collected plus 8 (5 + 3) not collected gives 44.6.
        assertEquals(44.6, rf.getTotaleInCassa(), 0.001);
        assertEquals(2, rf.getAliquoteIva().size());
        assertEquals(6.6, rf.getAliquoteIva().get(0).getTotale(), 0.001);
        // 6.6 at 10% VAT included: 6.6 / 1.1 = 6.0, leaving 0.6 of VAT.
        assertEquals(0.6, rf.getAliquoteIva().get(0).getTotaleIva(), 0.001);
        // The two card-paid rows give 8 at 22%: 8 / 1.22 ≈ 6.56, so the VAT is about 1.44.
        assertEquals(1.44, rf.getCorrispettivi().get(22.0).getTotaleIva(), 0.001);
        ItemRFPayCardGiorni gift = rf.getItemRFGiftGiorni().get(0);
        // One gift card issued for 20 and one sale spending 5 of it; the prepaid card below is
        // issued for 10 with 3 spent.
        assertEquals("1 20.0 1 5.0", gift.getNumScontriniEmessi() + " " + gift.getTotaleEmessi() + " " + gift.getNumScontriniRiscossi() + " " + gift.getTotaleRiscossi());
        ItemRFPayCardGiorni prepagate = rf.getItemRFPrepagateGiorni().get(0);
        assertEquals("1 10.0 1 3.0", prepagate.getNumScontriniEmessi() + " " + prepagate.getTotaleEmessi() + " " + prepagate.getNumScontriniRiscossi() + " " + prepagate.getTotaleRiscossi());

        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            new PrintRapportoFinanziarioWorker(activity, new Cassiere(new JSONObject().put("nominativo", "Mario Rossi")),
                    new ModelPrinter(ModelloEcr.TERMICA80, "127.0.0.1"), rf, filter).execute();
            // ISO-8859-1 maps each byte to one char, so the printer's control bytes never break
            // decoding; the pattern waits for the filter line and the marker after it, which
            // arrive late in the print.
            while (!new String(printer.received(), StandardCharsets.ISO_8859_1).matches("(?s).*Filtro: cassiere.*-00000000.*")) {
                // idleFor also advances the looper's clock, so delayed messages from the worker
                // get to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            String stampa = new String(printer.received(), StandardCharsets.ISO_8859_1);
            // 136,60 would appear if the next day's 100 were counted: 36.6 + 100.
            assertTrue(stampa, stampa.contains("36,60") && stampa.contains("GIFT CARD") && !stampa.contains("136,60"));
        }
    }

    @Test(timeout = 60000)
    public void reportOfTheDayIsPrintedToItsEndOnTheFiscalPrinter() throws Exception {
        FilterRapportoFinanziario filter = day();
        ItemCompleteRapportoFinanziario rf = reportOfTheCardsDay(filter);

        try (SF20StandIn sf20 = new SF20StandIn()) {
            new PrintRapportoFinanziarioWorker(activity, db.getFirstCassiere(), new ModelPrinter(ModelloEcr.AXONSF20, "127.0.0.1"), rf, filter).execute();
            // The line starting "Stampato il" comes at the end of the print, so once it is there
            // the lines before it are too.
            while (sf20.lines().stream().noneMatch(l -> l.startsWith("Stampato il"))) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // The gift card row shows the 5 spent, written with the comma decimal the printed
            // lines use.
            assertTrue(sf20.lines().toString(), sf20.lines().stream().anyMatch(l -> l.startsWith("GIFT CARD") && l.endsWith("5,00")));
        }
    }

    @Test(timeout = 60000)
    public void reportOfTheDayIsAcceptedByTheEpsonPrinter() throws Exception {
        FilterRapportoFinanziario filter = day();
        ItemCompleteRapportoFinanziario rf = reportOfTheCardsDay(filter);

        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            new PrintRapportoFinanziarioWorker(activity, db.getFirstCassiere(), new ModelPrinter(ModelloEcr.EPSONFP81, epson.address()), rf, filter).execute();
            android.app.Dialog shown;
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                shown = ShadowDialog.getLatestDialog();
            } while (shown == null || shown.findViewById(R.id.txtCustomMessage) == null);
            assertEquals(activity.getString(R.string.printComplet), ((TextView) shown.findViewById(R.id.txtCustomMessage)).getText().toString());
        }
    }

    @Test(timeout = 60000)
    public void theRefundsOnTheEpsonReportShowTheirEuroTotal() throws Exception {
        FilterRapportoFinanziario filter = day();
        long id = sale(4.8, "VE", 1, 4.8);
        // Marks the sale's only row as refunded, so the report carries 4.8 of refunds.
        db.setRefundVenbanRows(db.getVenbanRowsBy(id).toValueList().get(0));
        ItemCompleteRapportoFinanziario rf = db.getRapportoFinanziario(filter, 0);

        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            new PrintRapportoFinanziarioWorker(activity, db.getFirstCassiere(), new ModelPrinter(ModelloEcr.EPSONFP81, epson.address()), rf, filter).execute();
            // The RESI element must be followed directly by the total line: the label left-aligned
            // in 32 characters and the amount right-aligned in 14.
            String resi = "data=\"RESI\" /><printNormal operator=\"1\" font=\"1\" data=\"" + String.format("%-32s%14s", "TOTALE EURO", Utils.decimalFormat(4.8));
            while (epson.received().stream().noneMatch(b -> b.contains("data=\"RESI\""))) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // Any buffer holding RESI ends the wait, but the total must sit in a buffer right
            // after the RESI element.
            assertTrue(epson.received().toString(), epson.received().stream().anyMatch(b -> b.contains(resi)));
        }
    }

    @Test(timeout = 60000)
    public void theReportsCashMovementsAreExportedToAnExcelFile() throws Exception {
        String oggi = DateController.internTodayDate();
        db.newMovimentoCassa(new MovimentiCassa("Fondo cassa", oggi, "08:00", MovimentiCassa.TIPO_FONDOCASSA, 1, 100), false);
        // The cash fund is dated today and the withdrawal on another day.
        db.newMovimentoCassa(new MovimentiCassa("Prelievo", "2026-03-02", "09:00", MovimentiCassa.TIPO_PRELIEVO, 1, 40), false);
        // Cleared so the loop below waits for the activity to load its own report instead of
        // finding one left over.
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
        // jxl takes the column first, then the row: columns 2 and 3 of row 5 hold the first
        // movement's description and amount.
        assertEquals("Fondo cassa", sheet.getCell(2, 5).getContents());
        assertEquals(100, ((NumberCell) sheet.getCell(3, 5)).getValue(), 0.001);
        // Six rows mean five before the movements and a single movement row, so the withdrawal on
        // the other day is not exported.
        assertEquals(6, sheet.getRows());
    }
}
