/*
 * Builds the reset request, which sends only Id, SeqNo and SessionID.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Resets the drawer.
 */
public class GloryResetRequest extends GloryRequest {
    public GloryResetRequest(String seqNo) {
        super("ResetOperation", "ResetRequest", seqNo);
    }
}
