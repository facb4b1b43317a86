/*
 * A single Robolectric test of the e-store product availability, built from helpers of
 * AvailabilityProductsDialogTest. openCounter opens the sale screen and menu taps the e-store
 * item. toggleFirstProduct then flips the first product twice and checks after each flip that the
 * estore channel's outofstock_delivery flag in the cloud reads 1, then 0.
 */
package it.brasabex.mobipos.dialogs.estore.mobipos;

import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.menu;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.openCounter;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.shown;
import static it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.toggleFirstProduct;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * E-store product availability: from the sale screen's e-store menu the cashier marks a product
 * out of stock for the e-store and back, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuEstoreDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    @Test(timeout = 120000)
    public void productMarkedOutOfStockForTheEstoreAndBack() throws Exception {
        menu(openCounter(), R.id.nav_gestione_estore);
        // shown picks the MenuEstoreDialog that the menu tap opened, and its products row opens
        // the availability dialog used below.
        shown(MenuEstoreDialog.class).findViewById(R.id.llProducts).performClick();
        toggleFirstProduct(shown(AvailabilityProductsDialog.class), "estore", "outofstock_delivery");
    }
}
