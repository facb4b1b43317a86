/*
 * Marks the change-of-inventory-status event as its own type; it adds no fields and passes the
 * document straight to EventNotification.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Change of the inventory status.
 */
public class ChangeInventoryStatusNotification extends EventNotification {
    public ChangeInventoryStatusNotification(Document doc) throws TransformerException {
        super(doc);
    }
}
