/*
 * Types the reply to a cash-out; it adds nothing and leaves the document to GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a cash-out.
 */
public class GloryCashOutResponse extends GloryResponse {
    public GloryCashOutResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
