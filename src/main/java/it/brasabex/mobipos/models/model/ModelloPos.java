package it.brasabex.mobipos.models.model;

/**
 * Card terminal models; the id is the one stored in the till's id_modello_pos column.
 */
public enum ModelloPos {
    NESSUNO(0, "Nessuno"),
    INGENICO_TELIUM(1, "Ingenico Telium"),
    VERIFONE_VX(2, "Verifone VX"),
    PROTOCOLLO_17(3, "Protocollo 17"),
    APOLLO(4, "Apollo"),
    SUMUP(5, "SumUp");

    private final int id;
    private final String descrizione;

    ModelloPos(int id, String descrizione) {
        this.id = id;
        this.descrizione = descrizione;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * The model with this id, or null for an id no model has.
     */
    public static ModelloPos getModelloByID(int id) {
        for (ModelloPos m : values()) {
            if (m.id == id) return m;
        }
        return null;
    }
}
