package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Asks the state of the drawer, with the cash status and the denominations to verify when asked.
 */
public class GloryStatusRequest extends GloryRequest {
    private final int requireVerification;
    private final int cashStatus;

    public GloryStatusRequest(String seqNo) {
        this(seqNo, 0, 0);
    }

    public GloryStatusRequest(String seqNo, int requireVerification, int cashStatus) {
        super("GetStatus", "StatusRequest", seqNo);
        this.requireVerification = requireVerification;
        this.cashStatus = cashStatus;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("RequireVerification", requireVerification), field("CashStatus", cashStatus));
    }
}
