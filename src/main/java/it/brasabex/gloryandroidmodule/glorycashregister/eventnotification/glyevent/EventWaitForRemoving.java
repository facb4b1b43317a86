package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import org.w3c.dom.Element;

/**
 * Cash is waiting to be taken at a device position.
 */
public class EventWaitForRemoving extends GlyEvent {
    private final int device;

    public EventWaitForRemoving(Element element) {
        this.device = (int) GloryXml.number(element, "DevicePositionId");
    }

    public int getDevice() {
        return device;
    }
}
