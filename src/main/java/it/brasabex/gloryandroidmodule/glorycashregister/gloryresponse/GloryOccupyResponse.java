/*
 * Occupy reply type with nothing of its own: the result and full text come from GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a occupy.
 */
public class GloryOccupyResponse extends GloryResponse {
    public GloryOccupyResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
