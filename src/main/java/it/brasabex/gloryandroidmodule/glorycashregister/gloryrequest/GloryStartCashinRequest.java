package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Starts a cash-in: the drawer takes the cash inserted until GloryEndCashinRequest.
 */
public class GloryStartCashinRequest extends GloryRequest {
    public GloryStartCashinRequest(String seqNo) {
        super("StartCashinOperation", "StartCashinRequest", seqNo);
    }
}
