/*
 * Lists the selectable models with id, label and port. Only TERMICA80 has a nonzero port.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloComanda implements ModelloBase {
    NESSUNA( 0, "NESSUNA", 0),
    TERMICA80( 2, "Stampante termica 80mm", 9100),
    KOZENPRINTER(3, "WYCASH 600", 0);

    private final int id, porta;
    private final String desc;

    ModelloComanda( int id, String desc, int porta) {
        this.id = id;
        this.desc = desc;
        this.porta = porta;
    }

    @Override public int getId() {
        return id;
    }

    @Override public String getDescrizione() {
        return desc;
    }

    @Override public int getPorta() {
        return porta;
    }

    /**
     * Id 1 has no constant and, like any other unlisted id, maps to NESSUNA.
     */
    public static ModelloComanda getModelloByID(int id) {
        switch (id) {
            case 2: return TERMICA80;
            case 3: return KOZENPRINTER;
            default: return NESSUNA;
        }
    }
}
