package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Closes the session opened by GloryOpenSessionRequest.
 */
public class GloryCloseSessionRequest extends GloryRequest {
    public GloryCloseSessionRequest(String seqNo) {
        super("CloseOperation", "CloseRequest", seqNo);
    }
}
