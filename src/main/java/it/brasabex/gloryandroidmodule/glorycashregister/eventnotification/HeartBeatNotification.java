package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Heartbeat of the drawer, sent at the registered interval.
 */
public class HeartBeatNotification extends EventNotification {
    public HeartBeatNotification(Document doc) throws TransformerException {
        super(doc);
    }
}
