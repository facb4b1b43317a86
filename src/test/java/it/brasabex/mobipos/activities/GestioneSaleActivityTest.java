/*
 * Robolectric tests of the rooms map and room configuration, each run inside the setUp and
 * tearDown of a TavoloActivityTest instance. Each test opens GestioneSaleActivity or
 * SaleConfigurationActivity with the first cashier, waits with idleFor, then drives table taps,
 * long-press quick-action menus and dialogs. Results are checked against DBHandler queries, the
 * next started activity, a saved layout file or the tables' tags. The shared-rooms test adds a
 * second till node, turns sharing on, and runs SaleService for the whole test.
 */
package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.services.sale.SaleService;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.workers.risto.RemoteTableClickWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The rooms map behind activation and the first sync: the synced room and its tables show, a
 * table tapped opens into the sale screen with that table (or shows its info, the whole table's total and covers, in the info function),
 * a table and a room added from their menus go to the cloud; in the room's configuration the tables placed on the plan are saved in its layout;
 * a table holding a booking lists the table's bookings from its menu; a table changed on another till sharing the rooms shows changed.
 */
@RunWith(RobolectricTestRunner.class)
public class GestioneSaleActivityTest {

    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Advances the main looper's clock 50 ms at a time for ms of real time, sleeping 20 ms per
     * step so background work can finish; other test classes can call it, being public and static.
     */
    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test(timeout = 120000)
    public void theRoomsTablesShowAndATableOpensIntoTheSaleScreen() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Intent intent = new Intent(context, GestioneSaleActivity.class);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
        idleFor(1500);

        ViewGroup sale = activity.findViewById(R.id.scrollviewSale);
        ViewGroup tavoli = activity.findViewById(R.id.tableLayout);
        // One child view per room returned by getAllSale(1).
        assertEquals(db.getAllSale(1).size(), sale.getChildCount());
        // One child view per table of the first room, queried with -1.
        assertEquals(db.getTavoliByIdSala(db.getAllSale(1).get(0).getId(), -1).size(), tavoli.getChildCount());

        tavoli.getChildAt(0).performClick();
        idleFor(1500);
        // A table tap must start TavoloActivity with that Tavolo in its "SRZ_OBJ_TAVOLO" extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TavoloActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getSerializableExtra("SRZ_OBJ_TAVOLO") instanceof Tavolo);
    }

    /** Taps the quick-action item that reads the given text. */
    public static void pickQuickAction(String text) {
        // Items are the children of the latest popup's content view.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            // Collects descendants whose text contains the given text, ignoring case, so the first
            // item containing it is clicked.
            items.getChildAt(i).findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        // No item with that text fails the test.
        throw new AssertionError("no item " + text);
    }

    @Test(timeout = 120000)
    public void aTableAndARoomAddedFromTheirMenusAreOnTheCloudAndOnTheMap() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Intent intent = new Intent(context, GestioneSaleActivity.class);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
        idleFor(1500);
        ViewGroup tavoli = activity.findViewById(R.id.tableLayout);
        int prima = tavoli.getChildCount();

        // A long press on a table opens the quick-action menu.
        tavoli.getChildAt(0).performLongClick();
        pickQuickAction(activity.getString(R.string.addTavolo));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edtDescrizione)).setText("T99");
        dialog.findViewById(R.id.btConferma).performClick();
        // Adding goes through the cloud, so the wait is longer before checking the map.
        idleFor(2500);

        assertEquals(prima + 1, tavoli.getChildCount());
        // A positive id shows the new table was stored with an id given back.
        assertTrue(db.getTavoliByIdSala(db.getAllSale(1).get(0).getId()).stream().anyMatch(t -> t.getDescrizione().equals("T99") && t.getId() > 0));

        ((ViewGroup) activity.findViewById(R.id.scrollviewSale)).getChildAt(0).performLongClick();
        pickQuickAction(activity.getString(R.string.addSala));
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edtDescrizione)).setText("Veranda");
        dialog.findViewById(R.id.btConferma).performClick();
        idleFor(2500);
        assertTrue(db.getAllSale(1).stream().anyMatch(sala -> sala.getDescrizione().equals("Veranda") && sala.getId() > 0));
        // Adding a room restarts GestioneSaleActivity.
        assertEquals(GestioneSaleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test(timeout = 120000)
    public void theTablesPlacedOnTheRoomsPlanAreSavedInItsLayout() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        it.brasabex.mobipos.models.Sala sala = db.getAllSale(1).get(0);
        int nTavoli = db.getTavoliByIdSala(sala.getId()).size();
        Intent intent = new Intent(context, SaleConfigurationActivity.class);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        intent.putExtra("SRZ_OBJ_SALA_SALECTED", sala);
        SaleConfigurationActivity configurazione = Robolectric.buildActivity(SaleConfigurationActivity.class, intent).setup().get();
        idleFor(1000);

        configurazione.findViewById(R.id.btAdd).performClick();
        idleFor(1000);
        // The room dialog is found among shown dialogs by type.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof it.brasabex.mobipos.dialogs.ConfSalaDialog).findFirst().get();
        // Checking threeCheckBox and confirming places every table of the room, so llRelative gets
        // one child per table.
        dialog.findViewById(R.id.threeCheckBox).performClick();
        dialog.findViewById(R.id.btSeleziona).performClick();
        idleFor(500);
        assertEquals(nTavoli, ((ViewGroup) configurazione.findViewById(R.id.llRelative)).getChildCount());

        shadowOf(configurazione).clickMenuItem(R.id.menu_save);
        idleFor(500);
        // The layout is saved as jsSala plus the room id plus ".json" in the rooms folder; it is
        // deleted after reading so later tests do not see it.
        File f = new File(FileManagerController.getInstance(context).getSaleDir() + "jsSala" + sala.getId() + ".json");
        org.json.JSONObject saved = new org.json.JSONObject(new String(Files.readAllBytes(f.toPath())));
        f.delete();
        assertEquals(nTavoli, saved.getJSONObject("sala").getJSONArray("tavoli").length());
    }

    @Test(timeout = 120000)
    public void theInfoFunctionShowsTheTableTapped() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // the first table's bill: CAFFE 1,20 and CAPPUCCINO 1,50 for 2 covers
        Tavolo tavolo = db.getTavoliByIdSala(db.getAllSale(1).get(0).getId(), -1).get(0);
        // The table gets state 1 and 2 covers, so it has a bill to show.
        db.updateStatoTavolo(1, tavolo.getId(), 1);
        db.updateCopertiTavolo(tavolo.getId(), 1, 2, 3.0);
        // One movement each for products 1 and 2 at their list price.
        for (long idProdotto = 1; idProdotto <= 2; idProdotto++) {
            double prezzo = db.getProductById(idProdotto, 0, 1).getPrice();
            db.newMovimentoRisto(new it.brasabex.mobipos.models.MovimentoRisto(idProdotto, 1, 0, 1, 1, 0, 0, 0, tavolo.getId(), tavolo.getIdSala(), "P", "X", "X", "", "",
                    0, 1, prezzo, prezzo, prezzo, "", "", "", 1, 1, 0, 0, 0, 0, "", 0, "", 0, 0, 0, false, 0));
        }
        Intent intent = new Intent(context, GestioneSaleActivity.class);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
        idleFor(1500);

        // In the info function a table tap opens InfoTavoloDialog instead of the sale screen.
        shadowOf(activity).clickMenuItem(R.id.action_funzioni);
        pickQuickAction(activity.getString(R.string.infoTavolo));
        ((ViewGroup) activity.findViewById(R.id.tableLayout)).getChildAt(0).performClick();
        idleFor(1500);

        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(info instanceof it.brasabex.mobipos.dialogs.InfoTavoloDialog);
        // The total is the two product prices summed, in Italian format; the 3.0 passed with the
        // covers is not in it.
        assertEquals("2,70", ((android.widget.TextView) info.findViewById(R.id.totEuro)).getText().toString());
        assertEquals("2", ((android.widget.TextView) info.findViewById(R.id.numCoperti)).getText().toString());
        // No activity is started by the tap.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test(timeout = 120000)
    public void aTableChangeSentByAnotherTillShowsOnTheSharedRoomsMap() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        // Read relative to the working directory, from the seed the cloud stub uses.
        JsonObject tables = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("tables");
        JsonArray casse = tables.getAsJsonArray("casse");
        // A copy of the first till with id 2 and the recovery flag set becomes a second node
        // sharing the rooms.
        JsonObject nodo = casse.get(0).getAsJsonObject().deepCopy();
        nodo.addProperty("id", 2);
        nodo.addProperty("nodo_recovery_condivisione_sale", 1);
        casse.add(nodo);
        db.importSyncFile("casse.json", casse.toString());
        JsonObject shop = tables.getAsJsonArray("shop").get(0).getAsJsonObject();
        // Sharing is turned on for the shop, the shop and till are reloaded, and the preference
        // flag is set as well.
        shop.addProperty("condividiSale", true);
        db.newPuntoVendita(new Gson().fromJson(shop, PuntoVendita.class));
        MobiPOSApplication.resetPv(context);
        MobiPOSApplication.resetPc(context);
        context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE).edit()
                .putBoolean(Parameters.ACTIVE_CONDIVIDI_SALE, true).commit();
        // the other till's sale service (here the same app, reached at 127.0.0.1 like any till)
        ServiceController<SaleService> service =
                Robolectric.buildService(SaleService.class).create();
        try {
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            idleFor(2000);
            ViewGroup tavoli = activity.findViewById(R.id.tableLayout);
            Tavolo tavolo = (Tavolo) tavoli.getChildAt(0).getTag();
            // The first table starts with state 0.
            assertEquals(0, tavolo.getStato());

            // The table's state changes in the database, then the worker sends the change, and the
            // map must show state 1 from the view's tag.
            db.updateStatoTavolo(1, tavolo.getId(), tavolo.getnConto());
            new RemoteTableClickWorker(activity, tavolo).execute();
            idleFor(3000);

            assertEquals(1, ((Tavolo) tavoli.getChildAt(0).getTag()).getStato());
        } finally {
            // Destroyed in finally so the service stops even when an assertion fails.
            service.destroy();
        }
    }

    @Test(timeout = 120000)
    public void theBookingsOfATableHoldingOneShowFromItsMenu() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Tavolo tavolo = db.getTavoliByIdSala(db.getAllSale(1).get(0).getId(), -1).get(0);
        String oggi = it.brasabex.utilslibrary.DateController.internTodayDate();
        // the bookings as the sync keeps them, one seated on the table's bill as the planner leaves it
        db.resyncBookings(new org.json.JSONArray()
                .put(new org.json.JSONObject("{\"id\":40,\"prenotazione\":\"BIANCHI LUCA\",\"fromHour\":\"20:00\",\"toHour\":\"22:00\",\"coperti\":4}")
                        .put("fromDate", oggi).put("tavoli", new org.json.JSONArray().put(tavolo.getId())))
                .put(new org.json.JSONObject("{\"id\":41,\"prenotazione\":\"VERDI ANNA\",\"fromHour\":\"13:00\",\"coperti\":2}")
                        .put("fromDate", oggi).put("tavoli", new org.json.JSONArray().put(tavolo.getId()))));
        // Links booking 40 to bill 1 of the table.
        db.insertConti(tavolo.getId(), 1, 40);
        Intent intent = new Intent(context, GestioneSaleActivity.class);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
        idleFor(1500);

        ((ViewGroup) activity.findViewById(R.id.tableLayout)).getChildAt(0).performLongClick();
        pickQuickAction(activity.getString(R.string.showBooking));
        idleFor(1000);
        // The bookings list is a fragment found by its tag.
        android.view.View elenco = activity.getSupportFragmentManager().findFragmentByTag("dialog_elenco_prenotazione_tavolo").getView();
        androidx.recyclerview.widget.RecyclerView lista = elenco.findViewById(R.id.listviewPrenotazioni);
        // Both bookings of the table are listed.
        assertEquals(2, lista.getAdapter().getItemCount());

        ((android.widget.EditText) elenco.findViewById(R.id.customer)).setText("verdi");
        // The filter applies without idling, so typing the customer text narrows the list at once
        // to the one matching booking.
        assertEquals(1, lista.getAdapter().getItemCount());
    }
}
