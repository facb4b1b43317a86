/*
 * Robolectric tests that open TavoloActivity with an intent and drive it through clicks, key
 * events, menu items and dialogs. Each test then checks the rows and totals stored through
 * DBHandler, the totals the screen reports, or the text the printer objects receive. Before each
 * test, setUp starts a local CloudServer and writes an activation that points at it. It then loads
 * that server's full archive, and tearDown undoes the app-wide state a test leaves behind. Many
 * tests import sync files directly to shape the catalogue, function keys, bills, price lists or
 * printers before the screen opens. The screen fills its grid, rows and dialogs from AsyncTask
 * workers, so the static helpers find views by product code or text by polling the main looper.
 */
package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The sale screen as login or the rooms map open it, behind activation and the first sync: at the
 * counter a product tapped, or scanned by its barcode, shows on the bill with its price as the
 * total, a free-price one at the price typed; at a table a dish
 * ordered goes on the table's bill, in the course in use. A row is edited, moved to another bill,
 * given variants and comments from its actions; the bill moves to a table, a price list prices
 * the products, a composed menu goes on the bill, the operation keys open their dialogs and the
 * quick print code reprints the last receipt. A product added from the grid shows there by its
 * name; a price that the sync brings is the one an open screen then puts on the bill.
 */
@RunWith(RobolectricTestRunner.class)
public class TavoloActivityTest {

    /**
     * Started fresh for each test; the activation carries its endpoint, and tearDown stops it.
     */
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // The seed file holds the tables the server exports, among them the casse array that
        // till() also reads back.
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The order of setUp matters. The activation is stored first, and resetAo then lets the
        // app reread it, because sync() takes the endpoint from getAo. resetPv runs only once the
        // archive has been loaded.
        DBHandler.getInstance(context).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31",
                "2026-01-01", "demo", 0, 0, cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(context);
        sync(1);
        MobiPOSApplication.resetPv(context);
        // The double-tap guard keeps its last tap across tests, while each test's clock starts again.
        java.lang.reflect.Field lastClick = it.brasabex.mobipos.controllers.CheckClick.class.getDeclaredField("lastClick");
        // get(null) below reads the value without an instance, which works because the field is
        // static; setAccessible allows the read whatever the field's access.
        lastClick.setAccessible(true);
        // Zeroing every slot of the static array means a previous test's tap time can never fall
        // close to this test's first tap.
        java.util.Arrays.fill((long[]) lastClick.get(null), 0L);
        // The fiscal printer's connection is shared by the app; each test's printer stand-in is another printer.
        it.brasabex.mobipos.printers.axon.AxonMicrelecProtocol.getInstance().disconnect();
    }

    /**
     * Waits for the app's workers to end and hand their outcome to the screen, so that none goes on
     * into the next test (its dialog over that test's, its commands on that test's printer).
     */
    public static void awaitWorkers() throws InterruptedException {
        // The cast gives access to getActiveCount, which counts the pool threads that are running
        // a task at that moment.
        java.util.concurrent.ThreadPoolExecutor workers = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // a worker just handed to the pool (or started by another's outcome) may not run yet: none
        // must run on three checks in a row
        for (long end = System.currentTimeMillis() + 100000, quiet = 0; quiet < 3; Thread.sleep(20)) {
            // The message lists the stack of each thread whose name starts with AsyncTask, which
            // shows where the lingering worker is.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("a worker runs on after its test: " + Thread.getAllStackTraces().entrySet().stream()
                        .filter(e -> e.getKey().getName().startsWith("AsyncTask")).map(e -> java.util.Arrays.toString(e.getValue())).collect(java.util.stream.Collectors.joining("\n")));
            // Running the main looper lets finished workers deliver their results, and those
            // results may start new workers that reset the quiet count.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = workers.getActiveCount() == 0 ? quiet + 1 : 0;
        }
        // A worker that ended during the last sleep may have posted its result, and this final
        // idle delivers it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Waiting comes first, while the server, the activation and the database that a worker may
        // still use are all in place.
        awaitWorkers();
        cloud.stop();
        MobiPOSApplication.resetAo(RuntimeEnvironment.getApplication());
        SyncControllerTest.resetDBHandler();
        // The app keeps the function keys and products it has read for as long as it runs; each test is a new till.
        java.lang.reflect.Field tasti = MobiPOSApplication.class.getDeclaredField("tastiFunzioniCache");
        tasti.setAccessible(true);
        ((java.util.Map<?, ?>) tasti.get(null)).clear();
        // Price list 1 is restored, because aPriceListChosenGivesTheProductsItsPrice switches the
        // screen to list 2.
        MobiPOSApplication.updateListino(1);
    }

    /**
     * Every test fails after 120 s; helpers that poll without a limit of their own rely on this
     * timeout.
     */
    @Test(timeout = 120000)
    public void aProductTappedAtTheCounterIsOnTheBill() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Intent intent = new Intent(context, TavoloActivity.class);
        // Table id 0, named Banco, is the counter; its rows and total are read back below with
        // table 0 as the first argument.
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        intent.putExtra("come_from_login", true);
        // setup() drives the activity through create, start and resume until it is visible.
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        // Idling runs what the screen posted while it opened, so the bill list exists before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();

        // Product 1 from the synced archive is CAFFE at 1.20, which the assertions below expect.
        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.listview)).getAdapter().getItemCount());
        // The total stored in the database and the total the screen reports must agree.
        assertEquals(1.20, db.getTotaleTavolo(0, 0, 1), 0.001);
        assertEquals(1.20, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void aBarcodeScannedAtTheCounterPutsItsProductOnTheBill() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        android.view.View scanner = activity.findViewById(R.id.barcodeListener);
        // KEYCODE_0 to KEYCODE_9 are consecutive key codes, so KEYCODE_0 plus the digit gives each
        // digit's key. For example, '8' gives KEYCODE_0 + 8, which is KEYCODE_8.
        for (char c : "8001234567890".toCharArray()) {
            scanner.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_0 + (c - '0')));
        }
        // ENTER ends the code; the listener only then looks the product up.
        scanner.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        // The lookup finishes off the main thread, so the test polls until a row exists. The test
        // timeout bounds this loop.
        while (db.getMovimentBy(0, 0, 1).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(3, db.getMovimentBy(0, 0, 1).toValueList().get(0).getIdProdotto());
        // The expected total is product 3's own price, whatever the archive gives it.
        assertEquals(db.getProductById(3, 0, 1).getPrice(), db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void aScaleLabelIsSoldAtTheAmountItCarries() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // The setting makes the till read scale labels inside scanned codes.
        till("codici_bilancia_barcode", 1);
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));

        // GS1-128: the water's code (01), 0.392 kg (3103), whose digits hold "392", and 4.50 euro (3922).
        android.view.View scanner = activity.findViewById(R.id.barcodeListener);
        for (char c : ("0108001234567890" + "3103000392" + "3922000450").toCharArray())
            scanner.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_0 + (c - '0')));
        scanner.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        // The label is decoded and the row written in workers; waiting lets them end before the
        // row is read.
        awaitWorkers();

        assertEquals(3, db.getMovimentBy(0, 0, 1).toValueList().get(0).getIdProdotto());
        // The row's amount is the 4.50 from the label, not a price per kilogram times the weight.
        assertEquals(4.50, db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void aFreePriceProductIsSoldAtThePriceTyped() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // tipo_di_vendita 2 marks the product as sold at a price typed at the till, so tapping it
        // opens the free-price dialog.
        db.importSyncFile("prodotti.json", "[{\"id\":70,\"codice\":\"VAR\",\"descrizione\":\"VARIE\",\"id_iva\":1,\"tipo_di_vendita\":2}]");
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.doOneClick(db.getProductById(70, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The newest dialog is the free-price one that the tap just opened.
        android.app.Dialog libero = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) libero.findViewById(R.id.txtPrezzoLibero)).setText("2,50");
        libero.findViewById(R.id.btnConfermaLibero).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(70, db.getMovimentBy(0, 0, 1).toValueList().get(0).getIdProdotto());
        assertEquals(2.50, db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void aDishOrderedAtATableGoesOnItsBill() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // Table 1 is read from the synced data instead of being built by hand, so it carries its
        // room.
        Tavolo tavolo = db.getTavoloById(1);
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        // Table 1's rows are read with 1 in both of the first two arguments, just as the counter
        // uses 0 and 0.
        java.util.List<it.brasabex.mobipos.models.MovimentoRisto> righe = db.getMovimentBy(1, 1, 1).toValueList();
        assertEquals(1, righe.size());
        assertEquals(2, righe.get(0).getIdProdotto());
        // The dish goes into the course in use when the table opens, which is the first course.
        assertEquals(1, righe.get(0).getnTurno());
    }

    /** Opens the table and waits until the screen has loaded its keys, categories and products. */
    public static TavoloActivity openTable(Tavolo tavolo) throws InterruptedException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
        intent.putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(context).getFirstCassiere());
        intent.putExtra("come_from_login", true);
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        awaitWorkers();
        return activity;
    }

    @Test(timeout = 120000)
    public void aTablesOrderWithItsCoversGoesToTheKitchenPrinter() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // This defines an order printer at the loopback address, the address where the
        // EscPosPrinterStandIn objects below receive.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cucina\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"status\":1}]");
        // The row routes product 2 to that printer, so the order for it goes there.
        db.importSyncFile("stp_prodotti.json", "[{\"id\":1,\"id_prodotto\":2,\"id_stp\":1}]");
        TavoloActivity activity = openTable(db.getTavoloById(1));

        // The cover key adds the 1.50 cover that the total below includes.
        activity.findViewById(R.id.coperto).performClick();
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.50 + db.getProductById(2, 0, 1).getPrice(), db.getTotaleTavolo(1, 1, 1), 0.001);

        // The printer opens only after ordering, so the first bytes it receives come from the
        // order click. Try-with-resources closes it at the end of the test.
        try (it.brasabex.stubs.printers.EscPosPrinterStandIn printer = new it.brasabex.stubs.printers.EscPosPrinterStandIn()) {
            activity.findViewById(R.id.printComanda).performClick();
            String ticket = waitForTicket(printer);
            // The ticket is the message, so a failure shows what was printed; T1 is the table's
            // name on the order.
            org.junit.Assert.assertTrue(ticket, ticket.contains("CAPPUCCINO") && ticket.contains("T1"));
        }
    }

    /** Sets one of the till's settings, as the cloud's till settings do. */
    private static void till(String setting, int value) throws Exception {
        // Each call starts again from the seed file, so settings never build up. In
        // aCounterPreBill, the call with 8 undoes the earlier 11 rather than adding to it.
        com.google.gson.JsonArray casse = com.google.gson.JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        // Only the first till is changed; the others are imported as the seed has them.
        casse.get(0).getAsJsonObject().addProperty(setting, value);
        DBHandler.getInstance(RuntimeEnvironment.getApplication()).importSyncFile("casse.json", casse.toString());
        // resetPc runs after the import, so the app rereads the till with its new setting.
        MobiPOSApplication.resetPc(RuntimeEnvironment.getApplication());
    }

    private static String waitForTicket(it.brasabex.stubs.printers.EscPosPrinterStandIn printer) throws Exception {
        // This returns as soon as any bytes have arrived; the test timeout is the only limit.
        while (printer.received().length == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return printer.receivedText(1);
    }

    @Test(timeout = 120000)
    public void aTablesPreBillIsPrintedOnThePreBillPrinter() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // Pre-bill model 8 prints on the thermal printer that is declared next.
        till("id_modello_preconto", 8);
        // Tipo 1 makes this printer the one used for pre-bills rather than for orders.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cassa\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"tipo\":1}]");
        TavoloActivity activity = openTable(db.getTavoloById(1));
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        try (it.brasabex.stubs.printers.EscPosPrinterStandIn printer = new it.brasabex.stubs.printers.EscPosPrinterStandIn()) {
            // The pre-bill opens from the activity's menu, and its dialog then asks whether to
            // print the whole bill.
            shadowOf(activity).clickMenuItem(R.id.action_preconto);
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnPrecontoIntero).performClick();
            String ticket = waitForTicket(printer);
            org.junit.Assert.assertTrue(ticket, ticket.contains("CAPPUCCINO"));
        }
    }

    @Test(timeout = 120000)
    public void aCounterPreBillPrintsItsBillsRowsAndTotalOnSF20AndThermal() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // Model 11 sends the pre-bill to the SF20 printer that is opened next.
        till("id_modello_preconto", 11);
        try (it.brasabex.stubs.printers.SF20StandIn sf20 = new it.brasabex.stubs.printers.SF20StandIn()) {
            TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
            activity.doOneClick(db.getProductById(1, 0, 1));
            preBill(activity);
            // The wait lasts until a line shows 1,20 without the product's name, meaning the total
            // line has arrived after the product's row. A line with both only proves that the row
            // has been printed.
            while (sf20.lines().stream().noneMatch(l -> l.contains("1,20") && !l.contains("CAFFE"))) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            String ticket = String.join("\n", sf20.lines());
            org.junit.Assert.assertTrue(ticket, ticket.contains("Conto 1") && ticket.contains("CAFFE"));
            // the pre-bill's worker ends on the SF20 before the stand-in goes
            awaitWorkers();
        }
        till("id_modello_preconto", 8);
        // totale_prezzi 1 asks the thermal printer to print each row's price and the total, which
        // the regex below looks for.
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cassa\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"tipo\":1,\"totale_prezzi\":1}]");
        try (it.brasabex.stubs.printers.EscPosPrinterStandIn printer = new it.brasabex.stubs.printers.EscPosPrinterStandIn()) {
            // the next order on the same bill has its own pre-bill
            TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
            activity.doOneClick(db.getProductById(2, 0, 1));
            preBill(activity);
            String ticket = waitForTicket(printer);
            // (?s) lets .* cross line ends. The ticket must show CAPPUCCINO, spaces and 1,50, then
            // TOTALE, spaces and an amount with two decimals.
            org.junit.Assert.assertTrue(ticket, ticket.contains("Conto 1") && ticket.matches("(?s).*CAPPUCCINO +1,50.*TOTALE +\\d+,\\d\\d.*"));
        }
    }

    @Test(timeout = 120000)
    public void aProductAddedOrDeletedFromTheGridShowsInItsCategory() throws Exception {
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        android.view.ViewGroup grid = activity.findViewById(R.id.gridProdotti);
        // Any product's long-press menu offers the new-product entry; CAF is just a button already
        // in the grid.
        productAction(product(grid, "CAF"), activity.getString(R.string.newProduct));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edtCodiceProdotto)).setText("TOR");
        ((android.widget.EditText) dialog.findViewById(R.id.edtDescrizioneProdotto)).setText("TORTA");
        ((android.widget.EditText) dialog.findViewById(R.id.edtPrezzoProdotto)).setText("3,50");
        // Saving adds TORTA to the grid under CAF's category, where the next line waits for it.
        dialog.findViewById(R.id.btnSalvaProdotto).performClick();

        android.view.View torta = product(grid, "TOR");
        // A grid button shows the description on its first line, with more text below it.
        assertEquals("TORTA", ((android.widget.TextView) torta).getText().toString().split("\n")[0]);
        productAction(torta, activity.getString(R.string.deleteProduct));
        tapDialog(activity.getString(R.string.yesDelete));
        // Deletion takes the button away later, so the test polls, advancing the clock 50 ms at a
        // time, until the code is gone.
        while (withCode(grid, "TOR") != null) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A null lookup shows that the product has left the database too, not just the grid.
        assertEquals(null, DBHandler.getInstance(activity).getProductByBarcodeOrCodart("TOR", 0, 1, false));
    }

    @Test(timeout = 120000)
    public void aProductHeldDownForItsMenuIsNotSold() throws Exception {
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        android.view.View caffe = product(activity.findViewById(R.id.gridProdotti), "CAF");
        long down = android.os.SystemClock.uptimeMillis();
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state, and the
        // touch lands at 1,1 on the button.
        caffe.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the clock 200 ms past the long-press timeout lets the long press fire before
        // the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        caffe.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        awaitWorkers();
        // The lift that follows a long press must not also count as a tap, so the counter total
        // stays at zero.
        assertEquals(0.0, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void aPriceTheSyncBringsGoesOnTheOpenScreensBill() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        // The decor view covers the whole window, so tap() finds the category and product buttons
        // wherever they are.
        android.view.View screen = activity.getWindow().getDecorView();
        tap(screen, "Caffetteria");
        tap(screen, "CAFFE");
        // The bill now holds one CAFFE at the old price of 1.20.
        awaitWorkers();

        // a sync brings CAFFE at 1,40: the archive as the sync service downloads it, then loads it
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The archive is written where the app keeps its incremental sync, the place the sync
        // service would download to.
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.INCREMENTAL));
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new java.util.zip.ZipEntry("prezzi.json"));
            out.write("[{\"id\":1,\"id_prodotto\":1,\"id_listino\":1,\"prezzo\":1.4}]".getBytes("UTF-8"));
        }
        // syncByFile returns 0 when the load succeeds; the next line checks that the new price is
        // stored.
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(context), context, FileManagerController.SyncData.INCREMENTAL, null, ""));
        assertEquals(1.40, db.getProductById(1, 0, 1).getPrice(), 0.001);
        tap(screen, "Caffetteria");
        tap(screen, "CAFFE");
        // 1.20 + 1.40 = 2.60: the earlier row keeps its price, and only the new tap takes the
        // synced one.
        assertEquals(1.20 + 1.40, activity.getTotaleBanco(), 0.001);
    }

    /** The till loads the whole archive that the cloud stand-in exports for the till given (first sync). */
    public static void sync(int idPuntoCassa) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        // For example, sync(1) downloads the endpoint, then WREMOTE_SYNC_DATA_FILE, then
        // 1/1/1/full/first-data.zip.
        try (InputStream in = new URL(MobiPOSApplication.getAo(context).getWSEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/" + idPuntoCassa + "/full/first-data.zip").openStream()) {
            // REPLACE_EXISTING overwrites the archive that an earlier test left.
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(context), context, FileManagerController.SyncData.FIRST_TIME, null, ""));
    }

    /** The grid's button of the product with the code given, once the grid shows it. */
    private static android.view.View product(android.view.ViewGroup grid, String codice) throws Exception {
        android.view.View button;
        // The grid fills after workers end, so this polls with no limit but the test timeout.
        while ((button = withCode(grid, codice)) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return button;
    }

    /**
     * Only the grid's direct children are searched. A child matches when its tag is a Prodotto
     * whose code equals the one given, and the first match is returned, or null if none matches.
     */
    private static android.view.View withCode(android.view.ViewGroup grid, String codice) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).getTag() instanceof it.brasabex.mobipos.models.products.Prodotto
                    && codice.equals(((it.brasabex.mobipos.models.products.Prodotto) grid.getChildAt(i).getTag()).getCodice()))
                return grid.getChildAt(i);
        return null;
    }

    /** Long press on a product of the grid and the action of its menu. */
    private static void productAction(android.view.View product, String label) throws Exception {
        // The long press opens a popup window, which is the latest one the application shows.
        product.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
    }

    /** The pre-bill of the whole bill, from the menu and the pre-bill dialog. */
    private static void preBill(TavoloActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_preconto);
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnPrecontoIntero).performClick();
    }

    /** The view whose text, or the first line of it, is the text given. */
    private static android.view.View withText(android.view.View view, String text) {
        // This is a depth-first search in child order. A view whose text is "TORTA\n3,50" matches
        // "TORTA", and the first match found is returned.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString().split("\n")[0]))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void tap(android.view.View root, String text) throws Exception {
        android.view.View button;
        // A button may appear only after workers end or a delayed post runs, so each pass advances
        // the clock 50 ms.
        while ((button = withText(root, text)) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        click(button);
    }

    /** Clicks the view, or the nearest of its parents that listens for clicks, as a finger on it would. */
    private static void click(android.view.View view) {
        // A label inside a button is often not clickable itself. The climb stops at the first
        // clickable ancestor, or at the topmost view if none is.
        while (!view.isClickable() && view.getParent() instanceof android.view.View)
            view = (android.view.View) view.getParent();
        view.performClick();
        // Idling runs what the click posted, so its dialogs and rows exist when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 120000)
    public void theCashiersKeysParkAndRecallABillAndDiscountIt() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // Two bills are set up for the counter, with Conto 1 as the one the sale starts on.
        db.importSyncFile("conti.json", "[{\"id\":1,\"id_cassiere\":0,\"descrizione\":\"Conto 1\"},{\"id\":2,\"id_cassiere\":0,\"descrizione\":\"Conto 2\"}]");
        // The discount is 20, and the test expects it as a percentage.
        db.importSyncFile("negozi_sconti.json", "[{\"id\":1,\"descrizione\":\"Dipendenti\",\"sconto\":20,\"tipo_sconto\":1}]");
        int idCassiere = db.getFirstCassiere().getId();
        // The keys belong to the first cashier, who is the one the screen opens with, so they show
        // on the screen.
        db.importSyncFile("tasti_funzioni.json", "[{\"id\":1,\"id_cassiere\":" + idCassiere + ",\"descrizione\":\"Conti\",\"operazione\":\"CONTI\"},"
                + "{\"id\":2,\"id_cassiere\":" + idCassiere + ",\"descrizione\":\"Sconti\",\"operazione\":\"SCONTI\"}]");
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        android.view.View screen = activity.getWindow().getDecorView();
        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        tap(screen, "Conti");
        // Moving to Conto 2 parks the row on Conto 1, so the screen's total drops to 0.
        tapDialog("Conto 2");
        assertEquals(0, activity.getTotaleBanco(), 0.001);
        tap(screen, "Conti");
        // Going back to Conto 1 brings back its row and the 1.20.
        tapDialog("Conto 1");
        assertEquals(1.20, activity.getTotaleBanco(), 0.001);

        tap(screen, "Sconti");
        // Other dialogs may also be shown, so the discount dialog is picked by its class.
        RecyclerView sconti = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof it.brasabex.mobipos.dialogs.PulsantiScontiDialog).findFirst().get().findViewById(R.id.listaSconti);
        while (sconti.getAdapter() == null || sconti.getAdapter().getItemCount() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A RecyclerView has no child views until it is measured and laid out, and getChildAt
        // would return null without these two calls.
        sconti.measure(0, 0);
        sconti.layout(0, 0, 600, 800);
        sconti.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 1.20 × (1 − 0.20) = 0.96.
        assertEquals(0.96, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void aRowTappedAndDeletedLeavesTheBill() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The entries of the row's menu are found by their Italian labels.
        rowAction(activity, 0, "Elimina");
        tapDialog("Sì, elimina");
        // the row is deleted in a worker, which then takes it off the bill
        awaitWorkers();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.listview)).getAdapter().getItemCount());
        assertEquals(0, db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    /** Taps the bill's row at the position and then the entry of its actions named by the label. */
    private static void rowAction(TavoloActivity activity, int position, String label) throws Exception {
        // The bill list is laid out by hand so that the row at the position has a view to click.
        RecyclerView righe = activity.findViewById(R.id.listview);
        righe.measure(0, 0);
        righe.layout(0, 0, 600, 800);
        // The click goes to the row's inner R.id.row view, which opens the row's actions.
        righe.getChildAt(position).findViewById(R.id.row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
    }

    /** Taps the button of the text in whichever dialog shows it, waiting for the dialog's workers. */
    private static void tapDialog(String text) throws Exception {
        while (true) {
            java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            // Dialogs are searched from the newest, so a button text in a new dialog wins over the
            // same text in an older one. Dismissed dialogs are skipped.
            for (int i = shown.size() - 1; i >= 0; i--) {
                android.view.View button = shown.get(i).isShowing() ? withText(shown.get(i).getWindow().getDecorView(), text) : null;
                if (button != null) {
                    click(button);
                    return;
                }
            }
            // If no shown dialog has the text yet, the clock advances and the search repeats until
            // the test times out.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 120000)
    public void aRowEditedFromTheBillTakesTheQuantityTyped() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        rowAction(activity, 0, "Modifica");
        android.app.Dialog edit = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) edit.findViewById(R.id.ed_QtyProdotto)).setText("3");
        edit.findViewById(R.id.editSeleziona).performClick();
        // the row is changed in a worker
        awaitWorkers();

        assertEquals(3, db.getMovimentBy(0, 0, 1).toValueList().get(0).getQty(), 0.001);
        assertEquals(3.60, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void aRowMovesToAnotherBillAndTheBillToATable() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        db.importSyncFile("conti.json", "[{\"id\":1,\"id_cassiere\":0,\"descrizione\":\"Conto 1\"},{\"id\":2,\"id_cassiere\":0,\"descrizione\":\"Conto 2\"}]");
        db.importSyncFile("tasti_funzioni.json", "[{\"id\":1,\"id_cassiere\":" + db.getFirstCassiere().getId() + ",\"descrizione\":\"Al tavolo\",\"operazione\":\"SPOSTA_CONTO_TAVOLO\"}]");
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        activity.doOneClick(db.getProductById(1, 0, 1));
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        // The first row, CAFFE, moves to Conto 2, and the cappuccino stays on Conto 1.
        rowAction(activity, 0, "Conto");
        tapDialog("Conto 2");
        // The third argument selects the bill, so this reads Conto 2 at the counter.
        assertEquals(1, db.getMovimentBy(0, 0, 2).toValueList().size());
        assertEquals(1, db.getMovimentBy(0, 0, 1).toValueList().size());

        // The key moves the open bill, Conto 1, to a table chosen in the dialogs that follow.
        tap(activity.getWindow().getDecorView(), "Al tavolo");
        tapDialog("Sala principale");
        tapDialog("T2");
        // Confirming moves the rows and opens the destination table.
        tapDialog("Sì, continua");
        // the bill moves in a worker, which then opens the table
        awaitWorkers();
        // Table 2 now holds the single row that was left on Conto 1.
        assertEquals(1, db.getMovimentBy(2, 1, 1).toValueList().size());
        // The screen starts another TavoloActivity for the table that the bill moved to.
        assertEquals(TavoloActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(timeout = 120000)
    public void aPriceListChosenGivesTheProductsItsPrice() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // The shared tail begins with a comma and closes the object, so each price list entry is
        // its id and description followed by this text.
        String listino = ",\"ivato\":1,\"decimali\":2,\"id_valuta\":1,\"sconto1\":0,\"sconto2\":0,\"sconto3\":0,\"sconto4\":0}";
        db.importSyncFile("listini.json", "[{\"id\":1,\"descrizione\":\"Listino base\"" + listino + ",{\"id\":2,\"descrizione\":\"Listino sera\"" + listino + "]");
        // Product 1 costs 1.2 in list 1 and 1.8 in list 2.
        db.importSyncFile("prezzi.json", "[{\"id\":1,\"id_prodotto\":1,\"id_listino\":1,\"prezzo\":1.2},{\"id\":6,\"id_prodotto\":1,\"id_listino\":2,\"prezzo\":1.8}]");
        db.importSyncFile("tasti_funzioni.json", "[{\"id\":1,\"id_cassiere\":" + db.getFirstCassiere().getId() + ",\"descrizione\":\"Listini\",\"operazione\":\"CAMBIO_LISTINO\"}]");
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));

        tap(activity.getWindow().getDecorView(), "Listini");
        tapDialog("Listino sera");
        // The choice takes effect only when the dialog's select button is clicked.
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listiniSeleziona));
        tap(activity.getWindow().getDecorView(), "Caffetteria");
        tap(activity.getWindow().getDecorView(), "CAFFE");
        // The product tapped after the switch is priced from list 2.
        assertEquals(1.80, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void aDishAtATableTakesAVariantAndAComment() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // The variant has category 0 and is linked to product 2; varianti_prezzi gives it 0.50 in
        // price list 1.
        db.importSyncFile("varianti.json", "[{\"id\":1,\"descrizione\":\"Panna\",\"id_categoria\":0}]");
        db.importSyncFile("varianti_prodotti.json", "[{\"id_variante\":1,\"id_prodotto\":2,\"tipo\":1}]");
        db.importSyncFile("varianti_prezzi.json", "[{\"id_variante\":1,\"id_listino\":1,\"importo\":0.5}]");
        TavoloActivity activity = openTable(db.getTavoloById(1));
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The dish's id is the reference under which its variant and comment rows are stored.
        long piatto = db.getMovimentBy(1, 1, 1).toValueList().get(0).getId();

        rowAction(activity, 0, "Variante");
        RecyclerView varianti = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.listVarianti);
        varianti.measure(0, 0);
        varianti.layout(0, 0, 600, 800);
        // The first row of the variant list is Panna, and its positive button adds it to the dish.
        click(varianti.getChildAt(0).findViewById(R.id.btPositive));
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfermaVarianti));
        rowAction(activity, 0, "Commento");
        tapDialog("SENZA SALE");
        click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnConfermaCommenti));

        // The rows under the dish come in the order they were added: the variant first, then the
        // comment.
        java.util.List<it.brasabex.mobipos.models.MovimentoRisto> sotto = db.getMovimentiRistoByRiferimento(piatto);
        assertEquals("+ Panna", sotto.get(0).getDescrizioneProdotto());
        assertEquals("SENZA SALE", sotto.get(1).getDescrizioneProdotto());
        // The cappuccino's 1.50 plus the variant's 0.50.
        assertEquals(1.50 + 0.50, db.getTotaleTavolo(1, 1, 1), 0.001);
    }

    /** Puts MENU PRANZO (12 €, one PRIMI section: PASTA or RISOTTO) on table 1 with the dish chosen. */
    private TavoloActivity orderMenuPranzo(DBHandler db, String piatto) throws Exception {
        db.importSyncFile("prodotti.json", "[{\"id\":50,\"codice\":\"MEN\",\"descrizione\":\"MENU PRANZO\",\"id_iva\":1,\"is_menu\":1},"
                + "{\"id\":51,\"codice\":\"PAS\",\"descrizione\":\"PASTA\",\"id_iva\":1},{\"id\":52,\"codice\":\"RIS\",\"descrizione\":\"RISOTTO\",\"id_iva\":1}]");
        db.importSyncFile("prezzi.json", "[{\"id\":50,\"id_prodotto\":50,\"id_listino\":1,\"prezzo\":12.0}]");
        // multimax 0 and the single PRIMI section below mean one dish is chosen from PASTA and
        // RISOTTO.
        db.importSyncFile("prodotti_menu.json", "[{\"id\":50,\"tipo_menu\":1,\"multimax\":0}]");
        db.importSyncFile("sezioni_menu.json", "[{\"id\":7,\"id_menu\":50,\"descrizione\":\"PRIMI\",\"ordinamento\":1}]");
        db.importSyncFile("sezioni_prodotti_menu.json", "[{\"id\":1,\"id_menu\":50,\"id_sezione\":7,\"id_prodotto\":51},{\"id\":2,\"id_menu\":50,\"id_sezione\":7,\"id_prodotto\":52}]");
        TavoloActivity activity = openTable(db.getTavoloById(1));
        // Tapping a menu product opens the guided composition dialog instead of adding a row.
        activity.doOneClick(db.getProductById(50, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        tapDialog(piatto);
        // Several dialogs may be shown, so the confirm button is taken from the composition
        // dialog, found by its class.
        click(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof it.brasabex.mobipos.dialogs.menu.MenuComposizioneGuidataDialog)
                .findFirst().get().findViewById(R.id.btnConfermaMenu));
        return activity;
    }

    @Test(timeout = 120000)
    public void aComposedMenuGoesOnTheBillWithTheDishChosen() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        orderMenuPranzo(db, "RISOTTO");

        java.util.List<it.brasabex.mobipos.models.MovimentoRisto> righe = db.getMovimentBy(1, 1, 1).toValueList();
        // The first row is the menu itself, of type ME, and the chosen dish is stored under its
        // id.
        assertEquals("ME", righe.get(0).getTipo());
        assertEquals("RISOTTO", db.getMovimentiRistoByRiferimento(righe.get(0).getId()).get(0).getDescrizioneProdotto());
        // The total is the menu's 12, and the dish row adds nothing to it.
        assertEquals(12.0, db.getTotaleTavolo(1, 1, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void aMenuWhoseProductTheSyncDeletedStillLeavesTheBill() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = orderMenuPranzo(db, "PASTA");

        // The sync removes the menu product after it has been ordered; deleting the row must still
        // work.
        db.importSyncFile("deleted_prodotti.json", "[50]");
        rowAction(activity, 0, "Elimina");
        tapDialog("Sì, elimina");
        awaitWorkers();
        // The bill is empty after the deletion, with nothing left of the menu or its dish.
        assertEquals(0, db.getTotaleTavolo(1, 1, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void theOperationKeysOpenTheirDialogs() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // The setting enables attendance logging, which the RILEVAZIONI key needs to open its
        // dialog.
        till("rilevazione_presenze", 1);
        // Each pair holds an operation code and the class name of the dialog it opens, relative to
        // it.brasabex.mobipos.dialogs.
        String[][] tasti = {{"RILEVAZIONI", "today.TodayRilevatoreDialog"}, {"STAMPA_TURNO", "TurniDialog"}, {"COUPONS", "coupons.CouponsDialog"},
                {"OP_CASSA", "fiscal.OperazioniCassaDialog"}, {"IMPORT_DOC_COMMERCIALE", "ElencoDocumentiCommercialiDialog"}};
        StringBuilder json = new StringBuilder();
        // Each key's label is its operation code, so tap() finds it by that text. The first entry,
        // for example, is
        // {"id":1,"id_cassiere":<cashier>,"descrizione":"RILEVAZIONI","operazione":"RILEVAZIONI"}.
        for (int i = 0; i < tasti.length; i++)
            json.append(i == 0 ? "[" : ",").append("{\"id\":").append(i + 1).append(",\"id_cassiere\":").append(db.getFirstCassiere().getId())
                    .append(",\"descrizione\":\"").append(tasti[i][0]).append("\",\"operazione\":\"").append(tasti[i][0]).append("\"}");
        db.importSyncFile("tasti_funzioni.json", json.append("]").toString());
        TavoloActivity activity = openTable(db.getTavoloById(1));
        // A row is on the bill before the keys are tapped.
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] tasto : tasti) {
            tap(activity.getWindow().getDecorView(), tasto[0]);
            String atteso = "it.brasabex.mobipos.dialogs." + tasto[1];
            android.app.Dialog aperto;
            // Only a dialog still showing, of exactly the expected class, counts.
            while ((aperto = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d.isShowing() && d.getClass().getName().equals(atteso)).findFirst().orElse(null)) == null) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // The dialog is closed so the next key's tap reaches the screen.
            aperto.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test(timeout = 120000)
    public void theQuickPrintCodeReprintsTheLastReceipt() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // ECR model 10 sends the receipts to the ESC/POS printer opened below.
        till("id_modello_ecr", 10);
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        try (it.brasabex.stubs.printers.EscPosPrinterStandIn printer = new it.brasabex.stubs.printers.EscPosPrinterStandIn()) {
            activity.doOneClick(db.getProductById(1, 0, 1));
            // The clock advances a full second after the tap, before the cash key is clicked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            click(activity.findViewById(R.id.scontrinoContanti));
            // The first receipt's length marks where the reprint begins in everything the printer
            // has received.
            int scontrino = waitForTicket(printer).length();

            // Closing the sale clears the keypad's display and the bill; the quick print code "05" is typed after.
            while (!db.getMovimentBy(0, 0, 1).isEmpty()) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // The two digits are typed on the counter keypad, which the tap finds by its button
            // texts.
            tap(activity.findViewById(R.id.caulculatorBanco), "0");
            tap(activity.findViewById(R.id.caulculatorBanco), "5");
            // The search menu item takes the typed code, and 05 reprints the last receipt.
            shadowOf(activity).clickMenuItem(R.id.action_search);
            // The loop waits until bytes arrive beyond the first receipt.
            while (printer.received().length == scontrino) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // The text after the first receipt's length is the reprinted copy.
            String copia = printer.receivedText(2).substring(scontrino);
            org.junit.Assert.assertTrue(copia, copia.contains("CAFFE"));
        }
    }
}
