package it.brasabex.cimalibrary.evalue;

/**
 * Bag fitted to the coin module.
 */
public enum CoinBagTypeEnum {
    NONE("None"),
    BAG("Bag");

    private final String value;

    CoinBagTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static CoinBagTypeEnum fromValue(String value) {
        for (CoinBagTypeEnum e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
