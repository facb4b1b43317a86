package it.brasabex.mobipos.evalue;

import android.content.Context;

import it.brasabex.mobipos.R;

/**
 * The state of a booking as an online platform keeps it; getVal is the value sent to the cloud.
 * A till's own bookings (MOBIPOS) go by StatoBooking, whose states map onto these.
 */
public enum StatoExtBooking {
    NO_CONFERMATO(0, R.string.statoExtNoConfermato),
    CONFERMATO(1, R.string.statoExtConfermato),
    RIGETTATO(2, R.string.statoExtRigettato),
    ARRIVATO(3, R.string.statoExtArrivato),
    NO_ARRIVATO(4, R.string.statoExtNoArrivato),
    CHIUSO(5, R.string.statoExtChiuso),
    ELIMINATO(6, R.string.statoExtEliminato);

    private final int val;
    private final int desc;

    StatoExtBooking(int val, int desc) {
        this.val = val;
        this.desc = desc;
    }

    public int getVal() {
        return val;
    }

    public String getDesc(Context context) {
        return context.getString(desc);
    }

    /**
     * The state for a value: a platform's own value, or for a till's booking the StatoBooking
     * ordinal (open is confirmed, closed is closed, cancelled is deleted, no show is not arrived).
     */
    public static StatoExtBooking getStato(int val, SorgeteBooking sorgente) {
        if (sorgente != SorgeteBooking.PLATEFORM) {
            switch (val) {
                case 1:
                    return CHIUSO;
                case 2:
                    return ELIMINATO;
                case 3:
                    return NO_ARRIVATO;
                default:
                    return CONFERMATO;
            }
        }
        for (StatoExtBooking stato : values())
            if (stato.val == val)
                return stato;
        return NO_CONFERMATO;
    }
}
