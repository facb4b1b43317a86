/*
 * Types the reply to a collection; it adds nothing and leaves the document to GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a collection.
 */
public class GloryCollectResponse extends GloryResponse {
    public GloryCollectResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
