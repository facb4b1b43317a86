/*
 * Types the reply to a change; it adds nothing and leaves the document to GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a change (payment).
 */
public class GloryChangeResponse extends GloryResponse {
    public GloryChangeResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
