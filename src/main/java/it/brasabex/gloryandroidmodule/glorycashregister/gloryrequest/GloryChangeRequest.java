package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Collects a payment: the customer inserts cash up to the amount and the drawer gives the change.
 */
public class GloryChangeRequest extends GloryRequest {
    private final long amount;

    public GloryChangeRequest(String seqNo, double amount) {
        super("ChangeOperation", "ChangeRequest", seqNo);
        this.amount = Math.round(amount * 100);
    }

    /**
     * Amount in cents.
     */
    public long getAmount() {
        return amount;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Amount", amount));
    }
}
