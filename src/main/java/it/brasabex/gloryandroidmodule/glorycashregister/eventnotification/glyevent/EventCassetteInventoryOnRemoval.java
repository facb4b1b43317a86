/*
 * Holds the Denomination entries read from the cassette-removal element that GlyEvent.getEvent
 * hands over.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Content of the cassette that was removed.
 */
public class EventCassetteInventoryOnRemoval extends GlyEvent {
    private final ArrayList<Denomination> denominations;

    public EventCassetteInventoryOnRemoval(Element element) {
        // Collects every nested Denomination element; with none present the list is empty, never
        // null, and a missing Status reads as 0.
        this.denominations = GloryXml.denominations(element);
    }

    public ArrayList<Denomination> getDenominations() {
        return denominations;
    }
}
