/*
 * Marks the dispense-details event as its own type; it adds no fields and passes the document
 * straight to EventNotification.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Details of a dispense.
 */
public class DispenseDetailsNotification extends EventNotification {
    public DispenseDetailsNotification(Document doc) throws TransformerException {
        super(doc);
    }
}
