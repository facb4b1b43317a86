package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Locks one unit of the drawer again: 1 the banknote unit, 2 the coin unit.
 */
public class GloryLockRequest extends GloryRequest {
    private final int device;

    public GloryLockRequest(String seqNo, int device) {
        super("LockUnitOperation", "LockUnitRequest", seqNo);
        this.device = device;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Device", device));
    }
}
