package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Details of the amounts of a transaction.
 */
public class AmountDetailsNotification extends EventNotification {
    public AmountDetailsNotification(Document doc) throws TransformerException {
        super(doc);
    }
}
