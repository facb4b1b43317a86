/*
 * Marks the end-of-collection event as its own type; it adds no fields and passes the document
 * straight to EventNotification.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * End of a collection.
 */
public class CollectResponseNotification extends EventNotification {
    public CollectResponseNotification(Document doc) throws TransformerException {
        super(doc);
    }
}
