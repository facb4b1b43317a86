/*
 * Reads an inventory event: the result attribute and SeqNo of the InventoryResponse element, and a
 * drawer total summed from every Denomination beneath it.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.eventnotification;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;
import it.brasabex.gloryandroidmodule.glorycashregister.denomination.Denomination;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Content of the drawer sent as an event: result, sequence number and its denominations.
 */
public class InventoryNotification extends EventNotification {
    private final int result;
    private final long totalAmountInvetory;

    public InventoryNotification(Document doc) throws TransformerException {
        super(doc);
        // The document must hold an InventoryResponse element, since find gives null otherwise and
        // the next line dereferences it.
        Element inventory = GloryXml.find(doc, "InventoryResponse");
        this.result = inventory.hasAttribute("result") ? Integer.parseInt(inventory.getAttribute("result")) : 0;
        this.segNo = GloryXml.text(inventory, "SeqNo");
        long total = 0;
        // Pieces times cents, widened to long first: 3 pieces of E010 and 2 of E0D50 give 3*1000 +
        // 2*50 = 3100 cents.
        for (Denomination d : GloryXml.denominations(inventory))
            total += (long) d.getPiece() * d.getValue();
        this.totalAmountInvetory = total;
    }

    public int getResult() {
        return result;
    }

    /**
     * Total in cents.
     */
    public long getTotalAmountInvetory() {
        return totalAmountInvetory;
    }
}
