package it.brasabex.mobipos.evalue;

/**
 * Where a booking was made: on this till (MOBIPOS) or on an online booking platform (PLATEFORM).
 * The cloud stores the ordinal.
 */
public enum SorgeteBooking {
    MOBIPOS, PLATEFORM;

    public static SorgeteBooking getByValue(int value) {
        for (SorgeteBooking sorgente : values())
            if (sorgente.ordinal() == value)
                return sorgente;
        return MOBIPOS;
    }
}
