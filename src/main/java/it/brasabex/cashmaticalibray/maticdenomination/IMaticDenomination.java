/*
 * A fixed set of constants, each holding an integer cent value read back through getValue.
 */
package it.brasabex.cashmaticalibray.maticdenomination;

/**
 * Euro denominations of the CashMatic drawer, valued in cents.
 */
public enum IMaticDenomination {
    /**
     * Values run from 1 to 50000 cents; for example, E0D50 holds 50 and E010 holds 1000.
     */
    E0D01(1), E0D02(2), E0D05(5), E0D10(10), E0D20(20), E0D50(50), E001(100), E002(200),
    E005(500), E010(1000), E020(2000), E050(5000), E100(10000), E200(20000), E500(50000);

    private final int value;

    IMaticDenomination(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
