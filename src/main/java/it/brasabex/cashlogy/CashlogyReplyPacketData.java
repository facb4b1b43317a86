package it.brasabex.cashlogy;

/**
 * A reply of the CashLogy drawer, "NNN|data": the three-digit code (0 done) and its data. The
 * protocol itself gives code 2 when it is not connected and 3 for a reply without '|'.
 */
public class CashlogyReplyPacketData {
    private final int code;
    private final String data;

    public CashlogyReplyPacketData(int code, String data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    /**
     * Fields of the data, split at '|'.
     */
    public String[] getFields() {
        return data.split("\\|", -1);
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return code + "|" + data;
    }
}
