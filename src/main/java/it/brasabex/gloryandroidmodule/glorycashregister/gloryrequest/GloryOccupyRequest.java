package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Takes the drawer for this till until GloryReleaseRequest.
 */
public class GloryOccupyRequest extends GloryRequest {
    public GloryOccupyRequest(String seqNo) {
        super("OccupyOperation", "OccupyRequest", seqNo);
    }
}
