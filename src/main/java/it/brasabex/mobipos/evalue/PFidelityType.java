/*
 * Fidelity card types identified by ordinal. getByValue maps a stored int back to a constant, the
 * is* predicates group constants into categories, and the list* methods render the same groups as
 * comma-separated ordinals. Every lookup uses ordinal(), so reordering or inserting constants
 * changes what stored numbers mean.
 */
package it.brasabex.mobipos.evalue;

public enum PFidelityType {
    //Tipo Fidelity
    UNKNOW,
    ACCUMULO_PUNTI_VALORE,
    ACCUMULO_PUNTI_PERCENTUALE,
    ACCUMULO_PUNTI_PREMI,
    SCONTO_FISSO_VALORE,
    SCONTO_FISSO_PERCENTUALE,
    GIFT_CARD,
    PREPAGATA;

    /**
     * Linear scan by ordinal; any value outside 0..7, such as -1 or 8, yields UNKNOW rather than
     * an exception.
     */
    public static PFidelityType getByValue(int val) {
        for (PFidelityType fidelityType : PFidelityType.values()) {
            if (fidelityType.ordinal() == val)
                return fidelityType;
        }
        return UNKNOW;
    }

    public boolean isRaccolta() {
        return (ordinal() == ACCUMULO_PUNTI_VALORE.ordinal()
                || ordinal() == ACCUMULO_PUNTI_PERCENTUALE.ordinal()
                || ordinal() == ACCUMULO_PUNTI_PREMI.ordinal());
    }

    public boolean isScontoFisso() {
        return (ordinal() == SCONTO_FISSO_VALORE.ordinal()
                || ordinal() == SCONTO_FISSO_PERCENTUALE.ordinal());
    }

    /**
     * Union of isRaccolta and isScontoFisso; GIFT_CARD, PREPAGATA and UNKNOW give false.
     */
    public boolean isFidelity() {
        return (ordinal() == ACCUMULO_PUNTI_VALORE.ordinal()
                || ordinal() == ACCUMULO_PUNTI_PERCENTUALE.ordinal()
                || ordinal() == ACCUMULO_PUNTI_PREMI.ordinal()
                || ordinal() == SCONTO_FISSO_VALORE.ordinal()
                || ordinal() == SCONTO_FISSO_PERCENTUALE.ordinal());
    }

    /**
     * With the current constant order this yields "3,1,2", with PREMI first.
     */
    public static String listRaccolta() {
        return ACCUMULO_PUNTI_PREMI.ordinal() + "," + ACCUMULO_PUNTI_VALORE.ordinal() + "," + ACCUMULO_PUNTI_PERCENTUALE.ordinal();
    }

    /**
     * Yields "3,1,2,4,5", the same set isFidelity accepts.
     */
    public static String listFidelity() {
        return ACCUMULO_PUNTI_PREMI.ordinal() + "," + ACCUMULO_PUNTI_VALORE.ordinal() + "," + ACCUMULO_PUNTI_PERCENTUALE.ordinal() + "," +
                SCONTO_FISSO_VALORE.ordinal() + "," + SCONTO_FISSO_PERCENTUALE.ordinal();
    }
}
