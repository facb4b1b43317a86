/*
 * Marks the inventory reply as its own type; parsing of its result and full text happens entirely
 * in GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a inventory.
 */
public class GloryInventoryResponse extends GloryResponse {
    public GloryInventoryResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
