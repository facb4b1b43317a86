/*
 * Unlock reply type; only the inherited result code and serialized document are available from it.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a unit unlock.
 */
public class GloryUnLockResponse extends GloryResponse {
    public GloryUnLockResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
