package it.brasabex.gloryandroidmodule.glorycashregister.denomination;

/**
 * Euro denominations of the Glory drawer, valued in cents.
 */
public enum IDenomination {
    E0D01(1), E0D02(2), E0D05(5), E0D10(10), E0D20(20), E0D50(50), E001(100), E002(200),
    E005(500), E010(1000), E020(2000), E050(5000), E100(10000), E200(20000), E500(50000);

    private final int value;

    IDenomination(int value) {
        this.value = value;
    }

    /**
     * Value in euro cents, e.g. E010 is 1000.
     */
    public int getValue() {
        return value;
    }

    /**
     * The denomination of a value in cents; an unknown value gives E0D01.
     */
    public static IDenomination getEnumByValue(int value) {
        for (IDenomination d : values())
            if (d.value == value)
                return d;
        return E0D01;
    }
}
