package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a cancel of a change.
 */
public class GloryCancelChangeResponse extends GloryResponse {
    public GloryCancelChangeResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
