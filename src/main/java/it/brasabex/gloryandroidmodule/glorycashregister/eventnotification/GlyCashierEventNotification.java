package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;
import it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent.GlyEvent;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An event of a drawer module (devid 1 notes, 2 coins): the first element inside GlyCashierEvent.
 */
public class GlyCashierEventNotification extends EventNotification {
    private final int devid;
    private final GlyEvent event;

    public GlyCashierEventNotification(Document doc) throws TransformerException {
        super(doc);
        Element cashierEvent = GloryXml.find(doc, "GlyCashierEvent");
        this.devid = cashierEvent.hasAttribute("devid") ? Integer.parseInt(cashierEvent.getAttribute("devid")) : 0;
        Element first = null;
        for (org.w3c.dom.Node n = cashierEvent.getFirstChild(); n != null && first == null; n = n.getNextSibling())
            if (n instanceof Element)
                first = (Element) n;
        this.event = GlyEvent.getEvent(first);
    }

    public int getDevid() {
        return devid;
    }

    /**
     * The event, null for a kind the till does not handle.
     */
    public GlyEvent getEvent() {
        return event;
    }
}
