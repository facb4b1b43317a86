package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

/**
 * Ends the cash-in started by GloryStartCashinRequest; the reply carries the amount taken.
 */
public class GloryEndCashinRequest extends GloryRequest {
    public GloryEndCashinRequest(String seqNo) {
        super("EndCashinOperation", "EndCashinRequest", seqNo);
    }
}
