package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a end of a cash-in.
 */
public class GloryEndCashInResponse extends GloryResponse {
    public GloryEndCashInResponse(Document doc) throws TransformerException {
        super(doc);
    }

    /**
     * The amount taken by the cash-in, in cents.
     */
    public long getAmount() {
        return GloryXml.number(response, "Amount");
    }
}
