/*
 * Pays counter and table bills against an SF20StandIn printer object made in setUp. Sales are
 * built with counterWith or TavoloActivityTest.openTable. Assertions read three things: the
 * command strings the printer object recorded, the sales queued for the cloud by
 * getVenbanToTransmitt, and the dialogs Robolectric tracks through ShadowDialog. setUp imports the
 * first seed till with ECR model 13 and resets the cached till, so it must run before any activity
 * is built. Waiting is done by polling: idle pumps the main looper in 50 ms steps, message waits
 * for a dialog's text, and TavoloActivityTest.awaitWorkers lets the screen's workers end. The gift
 * card, tip and payment-service tests also call the activation's cloud endpoint through
 * HttpRequestMaker, using a token from MobiAPIController.
 */
package it.brasabex.mobipos.dialogs.banco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest.tillWithDrawer;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.stubs.printers.SF20StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A bill paid at the counter through the payments dialog, behind activation and the first sync,
 * with the till's SF20 fiscal printer (stand-in on 127.0.0.1:9101): in cash, by gift card, with a
 * tip, invoiced to a customer, in shares; a table's bill with a tip, as the day's report then lists
 * it; the X report and the daily closure, the reprint of a
 * closure, a withdrawal and the journal of a period from the cash register functions.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsDialogTest {

    /**
     * The sale-screen tests' fixture. Its setUp runs inside this class's setUp and its tearDown
     * runs last in this class's tearDown.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    /**
     * Null at the start of every test, because JUnit builds a new instance for each test method.
     * The loop in setUp fills it once the port is free.
     */
    private SF20StandIn sf20;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        // the printer's port is shared by every test run on this machine: wait for it
        while (sf20 == null)
            try {
                // A BindException means another run still holds the port. Retrying every 200 ms
                // turns that into a wait instead of a failure.
                sf20 = new SF20StandIn();
            } catch (java.net.BindException e) {
                Thread.sleep(200);
            }
        start.setUp();
        Context context = RuntimeEnvironment.getApplication();
        db = DBHandler.getInstance(context);
        // Only the seed's first till is kept, as the single row of casse.json, with ECR model 13.
        JsonObject cassa = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse").get(0).getAsJsonObject();
        cassa.addProperty("id_modello_ecr", 13);
        JsonArray casse = new JsonArray();
        casse.add(cassa);
        db.importSyncFile("casse.json", casse.toString());
        // Drops the cached till, so every activity built afterwards reads the imported one.
        MobiPOSApplication.resetPc(context);
    }

    @After
    public void tearDown() throws Exception {
        // the test's workers end with it, on its own printer
        TavoloActivityTest.awaitWorkers();
        // The printer is closed only after the workers have ended, so none of them loses its port
        // in the middle of a command. The fixture's tearDown runs last.
        sf20.close();
        start.tearDown();
    }

    /**
     * Opens TavoloActivity on table 0, the counter, for the first cashier, then adds each product
     * id in order through doOneClick. A repeated id adds the product again, so counterWith(1, 1)
     * gives two coffees and a 2.4 bill. With no ids it returns an empty counter.
     */
    private TavoloActivity counterWith(int... products) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        // the screen loads its keys, categories and products first
        TavoloActivityTest.awaitWorkers();
        for (int id : products) {
            activity.doOneClick(db.getProductById(id, 0, 1));
            // Idling after each click lets the row be added before the next product.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Each round pumps the looper and then sleeps 50 ms, once per 50 ms started. So idle(50) is
     * one round, idle(120) is three and idle(0) is none. The sleep gives worker threads real time
     * to run.
     */
    private void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test(timeout = 120000)
    public void cashWithChangePrintsTheReceiptAndSavesTheSale() throws Exception {
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // p_5 pays with 5 against the 1.2 due. The loop below holds until Q/2/ is recorded, the
        // command every payment test here waits on before reading what was printed.
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        while (!sf20.commands().contains("Q/2/")) idle(50);
        TavoloActivityTest.awaitWorkers();

        // Both the coffee's line and the 5.0 tendered must be among the recorded commands.
        // awaitWorkers first lets the sale be saved as well.
        assertTrue(sf20.commands().toString(), sf20.commands().containsAll(java.util.List.of("3/S/CAFFE//1.0/1.2/1//", "5/1/5.0////")));
        org.json.JSONArray queued = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity));
        assertEquals(1, queued.length());
        // paga1 holds the 1.2 due, not the 5 tendered, so the 3.8 of change is left out.
        // fiscale_stampato is 1 on the queued sale.
        assertEquals(1.2, queued.getJSONObject(0).getDouble("paga1"), 0.001);
        assertEquals(1, queued.getJSONObject(0).getInt("fiscale_stampato"));
    }

    /**
     * Polls the latest dialog up to 400 times, pumping the looper and sleeping 50 ms each time,
     * about 20 s of real time. It returns the text of the view with the given id once a showing
     * dialog has that view, or null if none does in time. Callers that may wait longer loop on it.
     */
    private String message(int id) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null)
                return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
            Thread.sleep(50);
        }
        return null;
    }

    @Test(timeout = 120000)
    public void paperOutAtTheQueueStatusCancelsTheReceiptOnceThePrinterIsReady() throws Exception {
        // Paper out is set before the sale, so the printer object reports it from the first
        // command the payment sends.
        sf20.setPaperOut(true);
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        // The printer-error dialog shows string p_09.
        assertEquals(activity.getString(R.string.p_09), message(R.id.txtMessagePrinterError));
        java.util.List<String> commands = sf20.commands();
        // In the recorded order, +/ must come after Q/2/.
        assertTrue(commands.toString(), commands.indexOf("+/") > commands.indexOf("Q/2/"));
    }

    @Test(timeout = 120000)
    public void cashShortOfTheTotalOrNoPrinterShowTheAppsMessage() throws Exception {
        TavoloActivity activity = counterWith(1);
        // Keys 1 on the counter keypad. Paying 1 in cash is short of the 1.2 due, so the app shows
        // totalDigit.
        activity.findViewById(R.id.caulculatorBanco).findViewById(R.id.one).performClick();
        activity.findViewById(R.id.scontrinoContanti).performClick();
        assertEquals(activity.getString(R.string.totalDigit), message(R.id.txtCustomMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();

        // With the printer object closed, the second payment finds no printer and shows
        // checkConnectionFiscal. The looper clock moves one second first, as in the table-tip
        // test.
        sf20.close();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        assertEquals(activity.getString(R.string.checkConnectionFiscal), message(R.id.txtMessagePrinterError));
    }

    /** The cash count that the closures ask for first: three coins of the first kind. */
    private void countCash() throws InterruptedException {
        android.app.Dialog distinta = ShadowDialog.getLatestDialog();
        android.view.ViewGroup tagli = distinta.findViewById(R.id.gridTagliContanti);
        // Gives the denomination grid a size so it lays out its children. The loop below waits
        // until they appear.
        tagli.layout(0, 0, 800, 400);
        while (tagli.getChildCount() == 0) idle(50);
        ((android.widget.TextView) distinta.findViewById(R.id.totaleOnFly)).setText("3");
        // Tapping the first denomination takes the 3 typed into totaleOnFly. The confirm's message
        // is waited for and acknowledged so the closure can go on.
        tagli.getChildAt(0).performClick();
        distinta.findViewById(R.id.confirm).performClick();
        message(R.id.txtCustomMessage);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 180000)
    public void xReportAndDailyClosureFromTheCashRegisterFunctions() throws Exception {
        // operationSuccess is the outcome both closures must show.
        String success = RuntimeEnvironment.getApplication().getString(R.string.operationSuccess);
        android.app.Dialog functions = functions();
        // The non-fiscal closure asks for the cash count first and then runs the X report.
        functions.findViewById(R.id.btnChiusuraNonFiscale).performClick();
        countCash();
        // the X report is over once its outcome shows
        String esito = null;
        while (esito == null) esito = message(R.id.txtCustomMessage);
        assertEquals(success, esito);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        // x/1/// is recorded and no Z/ is, while the fiscal closure below is waited on until Z/
        // arrives.
        assertTrue(sf20.commands().toString(), sf20.commands().contains("x/1///") && !sf20.commands().contains("Z/"));
        functions.findViewById(R.id.btnChiusuraFiscale).performClick();
        // The fiscal closure first asks for confirmation, which is waited for through its subtitle
        // view.
        message(R.id.txtConfirmSubtitle);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        countCash();
        while (!sf20.commands().contains("Z/")) idle(50);
        // the worker holds the till for the 40 s the printer gives the closure's transmission
        esito = null;
        while (esito == null) esito = message(R.id.txtCustomMessage);
        // The 180 s timeout of this test leaves room for that 40 s hold on top of both counts.
        assertEquals(success, esito);
    }

    @Test(timeout = 120000)
    public void theWholeBillIsPaidInSharesOfTheSplitBill() throws Exception {
        // Two coffees make a bill of 2.4, which splits into two shares of 1.2.
        TavoloActivity activity = counterWith(1, 1);
        android.app.Dialog romana = splitInTwoShares(activity);
        android.view.ViewGroup q = romana.findViewById(R.id.llQuote);
        for (int share = 0; share < 2; share++) {
            // Each paid share leaves llQuote: 2 rows before the first payment and 1 before the
            // second, so row 0 is always the next unpaid share.
            assertEquals(2 - share, q.getChildCount());
            q.getChildAt(0).findViewById(R.id.chkBox).performClick();
            romana.findViewById(R.id.btPaga).performClick();
            TavoloActivityTest.awaitWorkers();
            // awaitWorkers lets the share's payments dialog show before p_5 is pressed on it. The
            // loop below waits until Q/2/ has been recorded share + 1 times, one per share paid so
            // far.
            ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
            while (sf20.commands().stream().filter("Q/2/"::equals).count() <= share) idle(50);
            TavoloActivityTest.awaitWorkers();
            // the bill stays on the table until its last share is paid
            assertEquals(share == 0 ? 2.4 : 0, db.getTotaleTavolo(0, 0, 1), 0.001);
        }
        org.json.JSONArray queued = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity));
        // One queued sale per share, and the second is 1.2 in cash. Each share prints as an ALLA
        // ROMANA line of 1.2.
        assertEquals(2, queued.length());
        assertEquals(1.2, queued.getJSONObject(1).getDouble("paga1"), 0.001);
        assertTrue(sf20.commands().toString(), sf20.commands().contains("3/S/ALLA ROMANA//1.0/1.2/1//"));
    }

    @Test(timeout = 120000)
    public void sharesPaidTogetherPrintEachUnderItsOwnVoiceAndVat() throws Exception {
        // Two generic voices with different VAT rate ids, 2 and 1, so the two shares can differ in
        // both voice and VAT.
        db.newOrUpdateVoceGenerica(new it.brasabex.mobipos.models.vendite.VenditaVoceGenerica(0, 1, db.getAliquotaIvaById(2), "ASPORTO"));
        db.newOrUpdateVoceGenerica(new it.brasabex.mobipos.models.vendite.VenditaVoceGenerica(0, 1, db.getAliquotaIvaById(1), "BAR"));
        TavoloActivity activity = counterWith(1, 1);
        android.app.Dialog romana = splitInTwoShares(activity);
        android.view.ViewGroup q = romana.findViewById(R.id.llQuote);
        // the second share goes as the bar's voice, the first stays take-away
        ((it.brasabex.guielementlibrary.SpinnerView) q.getChildAt(1).findViewById(R.id.spnVoceGenerica)).setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Both shares are checked and paid with a single btPaga, so one receipt carries both
        // lines.
        q.getChildAt(0).findViewById(R.id.chkBox).performClick();
        q.getChildAt(1).findViewById(R.id.chkBox).performClick();
        romana.findViewById(R.id.btPaga).performClick();
        TavoloActivityTest.awaitWorkers();
        ShadowDialog.getLatestDialog().findViewById(R.id.p_5).performClick();
        while (!sf20.commands().contains("Q/2/")) idle(50);
        TavoloActivityTest.awaitWorkers();

        // Each share prints under its own voice's name. The two lines also differ in their last
        // field, in line with the two voices' different VAT rates.
        assertTrue(sf20.commands().toString(), sf20.commands().containsAll(java.util.List.of("3/S/ASPORTO//1.0/1.2/2//", "3/S/BAR//1.0/1.2/1//")));
    }

    /** The split bill of the sale screen, "alla romana" in two shares. */
    private android.app.Dialog splitInTwoShares(TavoloActivity activity) throws InterruptedException {
        // Split bill, then btnScontrino for receipt shares, then the persons dialog. One press of
        // the plus key before confirming gives the two rows of llQuote that the callers expect.
        activity.findViewById(R.id.dividiConto).performClick();
        TavoloActivityTest.awaitWorkers();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnScontrino).performClick();
        TavoloActivityTest.awaitWorkers();
        android.app.Dialog romana = ShadowDialog.getLatestDialog();
        romana.findViewById(R.id.btPersone).performClick();
        android.app.Dialog persone = ShadowDialog.getLatestDialog();
        persone.findViewById(R.id.btnPiuCoperti).performClick();
        persone.findViewById(R.id.btnConfermaCoperti).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return romana;
    }

    /** The till activated again with the fidelity module, as the licence of a shop with gift cards gives it. */
    private void activateFidelity(Context context) {
        // Rewrites the activation with the fidelity flag, and resetAo makes the app read it back.
        // The shadow ConnectivityManager then reports a connected Wi-Fi network, so the app sees
        // itself online for its cloud calls.
        db.newActivation(new it.brasabex.mobipos.models.ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 1, 0,
                MobiPOSApplication.getAo(context).getWSEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(context);
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** A coffee at the counter paid by a gift card of 15 issued on the cloud, until its receipt is closed. */
    /** The number of the gift card that coffeePaidByGiftCard made. */
    private String giftCard;

    private TavoloActivity coffeePaidByGiftCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activateFidelity(context);
        String endpoint = MobiPOSApplication.getAo(context).getWSEndpoint();
        // Every cloud call sends the endpoint's token in the X-Token header. The POST answers with
        // the new card's number in card.
        java.util.Map<String, String> headers = java.util.Map.of("X-Token", it.brasabex.mobipos.controllers.MobiAPIController.getToken(endpoint));
        giftCard = it.brasabex.library.network.HttpRequestMaker.getInstance().makeJPostRequest(endpoint + "/ws/punto-cassa-api.php/gift-prepagate/new",
                new org.json.JSONObject().put("idPuntoVendita", 1).put("idPuntoCassa", 1).put("idProfilo", 2).put("importo", 15).put("nome", "Anna")
                        .put("cognome", "Verdi").put("email", "anna@example.it").put("abilitata", 1), headers).getJsonObject().getString("card");
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_giftcard).performClick();
        android.app.Dialog gift = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) gift.findViewById(R.id.edtNumeroCard)).setText(giftCard);
        gift.findViewById(R.id.btSearch).performClick();
        while (((android.widget.ListView) gift.findViewById(R.id.listCards)).getCount() == 0) idle(50);
        // Q/2/ is counted before closing, instead of checked with contains, because a caller may
        // already have printed a receipt, as the table-tip test does. The wait ends once the count
        // grows by one.
        long chiusi = sf20.commands().stream().filter("Q/2/"::equals).count();
        // Closing the gift dialog once the card is listed is what leads to the receipt this method
        // waits for.
        gift.findViewById(R.id.close).performClick();
        while (sf20.commands().stream().filter("Q/2/"::equals).count() == chiusi) idle(50);
        TavoloActivityTest.awaitWorkers();
        return activity;
    }

    @Test(timeout = 120000)
    public void aGiftCardPaysTheBill() throws Exception {
        TavoloActivity activity = coffeePaidByGiftCard();

        // 5/8/1.2 carries the 1.2 paid, and paga1 stays 0 because no cash was taken.
        assertTrue(sf20.commands().toString(), sf20.commands().containsAll(java.util.List.of("3/S/CAFFE//1.0/1.2/1//", "5/8/1.2////")));
        org.json.JSONObject venban = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity)).getJSONObject(0);
        assertEquals(venban.toString(), 0, venban.getDouble("paga1"), 0.001);
        // The sale's second row has type GF and a total of -1.2, the card's part of the bill.
        assertEquals("GF", venban.getJSONArray("rows").getJSONObject(1).getString("tipo"));
        assertEquals(-1.2, venban.getJSONArray("rows").getJSONObject(1).getDouble("totale"), 0.001);

        // sent by the sync service, the sale takes what it spent from the card and frees the card
        org.robolectric.android.controller.ServiceController<it.brasabex.mobipos.services.SyncService> sync = Robolectric.buildService(it.brasabex.mobipos.services.SyncService.class).create();
        // SyncService is created above and destroyed in finally. The loop waits until it has sent
        // every queued sale.
        try {
            while (db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity)).length() > 0) idle(50);
        } finally {
            sync.destroy();
        }
        String endpoint = MobiPOSApplication.getAo(activity).getWSEndpoint();
        org.json.JSONObject card = it.brasabex.library.network.HttpRequestMaker.getInstance().makeJPostRequest(endpoint + "/ws/punto-cassa-api.php/gift-prepagate/list",
                new org.json.JSONObject().put("idPuntoVendita", 1).put("filter", new org.json.JSONObject().put("card", giftCard)),
                java.util.Map.of("X-Token", it.brasabex.mobipos.controllers.MobiAPIController.getToken(endpoint))).getJsonObject().getJSONArray("cards").getJSONObject(0);
        // The 15 issued minus the 1.2 spent leaves a balance of 13.8.
        assertEquals(13.8, card.getDouble("saldo"), 0.001);
        assertEquals(0, card.getLong("idPuntoCassaBloccoVendita"));
    }

    /**
     * Table T1's bill with a tip, paid in cash, and a coffee paid by gift card at the counter: the
     * tip goes under its sale, and the day's report lists it among the tips and lists the products
     * alone among the products.
     */
    @Test(timeout = 180000)
    public void aTablesTipGoesWithItsSaleAndTheReportListsTheProductsApart() throws Exception {
        // Table T1, id 1, gets product 1, a coffee, and product 4. Its payments dialog gets a 1,00
        // tip and is paid with p_10.
        TavoloActivity table = TavoloActivityTest.openTable(db.getTavoloById(1));
        table.doOneClick(db.getProductById(1, 0, 1));
        table.doOneClick(db.getProductById(4, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        withTip(table, "1,00").findViewById(R.id.p_10).performClick();
        while (!sf20.commands().contains("Q/2/")) idle(50);
        TavoloActivityTest.awaitWorkers();
        // The table's sale is the only one queued at this point, so element 0 gives its id, the
        // one the tip is stored under.
        long vendita = db.getVenbanToTransmitt(MobiPOSApplication.getAo(table)).getJSONObject(0).getLong("id");
        assertEquals(1.0, db.getExtraManceByVenbanId(vendita).get(0).getTotale(), 0.001);
        // the till's clock passes the double-tap guard of the payment keys
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Adds the counter coffee paid by gift card. That method counts Q/2/, so the table's
        // earlier receipt does not end its wait early.
        coffeePaidByGiftCard();

        // itemRapporto is static. Clearing it first makes the loop wait for this report instead of
        // reading one left over by an earlier test.
        it.brasabex.mobipos.activities.RapportoFinanziarioActivity.itemRapporto = null;
        Robolectric.buildActivity(it.brasabex.mobipos.activities.RapportoFinanziarioActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                it.brasabex.mobipos.activities.RapportoFinanziarioActivity.class).putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere())).setup();
        while (it.brasabex.mobipos.activities.RapportoFinanziarioActivity.itemRapporto == null) idle(50);
        it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario rf = it.brasabex.mobipos.activities.RapportoFinanziarioActivity.itemRapporto;
        assertEquals(1, rf.getVenditaMance().size());
        assertEquals(1.0, rf.getVenditaMance().get(0).getTotale(), 0.001);
        StringBuilder prodotti = new StringBuilder();
        for (it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti prodotto : rf.getItemsRFProdotti())
            prodotti.append(prodotto.getDescrizione()).append(' ').append(prodotto.getPezzi()).append(';');
        // Two coffees, one at the table and one at the counter, and the one product 4 beer. The
        // 1.0 tip is counted only in getVenditaMance, not among the products.
        assertEquals("Birra media 1.0;Caffe espresso 2.0;", prodotti.toString());
    }

    /** The payment screen's function key of the given kind. */
    private static android.view.View function(android.app.Dialog payments, it.brasabex.mobipos.gui.PayFunctionButton.FunctionPayment kind) {
        // Scans the function keys for the one whose FunctionPayment is the given kind. Every child
        // of llFunctionPayment is cast to PayFunctionButton. A kind that is not offered fails the
        // test with an AssertionError naming it.
        android.view.ViewGroup keys = payments.findViewById(R.id.llFunctionPayment);
        for (int i = 0; i < keys.getChildCount(); i++)
            if (((it.brasabex.mobipos.gui.PayFunctionButton) keys.getChildAt(i)).getFunctionPayment() == kind)
                return keys.getChildAt(i);
        throw new AssertionError(kind + " not offered");
    }

    /** The bill's payments screen with the tip typed through its tip key. */
    private static android.app.Dialog withTip(TavoloActivity activity, String mancia) {
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog payments = ShadowDialog.getLatestDialog();
        // The MANCE key opens a calculator where the amount is typed as text with a decimal comma
        // and confirmed with btCalcOk. The payments dialog is returned so the caller can press a
        // payment key on it.
        function(payments, it.brasabex.mobipos.gui.PayFunctionButton.FunctionPayment.MANCE).performClick();
        android.app.Dialog calculator = ShadowDialog.getLatestDialog();
        ((android.widget.TextView) calculator.findViewById(R.id.txtCalcValue)).setText(mancia);
        calculator.findViewById(R.id.btCalcOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return payments;
    }

    @Test(timeout = 120000)
    public void aTipTypedAtPaymentIsPaidAndSavedWithTheSale() throws Exception {
        TavoloActivity activity = counterWith(1);
        // A 0,50 tip on the 1.2 coffee, paid with p_5.
        withTip(activity, "0,50").findViewById(R.id.p_5).performClick();
        while (!sf20.commands().contains("Q/2/")) idle(50);
        TavoloActivityTest.awaitWorkers();

        // the receipt prints the tip once, as the sale's own
        assertEquals(java.util.List.of("3/S/MANCIA//1/0.5/3//"), sf20.commands().stream().filter(c -> c.startsWith("3/S/MANCIA/")).collect(java.util.stream.Collectors.toList()));
        // With exactly one MANCIA line printed, paga1 is 1.2 + 0.5 = 1.7. The tip is the sale's
        // second row, with type MN and 0.5.
        org.json.JSONObject venban = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity)).getJSONObject(0);
        assertEquals(venban.toString(), 1.7, venban.getDouble("paga1"), 0.001);
        assertEquals("MN", venban.getJSONArray("rows").getJSONObject(1).getString("tipo"));
        assertEquals(0.5, venban.getJSONArray("rows").getJSONObject(1).getDouble("totale"), 0.001);
    }

    @Test(timeout = 120000)
    public void aCustomerFoundBySearchIsInvoicedInsteadOfTheReceipt() throws Exception {
        // Customer 4 carries a VAT number, and both searches below pick their first result.
        db.importSyncFile("clienti.json", "[{\"id\":4,\"descrizione\":\"Verdi Srl\",\"piva\":\"01234567890\"}]");
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog payments = ShadowDialog.getLatestDialog();
        // ASSOCIA_CLIENTE links the customer found by the search before FATTURA is pressed.
        function(payments, it.brasabex.mobipos.gui.PayFunctionButton.FunctionPayment.ASSOCIA_CLIENTE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) search.findViewById(R.id.edtSearch)).setText("verdi");
        search.findViewById(R.id.btSearch).performClick();
        ((android.widget.ListView) search.findViewById(R.id.listClienti)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        function(payments, it.brasabex.mobipos.gui.PayFunctionButton.FunctionPayment.FATTURA).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog fattura = ShadowDialog.getLatestDialog();
        android.widget.EditText cliente = fattura.findViewById(R.id.searchCliente);
        cliente.setText("verdi");
        // The invoice dialog's customer field searches on Enter, sent here as a key-down event.
        cliente.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        androidx.recyclerview.widget.RecyclerView clienti = fattura.findViewById(R.id.listClienti);
        // A RecyclerView makes no row views until it is laid out. Laying it out with a size
        // creates row 0 so it can be clicked.
        clienti.layout(0, 0, 800, 400);
        clienti.getChildAt(0).performClick();
        fattura.findViewById(R.id.searchSeleziona).performClick();
        assertEquals(activity.getString(R.string.fatturaSaved), message(R.id.txtCustomMessage));
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Invoice number 1 of today, in series B, looked up with the Italian date pattern. It
        // belongs to customer 4 and is for the coffee's 1.2.
        it.brasabex.mobipos.models.ftpa.Fattura invoice = db.getInvoiceByNumberAndDate(1, it.brasabex.utilslibrary.DateController.getItalianPatternData().format(new java.util.Date()), "B");
        assertEquals(4, invoice.getIdCliente());
        assertEquals(1.2, invoice.getImporto(), 0.001);
        org.json.JSONObject venban = db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity)).getJSONObject(0);
        // The queued sale has type FT for customer 4, and the printer object received no command
        // at all.
        assertEquals("FT", venban.getString("tipo_movimento"));
        assertEquals(4, venban.getInt("id_cliente"));
        assertTrue(sf20.commands().toString(), sf20.commands().isEmpty());
    }

    /** The cash register functions of the sale screen's menu. */
    private android.app.Dialog functions() throws InterruptedException {
        // Opens an empty counter, then its cash register functions from the menu. It polls every
        // 200 ms until a CashRegisterFunctionsOp dialog is among those shown.
        shadowOf(counterWith()).clickMenuItem(R.id.action_funzioni_fiscale);
        // taken by its kind, not as the latest dialog: a worker's dialog may show above it
        java.util.Optional<android.app.Dialog> functions;
        do {
            idle(200);
            functions = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof it.brasabex.mobipos.dialogs.fiscal.CashRegisterFunctionsOp).findFirst();
        } while (!functions.isPresent());
        return functions.get();
    }

    @Test(timeout = 120000)
    public void aClosureIsReprintedByItsNumber() throws Exception {
        // Closure number 12 is typed in. printComplet must show, and the reprint command must
        // carry that number.
        functions().findViewById(R.id.btnRistampaChiusraFiscale).performClick();
        android.app.Dialog ristampa = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) ristampa.findViewById(R.id.edtNumeroChiusura)).setText("12");
        ristampa.findViewById(R.id.btStampa).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.printComplet), message(R.id.txtCustomMessage));
        assertTrue(sf20.commands().toString(), sf20.commands().contains("@/6/12/12/////1/"));
    }

    @Test(timeout = 120000)
    public void aWithdrawalWithItsReasonGoesToThePrinterAndTheCloudQueue() throws Exception {
        // The withdrawal is chosen through its radio button before the reason and amount are set.
        functions().findViewById(R.id.btnOperazioniCassa).performClick();
        android.app.Dialog operazione = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) operazione.findViewById(R.id.rbOpCassaPrelievo)).setChecked(true);
        // the reason is written once in the reasons' list, then chosen as the description
        operazione.findViewById(R.id.btOpCassaCausali).performClick();
        android.app.Dialog causali = ShadowDialog.getLatestDialog();
        causali.findViewById(R.id.btAdd).performClick();
        android.app.Dialog causale = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) causale.findViewById(R.id.edtCausale)).setText("spese bar");
        causale.findViewById(R.id.btCheck).performClick();
        causali.findViewById(R.id.btClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.AutoCompleteTextView descrizione = operazione.findViewById(R.id.edOpCassaDescrizione);
        // The description takes item 0 of the reasons' adapter, the reason just added.
        descrizione.setText(descrizione.getAdapter().getItem(0).toString());
        ((android.widget.EditText) operazione.findViewById(R.id.edOpCassaImporto)).setText("20");
        operazione.findViewById(R.id.btOpCassaOk).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.operationSuccess), message(R.id.txtCustomMessage));
        // The printer gets 6/1/ and the 20.0 amount. The cloud queue stores the reason upper-cased
        // as SPESE BAR and the withdrawal as -20.
        assertTrue(sf20.commands().toString(), sf20.commands().containsAll(java.util.List.of("6/1/", "5/1/20.0////")));
        org.json.JSONObject movimento = db.getMovimentiCassaTransmit(1, 1, 0).getJSONObject(0);
        assertEquals("SPESE BAR", movimento.getString("operazione"));
        assertEquals(-20, movimento.getDouble("valore"), 0.001);
    }

    @Test(timeout = 120000)
    public void theJournalOfAPeriodIsPrintedFromTheFunctions() throws Exception {
        // The period is picked in its own dialog. DatePicker months count from 0, so the month
        // argument 2 is the third month.
        functions().findViewById(R.id.btnGDFE).performClick();
        android.app.Dialog gdfe = ShadowDialog.getLatestDialog();
        gdfe.findViewById(R.id.llPeriod).performClick();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) picker.findViewById(R.id.dpDal)).updateDate(2026, 2, 1);
        ((android.widget.DatePicker) picker.findViewById(R.id.dpAl)).updateDate(2026, 2, 5);
        picker.findViewById(R.id.btConferma).performClick();
        gdfe.findViewById(R.id.btnStampaGDFE).performClick();
        // Printing asks for confirmation. The test ends once the journal command carrying both
        // chosen days is recorded.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        while (!sf20.commands().contains("@/3/////010326/050326/1/")) idle(50);
    }

    @Test(timeout = 120000)
    public void cashThroughTheCimaDrawerGivesTheChangeAndPrintsTheReceipt() throws Exception {
        // The CIMA drawer object becomes the till's drawer through tillWithDrawer, on the port
        // that start(0) returns, with ECR model 13 kept.
        it.brasabex.stubs.drawers.CimaStandIn cima = new it.brasabex.stubs.drawers.CimaStandIn("1", "app");
        try {
            tillWithDrawer(4, "127.0.0.1:" + cima.start(0), "", "app", "id_modello_ecr", 13);
            // One coin each of 200, 100, 50, 20 and 10 cents, 380 in all. That is exactly the
            // change for a 5.00 note against 1.20.
            for (int cents : new int[]{200, 100, 50, 20, 10})
                cima.getBox().insert(cents, 1);
            TavoloActivity activity = counterWith(1);
            activity.findViewById(R.id.subtotal).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_contanti).performClick();
            // The pause lets the drawer payment get under way before the note goes in.
            idle(1500);
            cima.insert(500);
            while (!sf20.commands().contains("Q/2/")) idle(50);
            // The whole 380 stock goes out as change, so the box holds only the 500 note. The
            // receipt records 5.0 tendered and one sale is queued.
            idle(1000);

            // the customer's 5 euro note stays in the drawer, 3.80 of change goes out
            assertEquals(500, cima.getBox().total());
            assertTrue(sf20.commands().toString(), sf20.commands().contains("5/1/5.0////"));
            assertEquals(1, db.getVenbanToTransmitt(MobiPOSApplication.getAo(activity)).length());
        } finally {
            // Stopped in finally, so the drawer object is shut down even when an assertion fails.
            cima.stop();
        }
    }

    @Test(timeout = 120000)
    public void anAmountTypedOnTheKeypadIsPaidInCashAndTheRestIsLeftToPay() throws Exception {
        // Products 1, 2, 3 and 3 make a bill of 4.70, as the 2,70 left after paying 2 shows.
        TavoloActivity activity = counterWith(1, 2, 3, 3);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog payments = ShadowDialog.getLatestDialog();
        // Typing 2 on the dialog's own keypad makes the cash key pay only 2.
        payments.findViewById(R.id.calculator).findViewById(R.id.two).performClick();
        payments.findViewById(R.id.button_contanti).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2,70", ((android.widget.TextView) payments.findViewById(R.id.p_t2)).getText().toString());
        // The dialog stays open with 2,70 still due, and no receipt has been closed.
        assertTrue(payments.isShowing());
        assertTrue(sf20.commands().toString(), !sf20.commands().contains("Q/2/"));
    }

    @Test(timeout = 120000)
    public void aSatispayFormAsksTheServiceForThePaymentAndTheBillStaysUnpaid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Adds a payment form flagged for the service. The loop then clicks every grid key whose
        // tag is such a form.
        db.importSyncFile("forme_pagamento_one.json", "[{\"id\":4,\"descrizione\":\"Satispay\",\"tipo\":1,\"satispay\":1,\"type_satispay\":1,\"ordinamento\":4}]");
        TavoloActivity activity = counterWith(1);
        activity.findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog payments = ShadowDialog.getLatestDialog();
        android.view.ViewGroup forms = payments.findViewById(R.id.gridPayment);
        for (int i = 0; i < forms.getChildCount(); i++)
            if (forms.getChildAt(i).getTag() instanceof it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract
                    && ((it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract) forms.getChildAt(i).getTag()).isSatispay())
                forms.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // A confirmation may come first. It is accepted only if it is a dialog other than the
        // payments one and has a positive key.
        if (confirm != payments && confirm.findViewById(R.id.btConfirmPositive) != null)
            confirm.findViewById(R.id.btConfirmPositive).performClick();

        // the payment's QR code shows, with the key that cancels it, while the customer is awaited
        android.app.Dialog attesa;
        // Waits for a progress dialog whose action key is visible, then checks that
        // DisplayController holds a QR bitmap.
        while ((attesa = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof it.brasabex.mobipos.dialogs.custom.CustomProgressDialog
                && d.findViewById(R.id.btProgressAction).getVisibility() == android.view.View.VISIBLE).findFirst().orElse(null)) == null) idle(50);
        org.junit.Assert.assertNotNull(it.brasabex.mobipos.controllers.DisplayController.getInstance().getBitmapQrCode());
        String endpoint = MobiPOSApplication.getAo(context).getWSEndpoint();
        java.util.Map<String, String> headers = java.util.Map.of("X-Token", it.brasabex.mobipos.controllers.MobiAPIController.getToken(endpoint));
        org.json.JSONArray asked = it.brasabex.library.network.HttpRequestMaker.getInstance().makeJPostRequest(endpoint + "/ws/punto-cassa-api.php/satispay/payment/all",
                new org.json.JSONObject(), headers).getJsonObject().getJSONObject("payments").getJSONArray("data");
        // The service lists the request as pending. amount_unit over 100 gives 1.2, so the amount
        // is sent in cents, as 120.
        assertEquals(asked.toString(), 1.2, asked.getJSONObject(0).getDouble("amount_unit") / 100, 0.001);
        assertEquals("PENDING", asked.getJSONObject(0).getString("status"));
        assertTrue(sf20.commands().toString(), !sf20.commands().contains("Q/2/"));
        // The counter still owes 1.2 and no receipt has been closed while the request is pending.
        assertEquals(1.2, db.getTotaleTavolo(0, 0, 1), 0.001);
        // the customer never pays here: the cashier cancels it
        attesa.findViewById(R.id.btProgressAction).performClick();
    }

    @Test(timeout = 120000)
    public void aGiftCardToppedUpAtTheCounterHasItsSlipAfterTheReceipt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activateFidelity(context);
        String endpoint = MobiPOSApplication.getAo(context).getWSEndpoint();
        String numero = it.brasabex.library.network.HttpRequestMaker.getInstance().makeJPostRequest(endpoint + "/ws/punto-cassa-api.php/gift-prepagate/new",
                new org.json.JSONObject().put("idPuntoVendita", 1).put("idPuntoCassa", 1).put("idProfilo", 2).put("importo", 15).put("nome", "Anna")
                        .put("cognome", "Verdi").put("email", "anna@example.it").put("abilitata", 1),
                java.util.Map.of("X-Token", it.brasabex.mobipos.controllers.MobiAPIController.getToken(endpoint))).getJsonObject().getString("card");
        TavoloActivity activity = counterWith();
        // Opens the gift card function on an empty counter.
        shadowOf(activity).clickMenuItem(R.id.action_gift_card);
        // taken by its kind, not as the latest dialog: a worker's dialog may show above it
        android.app.Dialog card;
        while ((card = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof it.brasabex.mobipos.dialogs.cards.paycard.ShowOperationCardDialog)
                .findFirst().orElse(null)) == null) idle(50);
        ((android.widget.EditText) card.findViewById(R.id.txtNumeroCard)).setText(numero);
        card.findViewById(R.id.btnCercaGift).performClick();
        while (card.findViewById(R.id.btnAggiungiCard).getVisibility() != android.view.View.VISIBLE) idle(50);
        ((android.widget.EditText) card.findViewById(R.id.txtImportoCard)).setText("10");
        // The add key shows only once the search has found the card. The 10 is then added, and
        // scontrinoContanti pays.
        card.findViewById(R.id.btnAggiungiCard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.scontrinoContanti).performClick();
        // the card's slip follows the receipt: its operation, then its number
        while (sf20.commands().stream().noneMatch(c -> c.endsWith("/" + numero + "//"))) idle(50);

        java.util.List<String> commands = sf20.commands();
        // Q/2/ must be present and come before the top-up line. If the top-up line is absent, its
        // index is -1 and the check fails.
        assertTrue(commands.toString(), commands.indexOf("Q/2/") >= 0 && commands.indexOf("Q/2/") < commands.indexOf("j/1000C/RICARICA GIFT CARD/"));
    }

    @Test(timeout = 120000)
    public void aVatNumberWithAWrongCheckDigitIsNotPutOnTheReceipt() throws Exception {
        counterWith(1).findViewById(R.id.subtotal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog payments = ShadowDialog.getLatestDialog();
        // The SCONTRINO_PARLANTE key opens a dialog whose first child of flConfirmView takes the
        // VAT number.
        function(payments, it.brasabex.mobipos.gui.PayFunctionButton.FunctionPayment.SCONTRINO_PARLANTE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog reading = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) ((android.view.ViewGroup) reading.findViewById(R.id.flConfirmView)).getChildAt(0)).setText("12345678901");
        reading.findViewById(R.id.btConfirmPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Those 11 digits fail the check digit, so the key keeps no value.
        assertTrue(((it.brasabex.mobipos.gui.PayFunctionButton) function(payments, it.brasabex.mobipos.gui.PayFunctionButton.FunctionPayment.SCONTRINO_PARLANTE)).isValueEmpty());
    }
}
