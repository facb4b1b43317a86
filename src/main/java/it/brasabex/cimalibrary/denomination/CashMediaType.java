package it.brasabex.cimalibrary.denomination;

/**
 * Kind of cash media of a denomination.
 */
public enum CashMediaType {
    BANKNOTE("Banknote"),
    COIN("Coin");

    private final String value;

    CashMediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static CashMediaType fromValue(String value) {
        for (CashMediaType e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
