/*
 * Parses event XML as the service does: each snippet is wrapped in a BbxEventRequest root, built
 * into a DOM Document, and handed to EventNotification.getTypeEventNotification, which returns a
 * notification typed by the child element. The test checks that status changes, cashier events
 * with their nested count-monitor or removal data, and collect responses come back as their types,
 * with values parsed from attributes and elements. An unknown element yields null.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventDepositCountMonitor;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.EventRemoved;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The events the drawer pushes to GloryService, read as the service reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest {

    /**
     * The shared wrapper keeps each case down to its event element alone.
     */
    private static EventNotification read(String event) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<BbxEventRequest>" + event + "</BbxEventRequest>")));
        return EventNotification.getTypeEventNotification(doc);
    }

    @Test
    public void eventsAreTypedWithTheirData() throws Exception {
        StatusChangeNotification status = (StatusChangeNotification) read("<StatusChangeEvent><Status>21</Status><Amount>1250</Amount></StatusChangeEvent>");
        assertEquals(21, status.getStatus());
        assertEquals(1250, status.getAmount());

        // The devid attribute becomes getDevid, and the fv attribute on Denomination becomes its
        // value: 1000 here, with 2 pieces.
        GlyCashierEventNotification counted = (GlyCashierEventNotification) read("<GlyCashierEvent devid=\"1\"><eventDepositCountMonitor>"
                + "<Denomination fv=\"1000\"><Piece>2</Piece><Status>0</Status></Denomination></eventDepositCountMonitor></GlyCashierEvent>");
        assertEquals(1, counted.getDevid());
        assertEquals(2, ((EventDepositCountMonitor) counted.getEvent()).getDenominations().get(0).getPiece());
        assertEquals(1000, ((EventDepositCountMonitor) counted.getEvent()).getDenominations().get(0).getValue());

        GlyCashierEventNotification removed = (GlyCashierEventNotification) read("<GlyCashierEvent devid=\"2\"><eventRemoved><DevicePositionId>73</DevicePositionId></eventRemoved></GlyCashierEvent>");
        assertEquals(73, ((EventRemoved) removed.getEvent()).getDevice());

        assertTrue(read("<CollectResponse result=\"0\"/>") instanceof CollectResponseNotification);
        // An element the factory does not recognise gives null rather than an exception.
        assertNull(read("<UnknownEvent/>"));
    }
}
