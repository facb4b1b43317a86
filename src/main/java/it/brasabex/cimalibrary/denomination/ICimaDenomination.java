package it.brasabex.cimalibrary.denomination;

import java.math.BigDecimal;

/**
 * Euro denominations the CIMA device handles, with their cash media type.
 */
public enum ICimaDenomination {
    E0D01(1), E0D02(2), E0D05(5), E0D10(10), E0D20(20), E0D50(50), E001(100), E002(200),
    E005(500), E010(1000), E020(2000), E050(5000), E100(10000), E200(20000), E500(50000);

    /**
     * Value in euro cents, e.g. E010 is 1000.
     */
    private final int cents;

    ICimaDenomination(int cents) {
        this.cents = cents;
    }

    /**
     * Media type: coins up to 2 euro, banknotes from 5 euro.
     */
    public CashMediaType getValue() {
        return cents <= 200 ? CashMediaType.COIN : CashMediaType.BANKNOTE;
    }

    public BigDecimal getAmount() {
        return BigDecimal.valueOf(cents, 2);
    }

    /**
     * Denomination of an amount in euro, null when there is none.
     */
    public static ICimaDenomination fromAmount(BigDecimal amount) {
        for (ICimaDenomination d : values())
            if (d.getAmount().compareTo(amount) == 0)
                return d;
        return null;
    }
}
