/*
 * A Robolectric test for paying by gift card. It starts a local CloudServer from a seed file and
 * loads that seed's fidelity profiles into the local database. It stores an activation pointing at
 * the server and creates a card with a balance of 15 through the gift-prepagate API. The dialog
 * reports total changes through an IUpdateTotal that writes into daPagare. The test checks the
 * balance applied, the remaining total and the server-side sale lock. It then removes the card and
 * checks that both the total and the lock return.
 */
package it.brasabex.mobipos.dialogs.cards.paycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;

import cloudstub.CloudServer;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.IUpdateTotal;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A bill paid with a gift card: the card found on the cloud by its number is locked for the sale
 * and pays what its balance covers of the total due; taken off again, it is unlocked and the total
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PagamentoPayedCardDialogTest {
    private CloudServer cloud;
    /**
     * The total due starts at 20; the dialog reads it and writes it back through the IUpdateTotal
     * below.
     */
    private double daPagare = 20;

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        SyncControllerTest.resetDBHandler();
    }

    /**
     * Unlike a plain idle, each pass advances the main looper by 100 ms, so tasks posted with a
     * delay also run; it then sleeps 20 ms for background threads.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Blocking POST to a gift-prepagate action on the test server, sent with an X-Token for that
     * endpoint; unlike the other test files, it adds no authCode.
     */
    private JSONObject cloud(String path, JSONObject body) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Token", MobiAPIController.getToken(cloud.getEndpoint()));
        return HttpRequestMaker.getInstance().makeJPostRequest(cloud.getEndpoint() + "/ws/punto-cassa-api.php/gift-prepagate/" + path, body, headers).getJsonObject();
    }

    /**
     * Reads the lock field of the first card the server lists for point of sale 1. The test
     * creates only one card, and 0 means no till holds it.
     */
    private long bloccoVendita() throws Exception {
        return cloud("list", new JSONObject().put("idPuntoVendita", 1)).getJSONArray("cards").getJSONObject(0).getLong("idPuntoCassaBloccoVendita");
    }

    @Test(timeout = 60000)
    public void giftCardPaysWhatItsBalanceCovers() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // The profiles come from the same seed the server started with, so the card's profile 2
        // exists locally too.
        db.importSyncFile("fidelity_profili.json", JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("tables").getAsJsonArray("fidelity_profili").toString());
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 1, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(activity);
        // Robolectric's connectivity manager reports a connected Wi-Fi network, so any code asking
        // for the active network finds one.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Creates a card with a balance of 15 on profile 2 and keeps the card number the server
        // returns for the search field.
        String numero = cloud("new", new JSONObject().put("idPuntoVendita", 1).put("idPuntoCassa", 1).put("idProfilo", 2).put("importo", 15)
                .put("nome", "Anna").put("cognome", "Verdi").put("email", "anna@example.it").put("abilitata", 1)).getString("card");

        IUpdateTotal totale = new IUpdateTotal() {
            @Override
            public void update(double tot) {
                daPagare = tot;
            }

            @Override
            public double getCurrentTotale() {
                return daPagare;
            }
        };
        PagamentoPayedCardDialog dialog = new PagamentoPayedCardDialog(activity, new Cassiere(new JSONObject("{\"id\":1,\"nominativo\":\"Mario Rossi\"}")),
                new ArrayList<>(), totale, PFidelityType.GIFT_CARD);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edtNumeroCard)).setText(numero);
        dialog.findViewById(R.id.btSearch).performClick();
        waitFor(() -> dialog.getPayedCardBasics().size() == 1);
        assertEquals(15, dialog.getPayedCardBasics().get(0).getSaldoInConto(), 0.001);
        // The balance of 15 covers part of the 20 due, leaving 20 - 15 = 5.
        assertEquals(5, daPagare, 0.001);
        // Finding the card for the sale locks it on the server.
        assertNotEquals(0, bloccoVendita());

        ListView list = dialog.findViewById(R.id.listCards);
        // Tapping the listed card removes it from the payment.
        list.performItemClick(null, 0, 0);
        assertEquals(0, dialog.getPayedCardBasics().size());
        assertEquals(20, daPagare, 0.001);
        // The server's unlock is not awaited by the dialog, so the test polls. A failed request
        // counts as not yet unlocked.
        waitFor(() -> {
            try {
                return bloccoVendita() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
