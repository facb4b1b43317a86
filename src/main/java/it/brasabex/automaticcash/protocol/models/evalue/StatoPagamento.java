package it.brasabex.automaticcash.protocol.models.evalue;

/**
 * State of a payment in the payment details of a poll.
 */
public enum StatoPagamento {
    INCORSO("inprogress"),
    COMPLETED("completed"),
    NOTCOMPLED("notcompleted");

    private final String value;

    StatoPagamento(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown state counts as completed, as an absent one does.
     */
    public static StatoPagamento getByString(String value) {
        for (StatoPagamento s : values())
            if (s.value.equalsIgnoreCase(value))
                return s;
        return COMPLETED;
    }
}
