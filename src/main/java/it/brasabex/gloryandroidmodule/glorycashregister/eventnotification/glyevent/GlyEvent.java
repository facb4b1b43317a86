package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import org.w3c.dom.Element;

/**
 * An event of a drawer module, read from its element inside GlyCashierEvent.
 */
public abstract class GlyEvent {

    /**
     * The event of the element, null when the element is null or of a kind the till does not
     * handle.
     */
    public static GlyEvent getEvent(Element element) {
        if (element == null)
            return null;
        switch (GloryXml.localName(element)) {
            case "eventDepositCountMonitor":
                return new EventDepositCountMonitor(element);
            case "eventError":
                return new EventError(element);
            case "eventWaitForRemoving":
                return new EventWaitForRemoving(element);
            case "eventRemoved":
                return new EventRemoved(element);
            case "eventCassetteInventoryOnRemoval":
                return new EventCassetteInventoryOnRemoval(element);
            case "eventCassetteInventoryOnInsertion":
                return new EventCassetteInventoryOnInsertion(element);
            case "eventRequireVerifyDenomination":
                return new EventRequireVerifyDenomination();
            case "eventCassetteChecked":
                return new EventCassetteChecked(element);
            default:
                return null;
        }
    }
}
