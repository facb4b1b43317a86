/*
 * Holds the Denomination entries of a deposit-count event, built by GlyEvent.getEvent from the
 * event element.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Cash counted so far during a deposit.
 */
public class EventDepositCountMonitor extends GlyEvent {
    private final ArrayList<Denomination> denominations;

    public EventDepositCountMonitor(Element element) {
        // Pieces and values come straight from the element, so the amount counted so far is the
        // sum of piece times getValue, in cents.
        this.denominations = GloryXml.denominations(element);
    }

    public ArrayList<Denomination> getDenominations() {
        return denominations;
    }
}
