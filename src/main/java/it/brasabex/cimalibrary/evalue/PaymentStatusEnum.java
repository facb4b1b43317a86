package it.brasabex.cimalibrary.evalue;

/**
 * Phase of a CIMA payment.
 */
public enum PaymentStatusEnum {
    WAITING_DEPOSIT("WaitingDeposit"),
    DISPENSING_CHANGE("DispensingChange"),
    ENDED("Ended");

    private final String value;

    PaymentStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static PaymentStatusEnum fromValue(String value) {
        for (PaymentStatusEnum e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
