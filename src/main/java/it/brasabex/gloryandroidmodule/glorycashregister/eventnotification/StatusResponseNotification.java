/*
 * Reads a status event and keeps the Denomination entries found under its
 * RequireVerifyDenomination element.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Status sent as an event, with the denominations waiting to be verified.
 */
public class StatusResponseNotification extends EventNotification {
    private final ArrayList<Denomination> denominationsVerify;

    public StatusResponseNotification(Document doc) throws TransformerException {
        super(doc);
        // When RequireVerifyDenomination is absent, find gives null and denominations then returns
        // an empty list, so the getter never returns null.
        this.denominationsVerify = GloryXml.denominations(GloryXml.find(doc, "RequireVerifyDenomination"));
    }

    public ArrayList<Denomination> getDenominationsVerify() {
        return denominationsVerify;
    }
}
