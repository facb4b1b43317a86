package it.brasabex.mobipos.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.brasabex.mobipos.evalue.TipoOrdineCloud;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The orders that reach the till wait to print until printed, the ones their channel cancels move
 * to the cancellation queue, and each kind keeps its own orders under the same id.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrdersQueueTest {

    @Test
    public void printedAndCancelledOrdersLeaveThePrintQueue() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        JSONArray ordini = new JSONArray("[{\"id\":901,\"stato\":10,\"channel_name\":\"Glovo\"},{\"id\":902,\"stato\":10,\"channel_name\":\"Glovo\"}]");
        assertTrue(db.resyncOrdersDeliverect(ordini));
        assertTrue(db.resyncOrdersEstore(new JSONArray("[{\"id\":901,\"stato\":10,\"nome\":\"Luca\"}]")));
        assertEquals(Arrays.asList(901L, 902L), Arrays.asList(db.getPrintableOrdersId(TipoOrdineCloud.DELIVERECT).toArray()));

        assertTrue(db.updatePrintedOrdine(901, 1, TipoOrdineCloud.DELIVERECT));
        db.updateStatusOrders(new JSONArray().put(902), 110, TipoOrdineCloud.DELIVERECT);
        assertTrue(db.getPrintableOrdersId(TipoOrdineCloud.DELIVERECT).isEmpty());
        assertEquals(Collections.singletonList(902L), Arrays.asList(db.getCancellableOrdersId(TipoOrdineCloud.DELIVERECT).toArray()));

        // the e-store's order 901 is another order, still to print
        assertEquals(Collections.singletonList(901L), Arrays.asList(db.getPrintableOrdersId(TipoOrdineCloud.DELIVERY_MOBIPOS).toArray()));
        assertEquals("Luca", db.getOrdineEstoreById(901).getNome());
        db.deleteOrders(new JSONArray().put(901).put(902), TipoOrdineCloud.DELIVERECT);
        assertNull(db.getOrdineDeliverectById(902));
        db.deleteOrdine(901, TipoOrdineCloud.DELIVERY_MOBIPOS);
    }
}
