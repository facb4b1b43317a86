/*
 * Builds the cash-out request, sending the amount in cents as its only field after Id, SeqNo and
 * SessionID.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Dispenses an amount from the drawer (a withdrawal).
 */
public class GloryCashOutRequest extends GloryRequest {
    private final long amount;

    public GloryCashOutRequest(String seqNo, double amount) {
        super("CashoutOperation", "CashoutRequest", seqNo);
        // Euros to cents with rounding: 12.35 becomes 1235, absorbing the binary error in amount *
        // 100.
        this.amount = Math.round(amount * 100);
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("Amount", amount));
    }
}
