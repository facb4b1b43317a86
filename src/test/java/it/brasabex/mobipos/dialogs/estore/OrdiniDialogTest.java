/*
 * Tests the e-store orders dialog and its calendar view, opened from the sale screen's menu
 * against the cloud reached by the shared helpers. `openOrders` searches for the delivery day
 * 2026-01-10 and selects the single order found. The tests then change its state and poll the
 * cloud, or move it into the sale and check the totals. They also check that after one order is
 * moved in, the bill button stays hidden in either view. `rebuilt` recreates a dialog fragment
 * from saved state, as on rotation, to check that both views still work afterwards.
 */
package it.brasabex.mobipos.dialogs.estore;

import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.cloud;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.menu;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.openCounter;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivity;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.fragments.estore.ORTabCalendar;
import it.brasabex.mobipos.models.filters.ordini.FilterItemOrdiniCalendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The online orders from the sale screen's menu, behind activation and the first sync: the
 * e-store's order listed and moved to "in preparazione" on the cloud, or moved into the sale onto
 * the bill; the calendar shows a day's orders by channel.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdiniDialogTest {

    /**
     * Only its `setUp` and `tearDown` are used, around the sale screen that `openCounter` returns.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private TavoloActivity activity;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = openCounter();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    private View openOrders() throws Exception {
        // The menu item shows the list fragment, which is found by `OrdiniDialog.TAG`.
        menu(activity, R.id.nav_ordini_estore);
        View view = activity.getSupportFragmentManager().findFragmentByTag(OrdiniDialog.TAG).getView();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // the search for the order's delivery day
        view.findViewById(R.id.search).performClick();
        // The search dialog is the latest one shown after the click.
        android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.daDataConsegna)).setText("2026-01-10");
        ((EditText) search.findViewById(R.id.aDataConsegna)).setText("2026-01-10");
        search.findViewById(R.id.conferma).performClick();
        // The wait asks for one item in the adapter and one laid-out row, so `getChildAt(0)` below
        // exists.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        // Tapping the row selects the order that the returned view's buttons act on.
        list.getChildAt(0).performClick();
        return view;
    }

    @Test(timeout = 120000)
    public void estoreOrderListedAndMovedToPreparation() throws Exception {
        openOrders().findViewById(R.id.cambiaStato).performClick();
        AlertDialog stati = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first entry of the state list dialog.
        shadowOf(stati).clickOnItem(0);
        // Order 1 on platform 10 is then read back from the cloud.
        JSONObject byId = new JSONObject().put("idOrdine", 1).put("platform", 10);
        waitFor(() -> {
            try {
                // The wait ends when the cloud reports `stato` 20.
                return cloud("estore/orders/byid", byId).getJSONObject("order").getInt("stato") == 20;
            } catch (Exception e) {
                // A failed read counts as not yet done, so `waitFor` keeps polling.
                return false;
            }
        });
    }

    @Test(timeout = 120000)
    public void estoreOrderMovedIntoTheSaleIsOnTheBill() throws Exception {
        openOrders().findViewById(R.id.scontrina).performClick();
        DBHandler db = DBHandler.getInstance(activity);
        // The wait ends once the sale at 0, 0, 1 holds two movement rows.
        waitFor(() -> db.getMovimentBy(0, 0, 1).toValueList().size() == 2);
        // The database total and the screen's counter total must both be 9.50.
        assertEquals(9.50, db.getTotaleTavolo(0, 0, 1), 0.001);
        assertEquals(9.50, activity.getTotaleBanco(), 0.001);
    }

    @Test(timeout = 120000)
    public void withAnOrderInTheSaleNoOtherCanBeMovedInAfterSwitchingViews() throws Exception {
        openOrders().findViewById(R.id.scontrina).performClick();
        // Waits until the moved order shows in the counter total before opening the list again.
        waitFor(() -> activity.getTotaleBanco() > 0);
        menu(activity, R.id.nav_ordini_estore);
        activity.getSupportFragmentManager().findFragmentByTag(OrdiniDialog.TAG).getView().findViewById(R.id.switchDialog).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OrdiniCalendarDialog calendar = (OrdiniCalendarDialog) activity.getSupportFragmentManager().findFragmentByTag(OrdiniCalendarDialog.TAG);
        // With an order already in the sale, the calendar hides its bill button.
        assertEquals(View.GONE, calendar.getView().findViewById(R.id.scontrina).getVisibility());

        calendar.getView().findViewById(R.id.switchDialog).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View list = activity.getSupportFragmentManager().findFragmentByTag(OrdiniDialog.TAG).getView();
        // Switching back shows the list, which must hide the button too.
        assertEquals(View.GONE, list.findViewById(R.id.scontrina).getVisibility());
    }

    @Test(timeout = 120000)
    public void theCalendarShowsADaysOrdersByChannel() throws Exception {
        // the list's switch opens the calendar, which the menu opens from then on
        menu(activity, R.id.nav_ordini_estore);
        activity.getSupportFragmentManager().findFragmentByTag(OrdiniDialog.TAG).getView().findViewById(R.id.switchDialog).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        OrdiniCalendarDialog calendar = (OrdiniCalendarDialog) activity.getSupportFragmentManager().findFragmentByTag(OrdiniCalendarDialog.TAG);
        // The calendar's first child fragment is its tab, which holds one list per channel.
        ORTabCalendar tab = (ORTabCalendar) calendar.getChildFragmentManager().getFragments().get(0);
        RecyclerView estore = tab.getView().findViewById(R.id.recyclerEstore);
        RecyclerView deliverect = tab.getView().findViewById(R.id.recyclerDeliverect);

        // the day picked as the search's date picker hands it on
        tab.OnReloadFilter(new FilterItemOrdiniCalendar("2026-01-10", "2026-01-10"));
        // On 2026-01-10 there is one e-store order and one order in the other channel list.
        waitFor(() -> estore.getAdapter().getItemCount() == 1 && deliverect.getAdapter().getItemCount() == 1);

        calendar.getView().findViewById(R.id.rightMove).performClick();
        // One step to the right empties both lists, and the calendar stays open.
        waitFor(() -> estore.getAdapter().getItemCount() == 0 && deliverect.getAdapter().getItemCount() == 0);
        assertTrue(calendar.isShowing());
    }

    @Test(timeout = 120000)
    public void theCalendarIsRebuiltWhenTheScreenIsRecreated() throws Exception {
        menu(activity, R.id.nav_ordini_estore);
        activity.getSupportFragmentManager().findFragmentByTag(OrdiniDialog.TAG).getView().findViewById(R.id.switchDialog).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        OrdiniCalendarDialog calendar = (OrdiniCalendarDialog) fm.findFragmentByTag(OrdiniCalendarDialog.TAG);

        OrdiniCalendarDialog again = rebuilt(fm, calendar, OrdiniCalendarDialog.TAG);
        // The rebuilt calendar must recreate exactly one tab, not stack a second one.
        assertEquals(1, again.getChildFragmentManager().getFragments().size());
        ORTabCalendar tab = (ORTabCalendar) again.getChildFragmentManager().getFragments().get(0);
        RecyclerView estore = tab.getView().findViewById(R.id.recyclerEstore);
        tab.OnReloadFilter(new FilterItemOrdiniCalendar("2026-01-10", "2026-01-10"));
        waitFor(() -> estore.getAdapter().getItemCount() == 1);
        // With no order in the sale yet, the rebuilt tab shows the bill button.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.scontrina).getVisibility());
    }

    @Test(timeout = 120000)
    public void theListIsRebuiltWhenTheScreenIsRecreated() throws Exception {
        menu(activity, R.id.nav_ordini_estore);
        FragmentManager fm = activity.getSupportFragmentManager();
        OrdiniDialog list = (OrdiniDialog) fm.findFragmentByTag(OrdiniDialog.TAG);

        OrdiniDialog again = rebuilt(fm, list, OrdiniDialog.TAG);
        View view = again.getView();
        RecyclerView orders = view.findViewById(R.id.recyclerView);
        view.findViewById(R.id.search).performClick();
        android.app.Dialog search = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.daDataConsegna)).setText("2026-01-10");
        ((EditText) search.findViewById(R.id.aDataConsegna)).setText("2026-01-10");
        search.findViewById(R.id.conferma).performClick();
        // Same day search as `openOrders`, but run on the rebuilt list.
        waitFor(() -> orders.getAdapter().getItemCount() == 1 && orders.getChildCount() == 1);

        // the rebuilt tab moves the order into the sale for the same cashier
        orders.getChildAt(0).performClick();
        view.findViewById(R.id.scontrina).performClick();
        // The wait ends once the rebuilt list holds the selected order and reports that a fiscal
        // receipt will be issued.
        waitFor(() -> again.getSelectedOrdineEstore() != null && again.isEmettiScontrinoFiscale());
    }

    /** As on rotation: the dialog's state saved, the fragment manager rebuilds it from its class. */
    @SuppressWarnings("unchecked")
    private <T extends androidx.fragment.app.DialogFragment> T rebuilt(FragmentManager fm, T dialog, String tag) {
        // The state must be saved while the fragment is still added to `fm`. Once it is dismissed,
        // `saveFragmentInstanceState` no longer accepts it.
        Fragment.SavedState state = fm.saveFragmentInstanceState(dialog);
        dialog.dismiss();
        // The idle lets the dismissal finish before the new instance is shown under the same tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The fragment factory builds the new instance from the class name through its no-argument
        // constructor, as happens on recreation, so anything the old instance held outside its
        // saved state is lost.
        T again = (T) fm.getFragmentFactory().instantiate(activity.getClassLoader(), dialog.getClass().getName());
        // The saved state has to be set before `show` adds the fragment, since it can no longer be
        // set once the fragment is added.
        again.setInitialSavedState(state);
        again.show(fm, tag);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return again;
    }
}
