/*
 * Builds the power-control request, which carries the option as its single Option field after Id,
 * SeqNo and SessionID.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Restarts (option 1) or powers off the drawer.
 */
public class GloryPowerControlRequest extends GloryRequest {
    /**
     * The only named option; any other value is sent unchanged.
     */
    public static final int POWER_CONTROL_REBOOT = 1;
    private final int option;

    public GloryPowerControlRequest(String seqNo, int option) {
        super("PowerControlOperation", "PowerControlRequest", seqNo);
        this.option = option;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Option", option));
    }
}
