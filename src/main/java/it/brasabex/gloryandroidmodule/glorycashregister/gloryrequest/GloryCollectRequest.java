package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Moves the content to the collection cassette; option 1 leaves the change reserve.
 */
public class GloryCollectRequest extends GloryRequest {
    private final int option;

    public GloryCollectRequest(String seqNo, int option) {
        super("CollectOperation", "CollectRequest", seqNo);
        this.option = option;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Option", option));
    }
}
