package it.brasabex.mobipos.evalue;

/**
 * State of a container at a preparation point; the stored code is the ordinal.
 */
public enum StatoPreparazioneType {
    IN_PREPARAZIONE,
    PRONTO,
    VENDITA,
    VENDUTO;

    public static StatoPreparazioneType getByValue(int value) {
        for (StatoPreparazioneType type : values())
            if (type.ordinal() == value)
                return type;
        return IN_PREPARAZIONE;
    }
}
