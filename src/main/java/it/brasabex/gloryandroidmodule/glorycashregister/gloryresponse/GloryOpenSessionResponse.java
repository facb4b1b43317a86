/*
 * Reads a session-open reply and keeps its SessionID text beside the result code that
 * GloryResponse parses.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import it.brasabex.gloryandroidmodule.glorycashregister.GloryXml;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a session open, with the session id.
 */
public class GloryOpenSessionResponse extends GloryResponse {
    private final String sessionID;

    public GloryOpenSessionResponse(Document doc) throws TransformerException {
        super(doc);
        // Needs super(doc) to run first, since response, the first element child of the SOAP Body,
        // is set there.
        this.sessionID = GloryXml.text(response, "SessionID");
    }

    public String getSessionID() {
        return sessionID;
    }
}
