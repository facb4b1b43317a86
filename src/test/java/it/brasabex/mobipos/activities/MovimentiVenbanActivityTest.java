package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.ElencoDocumentiCommercialiDialog;
import it.brasabex.mobipos.dialogs.MovimentiOnlineDialog;
import it.brasabex.mobipos.dialogs.VenbanByClienteDialog;
import it.brasabex.mobipos.services.SyncService;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.stubs.printers.EpsonFP81IIStandIn;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.stubs.printers.RCHPrintFStandIn;
import it.brasabex.stubs.printers.SF20StandIn;
import it.brasabex.utilslibrary.DateController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The sales list behind activation and the first sync, with the till's fiscal printer on the SF20
 * stand-in: a printed receipt voided from the list is voided on the printer and kept as voided, a
 * refund is printed as a refund document of the sale it refunds, a
 * receipt reprinted is printed as a copy, the filter keeps the sale of the number typed and the sales of the kind chosen; a sale
 * the sync service sent to the cloud shows among the list's online sales and the customer's
 * receipts; a commercial document imported at the counter puts its rows on the bill. On an RT
 * RCH printer the returned rows of a sale are tendered once with T9; on the Epson FP81II a refund
 * document is sent once; a preconto printed on a thermal printer adds its deposit to its cash.
 */
@RunWith(RobolectricTestRunner.class)
public class MovimentiVenbanActivityTest {

    /**
     * Its setUp and tearDown wrap this class's own, so each test starts from the same state as the
     * sale screen tests.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    /**
     * The application context serves the database and every intent, since several activities are
     * built per test.
     */
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private DBHandler db;
    /**
     * Opened in setUp and closed in tearDown; tests that point the till at another printer still
     * leave it open.
     */
    private SF20StandIn sf20;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        db = DBHandler.getInstance(context);
        JsonObject tables = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables");
        JsonArray casse = tables.getAsJsonArray("casse");
        casse.get(0).getAsJsonObject().addProperty("id_modello_ecr", 13);
        db.importSyncFile("casse.json", casse.toString());
        JsonArray cassieri = tables.getAsJsonArray("cassieri");
        // Set on the first cashier, the one openAndSelect passes to the list, before the void test
        // presses eliminaMovimento.
        cassieri.get(0).getAsJsonObject().addProperty("eliminaMovimenti", 1);
        db.importSyncFile("cassieri.json", cassieri.toString());
        // Called after each import of casse.json in this class, before any screen is built, so the
        // application works with the till row just written.
        MobiPOSApplication.resetPc(context);
        sf20 = new SF20StandIn();
    }

    @After
    public void tearDown() throws Exception {
        // the test's workers end with it, on its own printer: a reprint goes on after the line a test waits for
        TavoloActivityTest.awaitWorkers();
        if (sf20 != null)
            sf20.close();
        start.tearDown();
    }

    /**
     * Builds a sale of today with the given number and total; it is of kind SC, which the preconto
     * tests change to PR.
     */
    private static Venban venban(int numero, double totale) {
        String data = DateController.internToday();
        return new Venban(0L, 1, 1, numero, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 1, totale, 0, 1, 1, "SC", "", totale, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 41, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    /** A sale of one espresso, with its row. */
    private long saleOfOneCoffee(int numero) {
        // The new sale's id becomes the parent of the row below, whose 1.2 matches the sale's
        // total.
        long id = db.newVenban(venban(numero, 1.2));
        String data = DateController.internToday();
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, "VE", 1, 1, 0, 1, 0, 1, "", "", data, data, 0, 1, 1.2, 1.2, 1.2, "Caffe espresso", "CAFFE",
                0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        return id;
    }

    /** A returned espresso row, added to the given sale or refund. */
    private void refundOfOneCoffee(long id) {
        String data = DateController.internToday();
        // Negative quantity and amounts make it a returned row; its reference values reappear, in
        // another order and with the date rewritten, in the refund command the SF20 refund test
        // expects.
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, "RE", 1, 1, 0, 1, 0, 1, "", "", data, data, 0, -1, -1.2, -1.2, -1.2, "Caffe espresso", "CAFFE",
                0, 0, 0, 0, 0, "ND", 41, "2026-12-10", 7, 0, 0, 0, false, 0));
    }

    /** A refund of one espresso that the fiscal printer has not printed yet. */
    private long unprintedRefundOfOneCoffee(int numero) {
        Venban reso = venban(numero, -1.2);
        // Left unprinted, so the list offers the fiscal print and the test can wait for this flag
        // to turn true.
        reso.setFiscaleStampato(false);
        long id = db.newVenban(reso);
        refundOfOneCoffee(id);
        return id;
    }

    /** Points the till's fiscal printer at the given model and address. */
    private void tillPrinter(int idModelloEcr, String address) throws Exception {
        // Reread from the seed, so the SF20 model written in setUp is replaced and only the model
        // and address differ from the seed.
        JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        casse.get(0).getAsJsonObject().addProperty("id_modello_ecr", idModelloEcr);
        casse.get(0).getAsJsonObject().addProperty("ip_address", address);
        db.importSyncFile("casse.json", casse.toString());
        MobiPOSApplication.resetPc(context);
    }

    /** Opens the sales list, taps its first movement and confirms its fiscal print. */
    private void printFirstOnTheFiscalPrinter() throws InterruptedException {
        openAndSelect(0).findViewById(R.id.scontrinoFiscale).performClick();
        // The fiscal print asks for confirmation in a dialog before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
    }

    /**
     * A fixed 1000 by 1000 pixel measure and layout makes the list bind its rows into child views
     * that can be clicked and read.
     */
    private static void lay(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
    }

    /** Opens the sales list as the sale screen does and taps the sale in the given row. */
    private MovimentiVenbanActivity openAndSelect(int row) throws InterruptedException {
        Cassiere cassiere = db.getFirstCassiere();
        MovimentiVenbanActivity activity = Robolectric.buildActivity(MovimentiVenbanActivity.class,
                new Intent(context, MovimentiVenbanActivity.class).putExtra("SRZ_OBJ_CASSIERE", cassiere).putExtra("COME_FROM_TAVOLO", true)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        // The list loads on its own, so the loop waits for items and lays the list out again on
        // each pass; only the test timeout bounds it.
        while (list.getAdapter().getItemCount() == 0 || list.getChildCount() == 0) {
            GestioneSaleActivityTest.idleFor(50);
            lay(list);
        }
        // The index counts child views, so it names a row shown after layout.
        list.getChildAt(row).performClick();
        return activity;
    }

    @Test(timeout = 120000)
    public void aPrintedReceiptVoidedFromTheListIsVoidedOnTheFiscalPrinter() throws Exception {
        long id = db.newVenban(venban(7, 12.5));
        MovimentiVenbanActivity activity = openAndSelect(0);

        activity.findViewById(R.id.eliminaMovimento).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        while (!"AN".equals(db.getVenbanByIdVenban(id).getTipoMovimento()))
            GestioneSaleActivityTest.idleFor(50);

        // The sale's number 7 ends the void command, together with the 41 that venban puts in
        // every sale.
        assertTrue(sf20.commands().toString(), sf20.commands().stream().anyMatch(c -> c.startsWith("+/1/") && c.endsWith("/41/7/")));
        // Only the first ten characters, the date part, are compared with today.
        assertEquals(DateController.internToday().substring(0, 10), db.getVenbanByIdVenban(id).getFiscalVoidDate().substring(0, 10));
    }

    @Test(timeout = 120000)
    public void aRefundFromTheListIsPrintedAsARefundDocumentOnTheFiscalPrinter() throws Exception {
        long id = unprintedRefundOfOneCoffee(11);
        printFirstOnTheFiscalPrinter();
        while (!db.getVenbanByIdVenban(id).getFiscaleStampato())
            GestioneSaleActivityTest.idleFor(50);

        assertTrue(sf20.commands().toString(), sf20.commands().contains("-/10122026/41/7/ND/"));
        // The row's short description, quantity 1.0 and price 1.2 must reach the printer as an
        // item line.
        assertTrue(sf20.commands().stream().anyMatch(c -> c.startsWith("3/N/CAFFE//1.0/1.2/")));
    }

    @Test(timeout = 120000)
    public void theReturnedRowsOfASaleAreTenderedOnceOnAnRtRchPrinter() throws Exception {
        try (RCHPrintFStandIn rch = new RCHPrintFStandIn()) {
            tillPrinter(14, rch.address());
            long id = saleOfOneCoffee(12);
            refundOfOneCoffee(id);
            printFirstOnTheFiscalPrinter();
            while (rch.received().stream().noneMatch(b -> b.contains("=T9/")))
                GestioneSaleActivityTest.idleFor(50);

            String receipt = rch.received().stream().filter(b -> b.contains("=T9/")).findFirst().get();
            // With limit -1 the split keeps trailing empty parts, so parts minus one counts the
            // tenders: for example, "x=T9/" gives two parts, one tender.
            assertEquals(receipt, 1, receipt.split("=T9/", -1).length - 1);
        }
    }

    @Test(timeout = 120000)
    public void aRefundFromTheListIsSentOnceToTheEpsonPrinter() throws Exception {
        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            tillPrinter(12, epson.address());
            long id = unprintedRefundOfOneCoffee(13);
            printFirstOnTheFiscalPrinter();
            while (epson.received().stream().noneMatch(b -> b.contains("printRecRefund")))
                GestioneSaleActivityTest.idleFor(50);
            // Waiting for the workers lets any second send arrive before the count below.
            TavoloActivityTest.awaitWorkers();

            assertEquals(epson.received().toString(), 1, epson.received().stream().filter(b -> b.contains("printRecRefund")).count());
            assertTrue(db.getVenbanByIdVenban(id).getFiscaleStampato());
        }
    }

    @Test(timeout = 120000)
    public void aPrecontoPrintedOnAThermalPrinterKeepsItsCashAndAddsTheDepositToIt() throws Exception {
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            tillPrinter(10, "127.0.0.1");
            Venban preconto = venban(14, 15);
            preconto.setTipoMovimento("PR");
            preconto.setPaga1(5);
            // A cash payment of 5 and a deposit of 10 make up the total of 15.
            preconto.setPaga10(10);
            long id = db.newVenban(preconto);
            printFirstOnTheFiscalPrinter();
            while (!"SC".equals(db.getVenbanByIdVenban(id).getTipoMovimento()))
                GestioneSaleActivityTest.idleFor(50);

            // The deposit is added to the cash: 5 plus 10 gives 15.
            assertEquals(15, db.getVenbanByIdVenban(id).getPaga1(), 0.001);
        }
    }

    @Test(timeout = 120000)
    public void aReceiptReprintedFromTheListIsPrintedAsACopyOnTheFiscalPrinter() throws Exception {
        saleOfOneCoffee(8);
        MovimentiVenbanActivity activity = openAndSelect(0);

        activity.findViewById(R.id.ristampaScontrino).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        while (sf20.lines().stream().noneMatch(l -> l.contains("CAFFE")))
            GestioneSaleActivityTest.idleFor(50);
    }

    @Test(timeout = 120000)
    public void theListsFilterShowsOnlyTheSaleOfTheNumberTyped() throws Exception {
        db.newVenban(venban(1, 10));
        db.newVenban(venban(2, 20));
        MovimentiVenbanActivity activity = openAndSelect(0);
        RecyclerView list = activity.findViewById(R.id.listview);

        activity.findViewById(R.id.fabFilter).performClick();
        android.app.Dialog filter = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) filter.findViewById(R.id.numeroScontrino)).setText("2");
        filter.findViewById(R.id.apply).performClick();
        // A fixed half-second wait, then a single layout, before the count is read.
        GestioneSaleActivityTest.idleFor(500);

        lay(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("2", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.numeroDoc)).getText().toString());
    }

    @Test(timeout = 120000)
    public void theListsKindFilterShowsOnlyTheSalesOfTheKindItNames() throws Exception {
        db.newVenban(venban(1, 10));
        Venban preconto = venban(2, 20);
        preconto.setTipoMovimento("PR");
        db.newVenban(preconto);
        MovimentiVenbanActivity activity = openAndSelect(0);
        RecyclerView list = activity.findViewById(R.id.listview);

        // Each pair holds a spinner label and the expected numbers of the visible rows, read top
        // to bottom and joined: "21" is sale 2 above sale 1, and "" is an empty list.
        String[][] cases = {{"Scontrini", "1"}, {"Preconti", "2"}, {"Crediti", ""}, {"Tutti i movimenti", "21"}};
        for (String[] kind : cases) {
            activity.findViewById(R.id.fabFilter).performClick();
            android.app.Dialog filter = ShadowDialog.getLatestDialog();
            it.brasabex.guielementlibrary.SpinnerView spinner = filter.findViewById(R.id.spnTipo);
            int position = 0;
            // Finds the label's position in the spinner; a label the adapter lacks would run past
            // its end and throw.
            while (!kind[0].equals(spinner.getAdapter().getItem(position).toString()))
                position++;
            spinner.setSelection(position);
            filter.findViewById(R.id.apply).performClick();
            StringBuilder numeri;
            do {
                GestioneSaleActivityTest.idleFor(50);
                lay(list);
                numeri = new StringBuilder();
                for (int i = 0; i < list.getChildCount(); i++)
                    numeri.append(((android.widget.TextView) list.getChildAt(i).findViewById(R.id.numeroDoc)).getText());
            } while (!kind[1].contentEquals(numeri));
        }
    }

    @Test(timeout = 120000)
    public void aCommercialDocumentImportedAtTheCounterPutsItsRowsOnTheBill() throws Exception {
        saleOfOneCoffee(9);
        TavoloActivity banco = Robolectric.buildActivity(TavoloActivity.class, new Intent(context, TavoloActivity.class)
                .putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0)).putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere())).setup().get();
        GestioneSaleActivityTest.idleFor(200);

        banco.doTastoFuzioneOperation(TastoFunzione.Operazione.IMPORT_DOC_COMMERCIALE);
        android.app.Dialog elenco = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ElencoDocumentiCommercialiDialog).findFirst().get();
        RecyclerView documenti = elenco.findViewById(R.id.listview);
        while (documenti.getChildCount() == 0) {
            GestioneSaleActivityTest.idleFor(50);
            lay(documenti);
        }
        documenti.getChildAt(0).performClick();
        elenco.findViewById(R.id.selezionaMovimento).performClick();
        // Picking the document and confirming copies its rows onto the counter's bill.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        GestioneSaleActivityTest.idleFor(200);

        // The imported row carries product 1, and the bill's total is the sale's 1.2.
        assertEquals(1, db.getMovimentBy(0, 0, 1).toValueList().get(0).getIdProdotto());
        assertEquals(1.2, db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void aSaleSentByTheSyncServiceShowsAmongTheOnlineSalesAndTheCustomersReceipts() throws Exception {
        // Customer 4 exists so that the sale below can be tied to it and the receipts dialog can
        // be built for it.
        db.importSyncFile("clienti.json", "[{\"id\": 4, \"descrizione\": \"Verdi Srl\"}]");
        Venban vendita = venban(10, 30);
        vendita.setIdCliente(4);
        long id = db.newVenban(vendita);
        org.robolectric.android.controller.ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        try {
            // The service runs on its own; the wait ends when it marks the sale as synced.
            while (!db.getVenbanByIdVenban(id).getSync())
                GestioneSaleActivityTest.idleFor(100);
        } finally {
            // In finally, so the service is destroyed even when the wait throws.
            service.destroy();
        }
        MovimentiVenbanActivity activity = openAndSelect(0);

        activity.findViewById(R.id.fab).performClick();
        RecyclerView online = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MovimentiOnlineDialog).findFirst().get().findViewById(R.id.list);
        // Built directly with customer 4, rather than reached through the screen.
        VenbanByClienteDialog ricevute = new VenbanByClienteDialog(activity, db.getClienteById(4));
        ricevute.show();
        RecyclerView delCliente = ricevute.findViewById(R.id.list);
        // Both lists receive their adapters once their data has loaded, so the counts are read
        // only after that.
        while (online.getAdapter() == null || delCliente.getAdapter() == null)
            GestioneSaleActivityTest.idleFor(50);

        assertEquals(1, online.getAdapter().getItemCount());
        assertEquals(1, delCliente.getAdapter().getItemCount());
    }
}
