package it.brasabex.cimalibrary.evalue;

/**
 * Phase of a CIMA dispense.
 */
public enum DispenseStatus {
    DISPENSING("Dispensing"),
    ENDED("Ended");

    private final String value;

    DispenseStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static DispenseStatus fromValue(String value) {
        for (DispenseStatus e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
