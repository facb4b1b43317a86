/*
 * Reads a cassette-check event from its XML element, taking the serial number and reason code from
 * the first SerialNo and ReasonCode descendants.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification.glyevent;

import org.w3c.dom.Element;

public class EventCassetteChecked extends GlyEvent {
    public static int RC_CHECK_OK = 1;
    public static int RC_CHECK_OTHER_CASH = 2;
    public static int RC_CHECK_ERROR = 0;

    int serialNo;
    long reasonCode;

    /**
     * A null element or a missing or empty tag leaves the field at 0; text that is not a number
     * makes parseInt or parseLong throw NumberFormatException, which is not caught here.
     */
    public EventCassetteChecked (Element eventElement) {
        if (eventElement != null) {
            Element serialNoElement = (Element) eventElement.getElementsByTagName("SerialNo").item(0);
            if (serialNoElement != null && serialNoElement.getFirstChild() != null) {
                this.serialNo = Integer.parseInt(serialNoElement.getFirstChild().getNodeValue());
            }

            Element reasonCodeElement = (Element) eventElement.getElementsByTagName("ReasonCode").item(0);
            if (reasonCodeElement != null && reasonCodeElement.getFirstChild() != null) {
                this.reasonCode = Long.parseLong(reasonCodeElement.getFirstChild().getNodeValue());
            }
        }
    }

    public int getSerialNo() {
        return this.serialNo;
    }

    public long getReasonCode() {
        return reasonCode;
    }
}
