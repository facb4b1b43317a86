package it.brasabex.cimalibrary.evalue;

/**
 * Bags that a bag collection unlocks.
 */
public enum BagCollectionTypeEnum {
    ALL("All"),
    BANKNOTE("Banknote"),
    COIN("Coin");

    private final String value;

    BagCollectionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static BagCollectionTypeEnum fromValue(String value) {
        for (BagCollectionTypeEnum e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
