/*
 * Writes two cash movements and three online orders, then reads back what the sync service picks
 * up. The cash movements queued for sending are returned until updateMovCassaJustSynchronized
 * marks them, after which the queue is empty. Orders split into printable and cancellable lists by
 * their state and printed flag, and each order kind keeps its own lists.
 */
package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.MovimentiCassa;

/**
 * What the sync service sends back (the rows not sent yet, once each) and the online orders it
 * prints by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHandlerTransfersTest {

    /**
     * Runs SyncControllerTest.resetDBHandler after each test.
     */
    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void cashMovementsGoToTheCloudOnceWithTheirTill() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // Only the movement stored with true comes back in the send queue; the one stored with
        // false is never listed.
        db.newMovimentoCassa(new MovimentiCassa("Prelievo", "2026-12-17", "10:00", "PRL", 1, -50), true);
        db.newMovimentoCassa(new MovimentiCassa("Fondo", "2026-12-17", "08:00", "FND", 1, 100), false);

        // id_punto_cassa in the JSON is the second argument 2, not the 1 set on the movement.
        JSONArray daInviare = db.getMovimentiCassaTransmit(1, 2, 0);
        assertEquals(1, daInviare.length());
        assertEquals("PRL", daInviare.getJSONObject(0).getString("tipo"));
        assertEquals(2, daInviare.getJSONObject(0).getInt("id_punto_cassa"));

        db.updateMovCassaJustSynchronized(daInviare);
        assertEquals(0, db.getMovimentiCassaTransmit(1, 2, 0).length());
    }

    @Test
    public void onlineOrdersArePrintedOnceAndCancelledOnesAsCancellations() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        // Three orders of the same kind, all in state 20.
        db.resyncOrdersDeliverect(new JSONArray("[{\"id\":1,\"stato\":20},{\"id\":2,\"stato\":20},{\"id\":3,\"stato\":20}]"));
        // State 110 moves order 3 from printable to cancellable.
        db.updateStatusOrders(new JSONArray("[3]"), 110, TipoOrdineCloud.DELIVERECT);
        // The printed flag takes order 2 out, so only order 1 stays printable.
        db.updatePrintedOrdine(2, 1, TipoOrdineCloud.DELIVERECT);

        assertEquals(java.util.Collections.singletonList(1L), new java.util.ArrayList<>(db.getPrintableOrdersId(TipoOrdineCloud.DELIVERECT)));
        assertEquals(java.util.Collections.singletonList(3L), new java.util.ArrayList<>(db.getCancellableOrdersId(TipoOrdineCloud.DELIVERECT)));
        // The other order kind was given nothing, so its list is empty.
        assertEquals(0, db.getPrintableOrdersId(TipoOrdineCloud.DELIVERY_MOBIPOS).size());
    }
}
