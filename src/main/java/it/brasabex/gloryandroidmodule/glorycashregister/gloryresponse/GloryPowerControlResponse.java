/*
 * Power control reply type; GloryResponse alone reads the result attribute, which is -1 when the
 * operation element lacks it.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a power control.
 */
public class GloryPowerControlResponse extends GloryResponse {
    public GloryPowerControlResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
