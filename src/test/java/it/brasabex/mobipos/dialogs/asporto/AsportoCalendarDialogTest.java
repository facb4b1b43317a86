/*
 * Drives the take-away calendar end to end inside the room map under Robolectric. Each test uses
 * GestioneSaleActivityTest's setUp and tearDown as its fixture, seeds the database through
 * DBHandler, builds GestioneSaleActivity for the first cashier and opens the calendar from its
 * menu. Dialogs are reached as fragments nested through child fragment managers (calendar, then
 * its ATTabCalendar tab, then the order form), and find picks each one by type. Robolectric only
 * records a started activity, so the sale screen is checked, or built, from
 * getNextStartedActivity. Background work gets fixed idleFor pauses or awaitUntil polling, and
 * only the test's timeout bounds that polling.
 */
package it.brasabex.mobipos.dialogs.asporto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.GestioneSaleActivity;
import it.brasabex.mobipos.activities.GestioneSaleActivityTest;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.SearchDialogCustomers;
import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.mobipos.dialogs.anagrafica.risto.NewOrEditAsportoDialog;
import it.brasabex.mobipos.fragments.risto.ATTabCalendar;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.stubs.printers.EpsonFP81IIStandIn;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.utilslibrary.DateController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The take-away calendar opened from the rooms map: a new order made with its add button, for a
 * customer searched by name, in today's time slot, is stored, opens into the sale screen and is in the calendar;
 * an order held down in the calendar is edited in its form, and the riders' ticket printed from the calendar shows the change;
 * an order tapped in the calendar and paid in the sale screen is closed with its receipt's total.
 */
@RunWith(RobolectricTestRunner.class)
public class AsportoCalendarDialogTest {

    /**
     * Returns the manager's first fragment of the given type. get() throws NoSuchElementException
     * when there is none yet, which is why every caller idles before looking.
     */
    private static Fragment find(FragmentManager manager, Class<?> type) {
        return manager.getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    @Test(timeout = 120000)
    public void aNewTakeAwayOrderOpensIntoTheSaleScreen() throws Exception {
        // The room map's test class serves as the fixture. Its tearDown runs in finally, so a
        // failed assertion still undoes what setUp prepared.
        GestioneSaleActivityTest rooms = new GestioneSaleActivityTest();
        rooms.setUp();
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            DBHandler db = DBHandler.getInstance(context);
            // Customer id 5 is the one the saved order must carry, as the assertion after saving
            // checks.
            db.importSyncFile("clienti.json", "[{\"id\":5,\"descrizione\":\"Bianchi Luca\"}]");
            // A single slot covers the whole day with room for 5 orders, so the new order gets a
            // slot at whatever hour the test runs.
            db.importSyncFile("fasce_asporto.json", "[{\"id\":1,\"ora_inizio\":\"00:00\",\"ora_fine\":\"23:59\",\"qty\":5}]");
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1500);

            shadowOf(activity).clickMenuItem(R.id.action_gestione_asporto);
            GestioneSaleActivityTest.idleFor(1500);
            // The add button opens the form as a child of the calendar fragment, so it is looked
            // up in the calendar's child manager, not in the activity's.
            Fragment calendar = find(activity.getSupportFragmentManager(), AsportoCalendarDialog.class);
            calendar.getView().findViewById(R.id.addButton).performClick();
            GestioneSaleActivityTest.idleFor(1500);
            Fragment form = find(calendar.getChildFragmentManager(), NewOrEditAsportoDialog.class);
            form.getView().findViewById(R.id.btSearcClient).performClick();
            GestioneSaleActivityTest.idleFor(500);
            // The customer search is in turn a child of the form. Typing the surname and searching
            // lists the one imported customer at position 0, and the item click picks it.
            View search = find(form.getChildFragmentManager(), SearchDialogCustomers.class).getView();
            ((EditText) search.findViewById(R.id.edtSearch)).setText("Bianchi");
            search.findViewById(R.id.btSearch).performClick();
            ListView list = search.findViewById(R.id.listClienti);
            list.performItemClick(null, 0, 0);
            GestioneSaleActivityTest.idleFor(500);
            form.getView().findViewById(R.id.btSave).performClick();
            GestioneSaleActivityTest.idleFor(2500);

            // Saving starts the sale screen. Robolectric only records the intent, so the test
            // checks its target class and the serialized order it carries.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(TavoloActivity.class.getName(), next.getComponent().getClassName());
            Asporto asporto = (Asporto) next.getSerializableExtra("SRZ_OBJ_TAVOLO");
            assertEquals(5, asporto.getIdClienteAsporto());
            // A positive id shows the order was written to the database before the sale screen
            // opened.
            assertTrue(asporto.getId() > 0);

            // Opening the calendar again may register a second calendar fragment while the first
            // one is still there.
            shadowOf(activity).clickMenuItem(R.id.action_gestione_asporto);
            GestioneSaleActivityTest.idleFor(2000);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            // reduce((a, b) -> b) keeps the last calendar registered, the one that loaded the
            // orders after the save. Exactly one of its views must show the customer's name.
            activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AsportoCalendarDialog).reduce((a, b) -> b).get()
                    .getView().findViewsWithText(found, "Bianchi Luca", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());
        } finally {
            rooms.tearDown();
        }
    }

    @Test(timeout = 120000)
    public void anOrderEditedInTheCalendarPrintsForItsRider() throws Exception {
        GestioneSaleActivityTest rooms = new GestioneSaleActivityTest();
        rooms.setUp();
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            android.content.Context context = RuntimeEnvironment.getApplication();
            DBHandler db = DBHandler.getInstance(context);
            db.importSyncFile("clienti.json", "[{\"id\":5,\"descrizione\":\"Bianchi Luca\"}]");
            db.importSyncFile("fasce_asporto.json", "[{\"id\":1,\"ora_inizio\":\"00:00\",\"ora_fine\":\"23:59\",\"qty\":5}]");
            // The whole casse table of the seed file is reimported. Only its first till changes,
            // getting preconto model 8.
            JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                    .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
            casse.get(0).getAsJsonObject().addProperty("id_modello_preconto", 8);
            db.importSyncFile("casse.json", casse.toString());
            // Registers an order-ticket printer for till 1 at 127.0.0.1.
            db.importSyncFile("stp_comande.json", "[{\"id\":1,\"id_punto_cassa\":1,\"descrizione\":\"Cassa\",\"modello\":2,\"ip_address\":\"127.0.0.1\",\"tipo\":1}]");
            // resetPc drops the cached till, so the getPc call below reads the till just imported.
            MobiPOSApplication.resetPc(context);
            // The order is built with kind 1, an address and an empty rider, so the edit below
            // sets the rider from nothing. Its time is 20:00 today, so the calendar opened today
            // lists it.
            db.newUpdateAsporto(new Asporto("Bianchi Luca", 5, DateController.internTodayDate() + " 20:00:00", "", "Via Roma 1", "", 1, 0, 0, 0), MobiPOSApplication.getPc(context));
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1500);

            shadowOf(activity).clickMenuItem(R.id.action_gestione_asporto);
            GestioneSaleActivityTest.idleFor(2000);
            Fragment calendar = find(activity.getSupportFragmentManager(), AsportoCalendarDialog.class);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            calendar.getView().findViewsWithText(found, "Bianchi Luca", View.FIND_VIEWS_WITH_TEXT);
            // A long press opens the order for editing. In the third test a plain tap opens the
            // sale screen instead.
            found.get(0).performLongClick();
            GestioneSaleActivityTest.idleFor(1000);
            // The edit form hangs under the calendar's ATTabCalendar tab, two child managers down.
            // The add form of the first test is instead a direct child of the calendar.
            Fragment form = find(find(calendar.getChildFragmentManager(), ATTabCalendar.class).getChildFragmentManager(), NewOrEditAsportoDialog.class);
            ((EditText) form.getView().findViewById(R.id.edtRider)).setText("Marco");
            form.getView().findViewById(R.id.btSave).performClick();
            GestioneSaleActivityTest.idleFor(2500);
            // The rider list holds only the name just typed, so the save both updated the order
            // and recorded its rider.
            assertEquals("[Marco]", db.getRiderList().toString());

            // The print key opens a dialog whose btStampa sends the riders' ticket. The text the
            // printer object received must include the new rider.
            calendar.getView().findViewById(R.id.stampaAsporto).performClick();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btStampa).performClick();
            assertTrue(printer.receivedText(1).contains("Marco"));
        } finally {
            rooms.tearDown();
        }
    }

    @Test(timeout = 120000)
    public void anOrderOpenedFromTheCalendarAndPaidShowsWithItsReceipt() throws Exception {
        GestioneSaleActivityTest rooms = new GestioneSaleActivityTest();
        rooms.setUp();
        try (EpsonFP81IIStandIn epson = new EpsonFP81IIStandIn()) {
            android.content.Context context = RuntimeEnvironment.getApplication();
            DBHandler db = DBHandler.getInstance(context);
            JsonArray casse = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8"))
                    .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("casse");
            // Points the first till's ECR settings at the EpsonFP81IIStandIn object's address, so
            // the receipt printed at payment goes to it.
            casse.get(0).getAsJsonObject().addProperty("id_modello_ecr", 12);
            casse.get(0).getAsJsonObject().addProperty("ip_address", epson.address());
            db.importSyncFile("casse.json", casse.toString());
            MobiPOSApplication.resetPc(context);
            String oggi = DateController.internTodayDate();
            // Kind 0 with no address: the same shape as the picked-up order in the rider test.
            db.newUpdateAsporto(new Asporto("Bianchi Luca", 5, oggi + " 20:00:00", "", "", "", 0, 0, 0, 0), MobiPOSApplication.getPc(context));
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            GestioneSaleActivityTest.idleFor(1500);

            shadowOf(activity).clickMenuItem(R.id.action_gestione_asporto);
            GestioneSaleActivityTest.idleFor(2000);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            find(activity.getSupportFragmentManager(), AsportoCalendarDialog.class).getView().findViewsWithText(found, "Bianchi Luca", View.FIND_VIEWS_WITH_TEXT);
            // A plain tap on the order opens it in the sale screen. The recorded intent is then
            // built into a live TavoloActivity so a sale can be made on it.
            found.get(0).performClick();
            GestioneSaleActivityTest.idleFor(1000);
            TavoloActivity sale = Robolectric.buildActivity(TavoloActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            GestioneSaleActivityTest.idleFor(1000);
            // Product 1 is added once, so its 1.20 is the whole total checked at the end.
            sale.doOneClick(db.getProductById(1, 0, 1));
            GestioneSaleActivityTest.idleFor(1000);
            sale.findViewById(R.id.scontrinoContanti).performClick();

            // The filter spans today only, with a 1 where the open-order filter of the fourth test
            // has 0. The loop waits for the order to show up there, since the receipt is finished
            // off the main thread.
            FilterAsporto chiusi = new FilterAsporto(oggi, oggi, "", "", 0, 1, 0);
            while (db.getAsporto(chiusi).isEmpty())
                GestioneSaleActivityTest.idleFor(100);
            // The closed order carries the receipt's total of 1.20, one unit of product 1.
            assertEquals(1.20, db.getAsporto(chiusi).get(0).getTotale(), 0.001);
        } finally {
            rooms.tearDown();
        }
    }

    @Test(timeout = 120000)
    public void aSlotTappedInASpanOfDaysOpensTheNewOrderOnItsDay() throws Exception {
        GestioneSaleActivityTest rooms = new GestioneSaleActivityTest();
        rooms.setUp();
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            DBHandler db = DBHandler.getInstance(context);
            String oggi = DateController.internTodayDate();
            // Tomorrow is now plus 86,400,000 ms, which is 24 hours. It is formatted with the
            // international date pattern so it compares with the dates the order and the filter
            // carry.
            String domani = DateController.getInternationalPatternData().format(new java.util.Date(System.currentTimeMillis() + 86400000L));
            // The only order is tomorrow's. It is therefore absent from a calendar limited to
            // today and shows only once the span is widened.
            db.newUpdateAsporto(new Asporto("Bianchi Luca", 5, domani + " 20:00:00", "", "", "", 0, 0, 0, 0), MobiPOSApplication.getPc(context));
            Intent intent = new Intent(context, GestioneSaleActivity.class);
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            GestioneSaleActivity activity = Robolectric.buildActivity(GestioneSaleActivity.class, intent).setup().get();
            shadowOf(activity).clickMenuItem(R.id.action_gestione_asporto);
            // Waits until the calendar is registered and its ATTabCalendar tab has a view, because
            // the tab exists only after the dialog does and its view is read below.
            awaitUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AsportoCalendarDialog
                    && f.getChildFragmentManager().getFragments().stream().anyMatch(c -> c instanceof ATTabCalendar && c.getView() != null)));
            ATTabCalendar tab = (ATTabCalendar) find(find(activity.getSupportFragmentManager(), AsportoCalendarDialog.class).getChildFragmentManager(), ATTabCalendar.class);

            // Widens the tab to today through tomorrow, with 0 in the remaining fields.
            tab.OnReloadFilter(new FilterAsporto(oggi, domani, "", "", 0, 0, 0));
            java.util.ArrayList<View> slot = new java.util.ArrayList<>();
            // findViewsWithText appends to slot on each poll. The first poll that finds anything
            // ends the wait, leaving a view for tomorrow's 20:00 at index 0.
            awaitUntil(() -> {
                tab.getView().findViewsWithText(slot, domani + " 20:00", View.FIND_VIEWS_WITH_TEXT);
                return !slot.isEmpty();
            });
            // Tapping the slot opens a new-order form under the tab. Its date picker must carry
            // the slot's day, not today.
            slot.get(0).performClick();
            awaitUntil(() -> tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NewOrEditAsportoDialog && f.getView() != null));
            DataTimePicker data = find(tab.getChildFragmentManager(), NewOrEditAsportoDialog.class).getView().findViewById(R.id.dataPicker);
            assertEquals(domani, data.getDataInternational());
        } finally {
            rooms.tearDown();
        }
    }

    /**
     * Polls every 50 ms through idleFor until done returns true. It has no limit of its own, so a
     * condition that never holds ends only at the test's timeout.
     */
    private static void awaitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean())
            GestioneSaleActivityTest.idleFor(50);
    }
}
