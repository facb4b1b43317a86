package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The rooms map behind activation and the first sync: the synced room and its tables show, a
 * table tapped opens into the sale screen with that table (or shows its info in the info function),
 * a table and a room added from their menus go to the cloud; in the room's configuration the tables placed on the plan are saved in its layout.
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
        assertEquals(db.getAllSale(1).size(), sale.getChildCount());
        assertEquals(db.getTavoliByIdSala(db.getAllSale(1).get(0).getId(), -1).size(), tavoli.getChildCount());

        tavoli.getChildAt(0).performClick();
        idleFor(1500);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TavoloActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getSerializableExtra("SRZ_OBJ_TAVOLO") instanceof Tavolo);
    }

    /** Taps the quick-action item that reads the given text. */
    public static void pickQuickAction(String text) {
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            items.getChildAt(i).findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                items.getChildAt(i).performClick();
                return;
            }
        }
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

        tavoli.getChildAt(0).performLongClick();
        pickQuickAction(activity.getString(R.string.addTavolo));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edtDescrizione)).setText("T99");
        dialog.findViewById(R.id.btConferma).performClick();
        idleFor(2500);

        assertEquals(prima + 1, tavoli.getChildCount());
        assertTrue(db.getTavoliByIdSala(db.getAllSale(1).get(0).getId()).stream().anyMatch(t -> t.getDescrizione().equals("T99") && t.getId() > 0));

        ((ViewGroup) activity.findViewById(R.id.scrollviewSale)).getChildAt(0).performLongClick();
        pickQuickAction(activity.getString(R.string.addSala));
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edtDescrizione)).setText("Veranda");
        dialog.findViewById(R.id.btConferma).performClick();
        idleFor(2500);
        assertTrue(db.getAllSale(1).stream().anyMatch(sala -> sala.getDescrizione().equals("Veranda") && sala.getId() > 0));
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
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof it.brasabex.mobipos.dialogs.ConfSalaDialog).findFirst().get();
        dialog.findViewById(R.id.threeCheckBox).performClick();
        dialog.findViewById(R.id.btSeleziona).performClick();
        idleFor(500);
        assertEquals(nTavoli, ((ViewGroup) configurazione.findViewById(R.id.llRelative)).getChildCount());

        shadowOf(configurazione).clickMenuItem(R.id.menu_save);
        idleFor(500);
        java.io.File f = new java.io.File(FileManagerController.getInstance(context).getSaleDir() + "jsSala" + sala.getId() + ".json");
        org.json.JSONObject saved = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath())));
        f.delete();
        assertEquals(nTavoli, saved.getJSONObject("sala").getJSONArray("tavoli").length());
    }

    @Test(timeout = 120000)
    public void theInfoFunctionShowsTheTableTapped() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        Intent intent = new Intent(context, GestioneSaleActivity.class);
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
        idleFor(1500);

        shadowOf(activity).clickMenuItem(R.id.action_funzioni);
        pickQuickAction(activity.getString(R.string.infoTavolo));
        ((ViewGroup) activity.findViewById(R.id.tableLayout)).getChildAt(0).performClick();
        idleFor(1500);

        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof it.brasabex.mobipos.dialogs.InfoTavoloDialog);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
