/*
 * Turns an event XML document into a typed notification object. The static factory finds the first
 * BbxEventRequest element and reads the name of its first child element. It then builds the
 * matching subclass, passing it the whole document. The shared constructor serializes that
 * document to text and keeps it as fullResponse, so every instance carries the raw XML it came
 * from. Any failure while building yields null rather than an exception.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class EventNotification {

    /**
     * Not assigned in this class; it stays null unless a subclass sets it.
     */
    protected String segNo;
    protected String fullResponse;

    /**
     * An identity Transformer copies the DOM into the StringWriter, so fullResponse holds the
     * document as XML text; a TransformerException propagates to the caller.
     */
    protected EventNotification(Document doc) throws TransformerException {
        final DOMSource domSource = new DOMSource(doc);
        final StringWriter writer = new StringWriter();
        final StreamResult result = new StreamResult(writer);
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.transform(domSource, result);
        fullResponse = writer.toString();
    }

    /**
     * Returns null when the document has no BbxEventRequest, when its first child element has an
     * unknown name, or when a constructor throws. getElementsByTagName searches the whole tree in
     * document order, so with several matches only the first counts.
     */
    public static EventNotification getTypeEventNotification(Document doc) {
        NodeList nodeList = doc.getElementsByTagName("BbxEventRequest");
        Element element = (Element) nodeList.item(0);
        final int HEART_BEAT_NOTIFICATION = 0;
        final int STATUS_CHANGE_NOTIFICATION = 1;
        final int AMOUNT_DETAILS_NOTIFICATION = 2;
        final int DISPENSE_DETAILS_NOTIFICATION = 3;
        final int INVENTORY_NOTIFICATION = 4;
        final int CHANGE_INVENTORY_STATUS_NOTIFICATION = 5;
        final int GLYCASHIER_EVENT_NOTIFICATION = 6;
        final int INCOMPLETE_TRASACTION_NOTIFICATION = 7;
        final int STATUS_RESPONSE_NOTIFICATION = 8;

        if (element != null) {
            try {
                // Starts at -1 so an unmatched name falls to the default branch of the second
                // switch and returns null.
                int classe = -1;
                // Matching uses the first child element, so leading whitespace text nodes
                // are skipped.
                Node first = element.getFirstChild();
                while (first != null && first.getNodeType() != Node.ELEMENT_NODE) {
                    first = first.getNextSibling();
                }
                // When the request has no child element at all, no case below matches.
                switch (first == null ? "" : first.getNodeName()) {
                    case "HeartBeatEvent":
                        classe = HEART_BEAT_NOTIFICATION;
                        break;
                    case "StatusChangeEvent":
                        classe = STATUS_CHANGE_NOTIFICATION;
                        break;
                    case "AmountDetailsEvent":
                        classe = AMOUNT_DETAILS_NOTIFICATION;
                        break;
                    case "DispenseDetailsEvent":
                        classe = DISPENSE_DETAILS_NOTIFICATION;
                        break;
                    case "InventoryResponse":
                        classe = INVENTORY_NOTIFICATION;
                        break;
                    case "ChangeInventoryStatus":
                        classe = CHANGE_INVENTORY_STATUS_NOTIFICATION;
                        break;
                    case "GlyCashierEvent":
                        classe = GLYCASHIER_EVENT_NOTIFICATION;
                        break;
                    case "IncompleteTransaction":
                        classe = INCOMPLETE_TRASACTION_NOTIFICATION;
                        break;
                    case "StatusResponse":
                        classe = STATUS_RESPONSE_NOTIFICATION;
                        break;
                    // CollectResponse has no numeric code and is built here directly, skipping the
                    // second switch.
                    case "CollectResponse":
                        return new CollectResponseNotification(doc);
                }

                // Maps the code to its subclass; for example a first child named StatusChangeEvent
                // set code 1 and yields a StatusChangeNotification.
                switch (classe) {
                    case HEART_BEAT_NOTIFICATION:
                        return new HeartBeatNotification(doc);
                    case STATUS_CHANGE_NOTIFICATION:
                        return new StatusChangeNotification(doc);
                    case AMOUNT_DETAILS_NOTIFICATION:
                        return new AmountDetailsNotification(doc);
                    case DISPENSE_DETAILS_NOTIFICATION:
                        return new DispenseDetailsNotification(doc);
                    case INVENTORY_NOTIFICATION:
                        return new InventoryNotification(doc);
                    case CHANGE_INVENTORY_STATUS_NOTIFICATION:
                        return new ChangeInventoryStatusNotification(doc);
                    case GLYCASHIER_EVENT_NOTIFICATION:
                        return new GlyCashierEventNotification(doc);
                    case INCOMPLETE_TRASACTION_NOTIFICATION:
                        return new IncompleteTransactionNotification(doc);
                    case STATUS_RESPONSE_NOTIFICATION:
                        return new StatusResponseNotification(doc);
                    default:
                        return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public String getSegNo() {
        return segNo;
    }
    public String getFullResponse() {
        return fullResponse;
    }
}
