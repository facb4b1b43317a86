package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import org.w3c.dom.Element;

/**
 * Cash was taken from a device position (2 exit, 21 and 73 cassettes).
 */
public class EventRemoved extends GlyEvent {
    private final int device;

    public EventRemoved(Element element) {
        this.device = (int) GloryXml.number(element, "DevicePositionId");
    }

    public int getDevice() {
        return device;
    }
}
