/*
 * Enumerates the selectable cash-drawer models, each with a fixed integer id and a label, and
 * reports port 0 for all of them. getModelloByID turns a stored id back into its constant.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloCassetto implements ModelloBase {
    NESSUNO( 0, "NESSUNO"),
    GLORY_CI5( 1, "GLORY CI-5"),
    GLORY_CI10( 2, "GLORY CI-10"),
    CASHMATIC( 3, "CASHMATIC 360/660/1060"),
    CIMA( 4, "Cima Inlane 300"),
    PAGAMICO( 5, "PagAmico"),
    VNE( 6, "VNE Virtuo 2/4"),
    LOGY( 7, "CashLogy POS 1500 (Scambio Importo)"),
    SAFE_MONEY( 8, "Ditron SafeMoney");

    private final int id;
    private final String desc;

    ModelloCassetto( int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    @Override public int getId() {
        return id;
    }

    @Override public String getDescrizione() {
        return desc;
    }

    @Override public int getPorta() {
        return 0;
    }

    /**
     * Maps ids 1 to 8 to the matching constant, and any other id, 0 included, to NESSUNO. A new
     * constant needs a case here too, or its id reads back as NESSUNO.
     */
    public static ModelloCassetto getModelloByID(int id) {
        switch (id) {
            case 1: return GLORY_CI5;
            case 2:return GLORY_CI10;
            case 3: return CASHMATIC;
            case 4: return CIMA;
            case 5: return PAGAMICO;
            case 6: return VNE;
            case 7: return LOGY;
            case 8: return SAFE_MONEY;
            default: return NESSUNO;
        }
    }
}
