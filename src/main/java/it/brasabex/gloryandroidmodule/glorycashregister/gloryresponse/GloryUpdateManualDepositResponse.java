/*
 * Manual deposit update reply type; the result and full text are read once by the GloryResponse
 * constructor.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a manual deposit update.
 */
public class GloryUpdateManualDepositResponse extends GloryResponse {
    public GloryUpdateManualDepositResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
