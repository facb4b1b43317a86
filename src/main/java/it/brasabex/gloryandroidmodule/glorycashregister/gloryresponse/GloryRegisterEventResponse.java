/*
 * Event registration reply type; all parsing, including a result of -1 when missing, comes from
 * GloryResponse.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a event registration.
 */
public class GloryRegisterEventResponse extends GloryResponse {
    public GloryRegisterEventResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
