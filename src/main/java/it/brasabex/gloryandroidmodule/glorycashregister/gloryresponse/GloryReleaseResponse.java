/*
 * Release reply type; its result and whole document text are read by the GloryResponse
 * constructor.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a release.
 */
public class GloryReleaseResponse extends GloryResponse {
    public GloryReleaseResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
