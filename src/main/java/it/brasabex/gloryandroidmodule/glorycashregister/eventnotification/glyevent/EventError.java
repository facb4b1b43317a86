/*
 * Reads a module error event: the ErrorCode number and the RecoveryURL text of its element.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import org.w3c.dom.Element;

/**
 * A module error, with the page where it is recovered.
 */
public class EventError extends GlyEvent {
    private final long errorCode;
    private final String recoveryUrl;

    public EventError(Element element) {
        // An absent or empty ErrorCode reads as 0; non-numeric text throws NumberFormatException.
        this.errorCode = GloryXml.number(element, "ErrorCode");
        String url = GloryXml.text(element, "RecoveryURL");
        // An absent RecoveryURL becomes an empty string, so getRecoveryUrl never returns null.
        this.recoveryUrl = url == null ? "" : url;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getRecoveryUrl() {
        return recoveryUrl;
    }
}
