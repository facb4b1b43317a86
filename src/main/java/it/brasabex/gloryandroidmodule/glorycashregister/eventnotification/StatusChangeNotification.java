package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * The drawer changed status (the CODE_ values of GloryCashRegister); Amount is the amount of the
 * running transaction in cents.
 */
public class StatusChangeNotification extends EventNotification {
    private final int status;
    private final long amount;

    public StatusChangeNotification(Document doc) throws TransformerException {
        super(doc);
        this.status = (int) GloryXml.number(doc, "Status");
        this.amount = GloryXml.number(doc, "Amount");
    }

    public int getStatus() {
        return status;
    }

    public long getAmount() {
        return amount;
    }
}
