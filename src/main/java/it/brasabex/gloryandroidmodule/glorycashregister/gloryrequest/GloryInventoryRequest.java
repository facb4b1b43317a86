package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Asks the content of the drawer; option 0 is the dispensable content.
 */
public class GloryInventoryRequest extends GloryRequest {
    private final int option;

    public GloryInventoryRequest(String seqNo, int option) {
        super("InventoryOperation", "InventoryRequest", seqNo);
        this.option = option;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Option", option));
    }
}
