package it.brasabex.cimalibrary.evalue;

/**
 * Error descriptions the CIMA device sends with a status or a failed command.
 */
public enum ErrorCode {
    NONE("None"),
    GENERIC_ERROR("GenericError"),
    DEVICE_BUSY("DeviceBusy"),
    NOT_ENOUGH_CHANGE("NotEnoughChange"),
    OPERATION_STOPPED("OperationStopped");

    private final String value;

    ErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Constant for the value the device sends, ignoring case.
     * @throws IllegalArgumentException for an unknown value
     */
    public static ErrorCode fromValue(String value) {
        for (ErrorCode e : values())
            if (e.value.equalsIgnoreCase(value))
                return e;
        throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }

    @Override
    public String toString() {
        return value;
    }
}
