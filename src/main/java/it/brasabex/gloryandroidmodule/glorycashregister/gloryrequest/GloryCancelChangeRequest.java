package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Cancels the running change: the drawer gives back what was inserted.
 */
public class GloryCancelChangeRequest extends GloryRequest {
    public GloryCancelChangeRequest(String seqNo) {
        super("ChangeCancelOperation", "ChangeCancelRequest", seqNo);
    }
}
