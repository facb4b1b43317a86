package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Unlocks one unit of the drawer: 1 the banknote unit, 2 the coin unit.
 */
public class GloryUnLockRequest extends GloryRequest {
    private final int device;

    public GloryUnLockRequest(String seqNo, int device) {
        super("UnLockUnitOperation", "UnLockUnitRequest", seqNo);
        this.device = device;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Device", device));
    }
}
