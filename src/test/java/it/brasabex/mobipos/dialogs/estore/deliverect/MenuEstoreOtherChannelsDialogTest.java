/*
 * Robolectric tests of the menu that sets shop and product availability on the other delivery
 * channels. Each test uses the sale setup that TavoloActivityTest prepares, with a bare Activity
 * as the dialogs' context. Every step acts through the dialogs' views, then polls with waitFor,
 * which pumps the main looper until the expected state shows in a view or in a reply read straight
 * from the cloud. The product tests open the availability list through the menu's products entry
 * and wait for that entry to be enabled first.
 */
package it.brasabex.mobipos.dialogs.estore.deliverect;

import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.cloud;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.shown;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.models.users.Cassiere;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shop on the other delivery platforms: the menu shows it open as the cloud stand-in holds it,
 * the cashier closes it, and the closed state is read back from the cloud; a product is marked out
 * of stock on those platforms and back; a product search with no match leaves an empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuEstoreOtherChannelsDialogTest {

    /**
     * The sale-screen test serves as a fixture: its setUp and tearDown prepare and clean the state
     * these tests run on.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        // A plain Activity is enough as the dialogs' context; it is built only after start.setUp
        // has run.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Only an exact match ends the wait, so a prefix or extra spaces do not count and the expected
     * value must be the exact resource string.
     */
    private void waitForText(TextView view, String text) throws InterruptedException {
        waitFor(() -> view.getText().toString().equals(text));
    }

    @Test(timeout = 60000)
    public void shopClosedOnTheOtherPlatforms() throws Exception {
        // The test treats index 1 of statoPV as the open label and index 0 as closed, so
        // reordering that array breaks these expectations.
        String[] stati = activity.getResources().getStringArray(R.array.statoPV);
        // Only the shop right is granted, because this test never opens the product list.
        Cassiere cassiere = new Cassiere(new JSONObject().put("deliverectShopAvailability", true));
        MenuEstoreOtherChannelsDialog menu = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        menu.show();
        TextView stato = menu.findViewById(R.id.textStatusPuntoVendita);
        // The label is polled rather than read once, because the menu fills it after show returns.
        waitForText(stato, stati[1]);

        // Tapping the shop row asks for confirmation, and the positive button of that latest
        // dialog sends the change.
        menu.findViewById(R.id.llShop).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        waitForText(stato, stati[0]);

        // a new menu reads the state again from the cloud
        menu.dismiss();
        MenuEstoreOtherChannelsDialog again = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        again.show();
        waitForText(again.findViewById(R.id.textStatusPuntoVendita), stati[0]);
    }

    /**
     * Reads the product by code from the cloud and looks only at the first match; a product
     * without an outOfStock object counts as in stock. An empty products array throws a
     * JSONException, which the callers' lambdas turn into false.
     */
    private boolean cloudOutOfStock(String codice) throws Exception {
        JSONObject p = cloud("estore/otherChannels/products/get", new JSONObject().put("Where", codice)).getJSONArray("products").getJSONObject(0);
        return p.has("outOfStock") && p.getJSONObject("outOfStock").getBoolean("isOutOfStock");
    }

    @Test(timeout = 60000)
    public void productOutOfStockOnTheOtherPlatformsAndBack() throws Exception {
        // Unlike the shop test, this one also grants the products right, because it opens the
        // product list.
        Cassiere cassiere = new Cassiere(new JSONObject().put("deliverectShopAvailability", true).put("deliverectProductsAvailability", true));
        MenuEstoreOtherChannelsDialog menu = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        menu.show();
        // The products entry is tapped only after it reports enabled.
        waitFor(() -> menu.findViewById(R.id.llProducts).isEnabled());
        menu.findViewById(R.id.llProducts).performClick();
        // shown returns the most recent AvailabilityProductsOtherChannelsDialog, the one this tap
        // opened.
        ListView list = shown(AvailabilityProductsOtherChannelsDialog.class).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The code comes from a row view the adapter builds on the spot, so it does not depend on
        // the list having laid out its children.
        String codice = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.codiceProdotto)).getText().toString();

        // The listener is called directly for position 0, the same row whose code was just read.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // In this dialog the option with the id unlimited marks the product out of stock, which
        // the cloud poll below confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.unlimited).performClick();
        // Any cloud error counts as not yet and keeps the poll running, so only the test's timeout
        // ends a change that never arrives.
        waitFor(() -> {
            try {
                return cloudOutOfStock(codice);
            } catch (Exception e) {
                return false;
            }
        });

        // A second long press on the same row now gets a plain confirmation, and the yes puts the
        // product back in stock.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        waitFor(() -> {
            try {
                return !cloudOutOfStock(codice);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test(timeout = 60000)
    public void aSearchWithNoMatchShowsAnEmptyList() throws Exception {
        Cassiere cassiere = new Cassiere(new JSONObject().put("deliverectShopAvailability", true).put("deliverectProductsAvailability", true));
        MenuEstoreOtherChannelsDialog menu = new MenuEstoreOtherChannelsDialog(activity, cassiere, MobiPOSApplication.getAo(activity));
        menu.show();
        waitFor(() -> menu.findViewById(R.id.llProducts).isEnabled());
        menu.findViewById(R.id.llProducts).performClick();
        AvailabilityProductsOtherChannelsDialog products = shown(AvailabilityProductsOtherChannelsDialog.class);
        ListView list = products.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ((EditText) products.findViewById(R.id.editSearch)).setText("nessun prodotto");
        // The refresh button reruns the search with the typed text.
        products.findViewById(R.id.refresh).performClick();
        // The wait also ends when a message dialog appears, so a failed search is reported by the
        // assertion below rather than by the timeout.
        waitFor(() -> list.getAdapter().getCount() == 0 || ShadowDialog.getLatestDialog().findViewById(R.id.txtCustomMessage) != null);
        assertEquals(0, list.getAdapter().getCount());
    }
}
