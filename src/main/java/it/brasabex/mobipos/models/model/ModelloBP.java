/*
 * Lists the selectable models with fixed integer ids and labels. getPorta is 0 for every entry.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloBP implements ModelloBase {

    NESSUNA( 0, "NESSUNA"),
    VERIFONE( 1, "Verifone"),
    BUONO_CHIARO( 2, "Buono chiaro");

    private final int id;
    private final String descrizione;

    ModelloBP( int id, String descrizione) {
        this.id = id;
        this.descrizione = descrizione;
    }

    @Override public int getId() {
        return id;
    }

    @Override public String getDescrizione() {
        return descrizione;
    }

    @Override public int getPorta() {
        return 0;
    }

    /**
     * Unknown ids, including 0 and negatives, fall back to NESSUNA, so the lookup never returns
     * null.
     */
    public static ModelloBP getModelloByID(int id) {
        switch (id) {
            case 1: return VERIFONE;
            case 2: return BUONO_CHIARO;
            default: return NESSUNA;
        }
    }
}
