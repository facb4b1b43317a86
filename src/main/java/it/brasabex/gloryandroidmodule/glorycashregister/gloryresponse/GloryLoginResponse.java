/*
 * Gives the login reply its own type; GloryResponse reads its result, or -1 when it has none.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a user login.
 */
public class GloryLoginResponse extends GloryResponse {
    public GloryLoginResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
