/*
 * Robolectric tests of the kiosk features of the counter's sale screen, plus static helpers that
 * the e-store and digital menu tests reuse. openCounter builds the sale screen as login would,
 * with the kiosk module on, and menu taps a side-menu item. shown finds the latest dialog of a
 * given type, and waitFor pumps the main looper until a condition holds. cloud posts straight to
 * the web service to read back what the app sent, and toggleFirstProduct uses it after each flip
 * of a product. The last tests talk over local sockets to a KioskStandIn holding an order and to
 * MobiKioskService's listener on its fixed port.
 */
package it.brasabex.mobipos.dialogs.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.GestioneSaleActivityTest;
import it.brasabex.mobipos.activities.LoginActivity;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.MobiOrdineBarcodeDialog;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.services.kiosk.MobiKioskService;
import it.brasabex.stubs.kiosk.KioskStandIn;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The kiosks from the sale screen's menu, behind activation and the first sync with the kiosk
 * module: the kiosk list shows the cloud's kiosk and a command sent to it waits there; a product
 * is marked out of stock for the kiosk and back; an order placed on a kiosk, read at the counter by
 * its code, lands on the bill; the kiosk service that login starts shows a kiosk's call for an
 * operator on the sale screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityProductsDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /** The counter's sale screen as login opens it, with the kiosk module activated. */
    public static TavoloActivity openCounter() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The module is switched on before the screen is built, so callers must set any other
        // module flag before calling this as well.
        MobiPOSApplication.getAo(context).setModuloKiosk(true);
        Intent intent = new Intent(context, TavoloActivity.class);
        // The intent carries the extras the screen reads when it is opened from login: a counter
        // table named Banco and the first cashier in the database.
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", DBHandler.getInstance(context).getFirstCassiere());
        intent.putExtra("come_from_login", true);
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        // the screen loads its keys, categories and products first
        TavoloActivityTest.awaitWorkers();
        return activity;
    }

    /** Taps an item that the sale screen's side menu shows. */
    public static void menu(TavoloActivity activity, int id) {
        // The item must be visible: a hidden item fails here instead of being selected anyway.
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        // The handler is called directly, and the looper is then idled so the dialog it opens is
        // shown before the caller looks for it.
        activity.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each round advances the main looper's clock by 100 ms, running posted and delayed work, and
     * sleeps 20 ms so background threads can move on. There is no limit here, so a condition that
     * never holds is ended only by the test's timeout.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A last idle runs whatever the final step posted, so the caller reads settled views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last dialog of that kind that the screen showed. */
    public static <T extends Dialog> T shown(Class<T> kind) {
        // reduce keeps the last match in show order, and get throws if no dialog of that kind was
        // ever shown.
        return kind.cast(ShadowDialog.getShownDialogs().stream().filter(kind::isInstance).reduce((a, b) -> b).get());
    }

    public static JSONObject cloud(String path, JSONObject body) throws Exception {
        // The endpoint comes from the activation object and the token from MobiAPIController for
        // that endpoint, so the read reaches the same service the app uses; put also adds authCode
        // to the caller's own body object.
        String endpoint = MobiPOSApplication.getAo(RuntimeEnvironment.getApplication()).getWSEndpoint();
        return HttpRequestMaker.getInstance().makeJPostRequest(endpoint + "/ws/punto-cassa-api.php/" + path, body.put("authCode", "demo"),
                Collections.singletonMap("X-Token", MobiAPIController.getToken(endpoint))).getJsonObject();
    }

    private static String stato(ListView list) {
        // The state label comes from a row view the adapter builds afresh, so it reflects the
        // adapter's current data rather than whatever child is laid out.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stato)).getText().toString();
    }

    /** Long press on the first row, then "yes" in the confirmation; waits for the row to change. */
    private static String toggleFirstRow(ListView list) throws Exception {
        // The label is taken before the press so that the wait can end on any change; the caller
        // then asserts which value it became.
        String before = stato(list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        waitFor(() -> !stato(list).equals(before));
        return stato(list);
    }

    /** The channel's availability dialog: its first product out of stock, in the cloud too, and back. */
    public static void toggleFirstProduct(Dialog dialog, String channel, String flag) throws Exception {
        ListView list = dialog.findViewById(R.id.listView);
        // Only the adapter is awaited, because row 0 is then read straight from it.
        waitFor(() -> list.getAdapter() != null);
        String codice = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.codiceProdotto)).getText().toString();
        JSONObject where = new JSONObject().put("Where", codice);

        // First flip: the row must read notDisponibile and the cloud flag 1. Second flip:
        // disponibile and 0. Each time the cloud finds the product by its code through the Where
        // filter.
        assertEquals(dialog.getContext().getString(R.string.notDisponibile), toggleFirstRow(list));
        assertEquals(1, cloud(channel + "/products/get", where).getJSONArray("products").getJSONObject(0).getInt(flag));

        assertEquals(dialog.getContext().getString(R.string.disponibile), toggleFirstRow(list));
        assertEquals(0, cloud(channel + "/products/get", where).getJSONArray("products").getJSONObject(0).getInt(flag));
    }

    @Test(timeout = 120000)
    public void productMarkedOutOfStockForTheKioskAndBack() throws Exception {
        TavoloActivity activity = openCounter();
        menu(activity, R.id.nav_kioproducts_availability);
        toggleFirstProduct(shown(AvailabilityProductsDialog.class), "kiosk", "outofstock_kiosk");
    }

    @Test(timeout = 120000)
    public void theKioskListedAndAFiscalClosureSentToIt() throws Exception {
        TavoloActivity activity = openCounter();
        menu(activity, R.id.nav_elenco_kiosk);
        Dialog dialog = shown(MenuKioskDialog.class);
        ListView list = dialog.findViewById(R.id.listView);
        // Exactly one kiosk is expected, and a laid-out child is needed for the clicks and reads
        // on getChildAt(0) below.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals("Kiosk ingresso", ((TextView) list.getChildAt(0).findViewById(R.id.descrizione)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Clicking the row opens a quick-action choice, which GestioneSaleActivityTest's helper
        // picks by its closeFiscal label.
        GestioneSaleActivityTest.pickQuickAction(activity.getString(R.string.closeFiscal));
        // After the yes, the send ends in a CustomDialog that has to be closed with OK before the
        // row is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        // The row's richiesta field reads Chiusura fiscale once the command is recorded for that
        // kiosk.
        waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.richiesta)).getText().toString().equals("Chiusura fiscale"));
    }

    /** The function button that reads a kiosk order's code, and the code read. */
    private static void readKioskCode(TavoloActivity activity, String code) {
        activity.doTastoFuzioneOperation(TastoFunzione.Operazione.IMPORT_KIOSK);
        Dialog read = shown(MobiOrdineBarcodeDialog.class);
        ((EditText) read.findViewById(R.id.txtBarcodeOrdine)).setText(code);
        read.findViewById(R.id.btnConfermaOrdine).performClick();
    }

    @Test(timeout = 120000)
    public void aKioskOrderReadAtTheCounterIsOnTheBill() throws Exception {
        try (KioskStandIn kiosk = new KioskStandIn()) {
            // The kiosk holds order 57 with one row of 2 items at 8.0, so the bill total checked
            // below is 2 × 8.0 = 16.0.
            JSONObject row = new JSONObject().put("tipo", "VE").put("idProdotto", 5).put("idIva", 1).put("idListino", 1).put("descrizione", "Pasta al pomodoro")
                    .put("descrizioneEcr", "PASTA").put("sconto", 0).put("qty", 2).put("prezzo", 8.0).put("prezzoScontato", 8.0).put("prezzoTotale", 16.0).put("idSezioneMenu", 0);
            kiosk.place(new JSONObject().put("idOrdine", 57).put("riferimento", "K-57").put("kiosk", "Kiosk ingresso").put("tipoServizio", 0)
                    .put("rows", new JSONArray().put(row)).put("coupons", new JSONArray()));
            TavoloActivity activity = openCounter();
            DBHandler db = DBHandler.getInstance(activity);
            // the code of an order that the kiosk does not hold: refused, the bill stays empty
            readKioskCode(activity, "KIOSK_127.0.0.1_" + kiosk.getPort() + "_58");
            // The refusal shows as a CustomDialog with the errorRecoveryOrder message, and the
            // bill gets no movement.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
            assertEquals(activity.getString(R.string.errorRecoveryOrder), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtCustomMessage)).getText().toString());
            assertTrue(db.getMovimentBy(0, 0, 1).isEmpty());

            // The code joins a prefix, the kiosk's host, its port and the order id with
            // underscores; this time the id is 57, the order placed above.
            readKioskCode(activity, "KIOSK_127.0.0.1_" + kiosk.getPort() + "_57");
            waitFor(() -> !db.getMovimentBy(0, 0, 1).isEmpty());
            // The product id 5 and the total 16.0 both come from the placed row.
            assertEquals(5, db.getMovimentBy(0, 0, 1).toValueList().get(0).getIdProdotto());
            assertEquals(16.0, db.getTotaleTavolo(0, 0, 1), 0.001);
        }
    }

    @Test(timeout = 120000)
    public void aKiosksCallForAnOperatorShowsOnTheSaleScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activation is saved with the kiosk module on before LoginActivity is built; the loop
        // below then waits for the login to start MobiKioskService.
        MobiPOSApplication.getAo(context).setModuloKiosk(true);
        DBHandler.getInstance(context).newActivation(MobiPOSApplication.getAo(context), true);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Other started services are taken from Robolectric's queue and skipped until
        // MobiKioskService's intent comes up, and waitFor(() -> true) only idles the looper
        // between checks.
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null
                || !started.getComponent().getClassName().equals(MobiKioskService.class.getName()))
            waitFor(() -> true);
        // the service binds its fixed port, which falls in the range of local ports that this run's own
        // connections take: one that is still open elsewhere in the run holds it until it closes
        waitFor(() -> {
            // The probe binds with address reuse and closes at once, so a successful bind shows
            // the port is free for the service.
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress(it.brasabex.mobipos.utils.Parameters.SERVICE_KIOSK_MONITORING_LISTENER));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The service is built from the intent that login started and is only created; the destroy
        // in finally runs even when an assertion fails.
        ServiceController<MobiKioskService> service = Robolectric.buildService(MobiKioskService.class, started).create();
        try {
            // The sale screen is opened after the service, so it is there to show the call.
            openCounter();
            JSONObject call = new JSONObject().put("PostazioneKiosk", "Kiosk ingresso").put("ErrorMessage", "Carta esaurita");
            // the service listens from its own thread
            waitFor(() -> {
                // The connection is retried until the listener accepts, and println with autoflush
                // sends the JSON text and a newline before the socket closes.
                try (Socket kiosk = new Socket("127.0.0.1", it.brasabex.mobipos.utils.Parameters.SERVICE_KIOSK_MONITORING_LISTENER)) {
                    new PrintWriter(kiosk.getOutputStream(), true).println(call);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            waitFor(() -> {
                // Robolectric records the latest popup window, and the wait ends once its content
                // holds a view with the error text.
                PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                ArrayList<View> found = new ArrayList<>();
                if (popup != null)
                    popup.getContentView().findViewsWithText(found, "Carta esaurita", View.FIND_VIEWS_WITH_TEXT);
                return !found.isEmpty();
            });
        } finally {
            service.destroy();
        }
    }
}
