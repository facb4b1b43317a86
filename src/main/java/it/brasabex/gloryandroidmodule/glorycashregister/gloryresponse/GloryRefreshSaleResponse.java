/*
 * Sales refresh reply type adding no fields; the constructor only lets GloryResponse read the
 * result and text.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Reply to a sales total refresh.
 */
public class GloryRefreshSaleResponse extends GloryResponse {
    public GloryRefreshSaleResponse(Document doc) throws TransformerException {
        super(doc);
    }
}
