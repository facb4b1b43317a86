/*
 * Marks the incomplete-transaction event as its own type; it adds no fields and passes the
 * document straight to EventNotification.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * A transaction the drawer could not complete.
 */
public class IncompleteTransactionNotification extends EventNotification {
    public IncompleteTransactionNotification(Document doc) throws TransformerException {
        super(doc);
    }
}
