package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a cancel of a cash-in.
 */
public class GloryCancelCashInResponse extends GloryResponse {
    public GloryCancelCashInResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
