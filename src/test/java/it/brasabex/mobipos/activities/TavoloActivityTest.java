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
 * ordered goes on the table's bill, in the course in use.
 */
@RunWith(RobolectricTestRunner.class)
public class TavoloActivityTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler.getInstance(context).newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31",
                "2026-01-01", "demo", 0, 0, cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(context);
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(context), context, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetPv(context);
        // The double-tap guard keeps its last tap across tests, while each test's clock starts again.
        java.lang.reflect.Field lastClick = it.brasabex.mobipos.controllers.CheckClick.class.getDeclaredField("lastClick");
        lastClick.setAccessible(true);
        java.util.Arrays.fill((long[]) lastClick.get(null), 0L);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        MobiPOSApplication.resetAo(RuntimeEnvironment.getApplication());
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 120000)
    public void aProductTappedAtTheCounterIsOnTheBill() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        intent.putExtra("come_from_login", true);
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.listview)).getAdapter().getItemCount());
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
        for (char c : "8001234567890".toCharArray()) {
            scanner.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_0 + (c - '0')));
        }
        scanner.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        while (db.getMovimentBy(0, 0, 1).isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(3, db.getMovimentBy(0, 0, 1).toValueList().get(0).getIdProdotto());
        assertEquals(db.getProductById(3, 0, 1).getPrice(), db.getTotaleTavolo(0, 0, 1), 0.001);
    }

    @Test(timeout = 120000)
    public void aFreePriceProductIsSoldAtThePriceTyped() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        db.importSyncFile("prodotti.json", "[{\"id\":70,\"codice\":\"VAR\",\"descrizione\":\"VARIE\",\"id_iva\":1,\"tipo_di_vendita\":2}]");
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.doOneClick(db.getProductById(70, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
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
        Tavolo tavolo = db.getTavoloById(1);
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        java.util.List<it.brasabex.mobipos.models.MovimentoRisto> righe = db.getMovimentBy(1, 1, 1).toValueList();
        assertEquals(1, righe.size());
        assertEquals(2, righe.get(0).getIdProdotto());
        assertEquals(1, righe.get(0).getnTurno());
    }

    private TavoloActivity openTable(Tavolo tavolo) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", tavolo);
        intent.putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(context).getFirstCassiere());
        intent.putExtra("come_from_login", true);
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test(timeout = 120000)
    public void aTablesOrderWithItsCoversGoesToTheKitchenPrinter() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cucina\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"status\":1}]");
        db.importSyncFile("stp_prodotti.json", "[{\"id\":1,\"id_prodotto\":2,\"id_stp\":1}]");
        TavoloActivity activity = openTable(db.getTavoloById(1));

        activity.findViewById(R.id.coperto).performClick();
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.50 + db.getProductById(2, 0, 1).getPrice(), db.getTotaleTavolo(1, 1, 1), 0.001);

        try (it.brasabex.stubs.printers.EscPosPrinterStandIn printer = new it.brasabex.stubs.printers.EscPosPrinterStandIn()) {
            activity.findViewById(R.id.printComanda).performClick();
            String ticket = waitForTicket(printer);
            org.junit.Assert.assertTrue(ticket, ticket.contains("CAPPUCCINO") && ticket.contains("T1"));
        }
    }

    private static String waitForTicket(it.brasabex.stubs.printers.EscPosPrinterStandIn printer) throws Exception {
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
        com.google.gson.JsonArray casse = com.google.gson.JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
        casse.get(0).getAsJsonObject().addProperty("id_modello_preconto", 8);
        db.importSyncFile("casse.json", casse.toString());
        MobiPOSApplication.resetPc(context);
        db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cassa\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"tipo\":1}]");
        TavoloActivity activity = openTable(db.getTavoloById(1));
        activity.doOneClick(db.getProductById(2, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        try (it.brasabex.stubs.printers.EscPosPrinterStandIn printer = new it.brasabex.stubs.printers.EscPosPrinterStandIn()) {
            shadowOf(activity).clickMenuItem(R.id.action_preconto);
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnPrecontoIntero).performClick();
            String ticket = waitForTicket(printer);
            org.junit.Assert.assertTrue(ticket, ticket.contains("CAPPUCCINO"));
        }
    }

    private static android.view.View withText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()))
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
        while ((button = withText(root, text)) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 120000)
    public void theCashiersKeysParkAndRecallABillAndDiscountIt() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        db.importSyncFile("conti.json", "[{\"id\":1,\"id_cassiere\":0,\"descrizione\":\"Conto 1\"},{\"id\":2,\"id_cassiere\":0,\"descrizione\":\"Conto 2\"}]");
        db.importSyncFile("negozi_sconti.json", "[{\"id\":1,\"descrizione\":\"Dipendenti\",\"sconto\":20,\"tipo_sconto\":1}]");
        int idCassiere = db.getFirstCassiere().getId();
        db.importSyncFile("tasti_funzioni.json", "[{\"id\":1,\"id_cassiere\":" + idCassiere + ",\"descrizione\":\"Conti\",\"operazione\":\"CONTI\"},"
                + "{\"id\":2,\"id_cassiere\":" + idCassiere + ",\"descrizione\":\"Sconti\",\"operazione\":\"SCONTI\"}]");
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        android.view.View screen = activity.getWindow().getDecorView();
        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();

        tap(screen, "Conti");
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Conto 2");
        assertEquals(0, activity.getTotaleBanco(), 0.001);
        tap(screen, "Conti");
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Conto 1");
        assertEquals(1.20, activity.getTotaleBanco(), 0.001);

        tap(screen, "Sconti");
        RecyclerView sconti = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof it.brasabex.mobipos.dialogs.PulsantiScontiDialog).findFirst().get().findViewById(R.id.listaSconti);
        while (sconti.getAdapter() == null || sconti.getAdapter().getItemCount() == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        sconti.measure(0, 0);
        sconti.layout(0, 0, 600, 800);
        sconti.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.96, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void aRowTappedAndDeletedLeavesTheBill() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = openTable(new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        activity.doOneClick(db.getProductById(1, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView righe = activity.findViewById(R.id.listview);
        righe.measure(0, 0);
        righe.layout(0, 0, 600, 800);
        righe.getChildAt(0).findViewById(R.id.row).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Elimina");
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sì, elimina");
        assertEquals(0, righe.getAdapter().getItemCount());
        assertEquals(0, db.getTotaleTavolo(0, 0, 1), 0.001);
    }
}
