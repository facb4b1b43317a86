/*
 * Cash return reply type; GloryResponse reads the operation element under the SOAP Body and its
 * result.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a cash return.
 */
public class GloryReturnCashResponse extends GloryResponse {
    public GloryReturnCashResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
