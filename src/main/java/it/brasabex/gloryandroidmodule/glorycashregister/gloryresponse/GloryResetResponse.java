/*
 * Reset reply type with no fields of its own beyond GloryResponse's result and text.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a reset.
 */
public class GloryResetResponse extends GloryResponse {
    public GloryResetResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
