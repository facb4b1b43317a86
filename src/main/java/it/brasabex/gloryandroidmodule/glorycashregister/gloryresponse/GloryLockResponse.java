/*
 * Types the lock reply; only the inherited result code and document text are read from it.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a unit lock.
 */
public class GloryLockResponse extends GloryResponse {
    public GloryLockResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
