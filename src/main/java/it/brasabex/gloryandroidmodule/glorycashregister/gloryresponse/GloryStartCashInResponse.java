package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a start of a cash-in.
 */
public class GloryStartCashInResponse extends GloryResponse {
    public GloryStartCashInResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
