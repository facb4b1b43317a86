package it.brasabex.cimalibrary.evalue;

/**
 * Bag fitted to the banknote module.
 */
public enum BanknoteBagTypeEnum {
    NONE("None"),
    BAG("Bag");

    private final String value;

    BanknoteBagTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static BanknoteBagTypeEnum fromValue(String value) {
        for (BanknoteBagTypeEnum e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
