package it.brasabex.cimalibrary.evalue;

/**
 * Phase of a CIMA deposit.
 */
public enum DepositStatus {
    WAITING_DEPOSIT("WaitingDeposit"),
    ENDED("Ended");

    private final String value;

    DepositStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static DepositStatus fromValue(String value) {
        for (DepositStatus e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
