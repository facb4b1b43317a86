package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Frees the drawer taken by GloryOccupyRequest.
 */
public class GloryReleaseRequest extends GloryRequest {
    public GloryReleaseRequest(String seqNo) {
        super("ReleaseOperation", "ReleaseRequest", seqNo);
    }
}
