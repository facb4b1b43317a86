/*
 * Checks how SaleController reports communication with other tills. A map with a single 200
 * "Success" entry gives an empty message and no lock. Adding a till with code 0 gives a message
 * naming that till as unreachable and asks for the rooms to be locked.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;

@RunWith(RobolectricTestRunner.class)
public class SaleControllerTest {

    @Test
    public void anUnreachableTillIsReportedAndLocksTheRooms() {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<PuntoCassa, StatoComunicazioneSale> status = new HashMap<>();
        status.put(new PuntoCassa(2, 1, "Cassa 2"), new StatoComunicazioneSale(200, "Success"));
        assertEquals("", SaleController.concactStatusComSale(context, status));
        assertFalse(SaleController.haveErrorToLock(status));

        // The message names only the failing till by its description; the successful Cassa 2 adds
        // nothing to it.
        status.put(new PuntoCassa(3, 1, "Cassa 3"), new StatoComunicazioneSale(0, "Connection refused"));
        assertEquals("Cassa 3: cassa non raggiungibile", SaleController.concactStatusComSale(context, status));
        assertTrue(SaleController.haveErrorToLock(status));
    }
}
