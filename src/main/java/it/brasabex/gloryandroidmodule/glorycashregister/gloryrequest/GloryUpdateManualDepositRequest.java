package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import it.brasabex.gloryandroidmodule.glorycashregister.currency.Currency;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the drawer the part of the sale paid outside it (amount in cents, with its currencies),
 * so that it collects only the rest.
 */
public class GloryUpdateManualDepositRequest extends GloryRequest {
    private final long amount;
    private final ArrayList<Currency> currencies;

    public GloryUpdateManualDepositRequest(String seqNo, long amount, ArrayList<Currency> currencies) {
        super("UpdateManualDepositTotalOperation", "UpdateManualDepositTotalRequest", seqNo);
        this.amount = amount;
        this.currencies = currencies;
    }

    @Override
    protected List<String> fields() {
        List<String> f = new ArrayList<>();
        f.add(field("Amount", amount));
        for (Currency c : currencies)
            f.add("<bru:Currency type=\"" + c.getType() + "\" value=\"" + c.getValue() + "\" piece=\"" + c.getPiece() + "\"/>");
        return f;
    }
}
