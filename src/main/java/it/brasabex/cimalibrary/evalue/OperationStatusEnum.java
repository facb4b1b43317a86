package it.brasabex.cimalibrary.evalue;

/**
 * Overall status of a CIMA operation.
 */
public enum OperationStatusEnum {
    IDLE("Idle"),
    RUNNING("Running"),
    COMPLETED("Completed"),
    FAULTED("Faulted");

    private final String value;

    OperationStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static OperationStatusEnum fromValue(String value) {
        for (OperationStatusEnum e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
