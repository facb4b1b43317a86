/*
 * Event unregistration reply type; GloryResponse parses the result and keeps the whole reply as
 * text.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a event unregistration.
 */
public class GloryUnRegisterEventResponse extends GloryResponse {
    public GloryUnRegisterEventResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
