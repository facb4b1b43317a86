/*
 * Types the reply to a session close; it adds nothing and leaves the document to GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a session close.
 */
public class GloryCloseSessionResponse extends GloryResponse {
    public GloryCloseSessionResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
