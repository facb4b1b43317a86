/*
 * Offers only a no-printer entry and two thermal models, each with an id, label and port. Every
 * capability flag is a fixed constant rather than an id test, so all entries report the same
 * flags.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloEstore implements ModelloBaseFiscale {

    NESSUNA( 0, "NESSUNA", 0),
    TERMICA80( 8, "Stampante termica 80mm", 9100),
    KOZENPRINTER( 9, "WYCASH 600", 0);

    private final int id, porta;
    private final String desc;

    ModelloEstore( int id, String desc, int porta) {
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
     * Ids other than 8 and 9 map to NESSUNA.
     */
    public static ModelloEstore getModelloByID(int id) {
        switch (id) {
            case 8: return TERMICA80;
            case 9: return KOZENPRINTER;
            default: return NESSUNA;
        }
    }

    @Override
    public boolean isDcrFiscale() {
        return false;
    }

    /**
     * True for every constant, NESSUNA included. Only ModelPrinter.isConfigured, through the id,
     * separates out the id-0 entry.
     */
    @Override
    public boolean isTermic() {
        return true;
    }

    @Override
    public boolean isFiscalAxon() {
        return false;
    }

    @Override
    public boolean isServiceAxon() {
        return false;
    }
}
