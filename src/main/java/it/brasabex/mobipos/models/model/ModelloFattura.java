/*
 * Lists the invoice printer models with id, label, port and maker tag. The capability flags test
 * the id against chosen constants. Lookup by id accepts extra numbers besides each constant's own
 * id. isConfigured lets callers tell the id-0 entry apart without going through ModelPrinter.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloFattura implements ModelloBaseFiscale {

    NESSUNA( 0, "NESSUNA", 0, ""),
    TERMICA80( 9, "Stampante termica 80mm", 9100, "Escpos"),
    EPSONFP81( 14, "Epson FP81II RT", 9100, "Epson"),
    AXONSF20( 12, "Axon SF20 RT", 9101, "AXON"),
    RCHPRINTF( 13, "RCH-PrintF RT", 0, "RCH"),
    AXONDCRFISCAL( 15, "WYCASH 1300", 0, "AXON"),
    KOZENPRINTER( 16, "WYCASH 600", 0, "AXON"),
    AXONSERVICE( 17, "WYCASH 800", 0, "AXON");

    private final int id, porta;
    private final String desc, produttore;

    ModelloFattura( int id, String desc, int porta, String produttore) {
        this.id = id;
        this.porta = porta;
        this.desc = desc;
        this.produttore = produttore;
    }

    public String getProduttore() {
        return produttore;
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
     * Besides each constant's own id, ids 1, 5 and 10 resolve to RCHPRINTF, EPSONFP81 and
     * AXONSF20. Giving a new constant one of those numbers would therefore need these cases
     * changed. getModelloByID(getId()) returns the same constant for every entry.
     */
    public static ModelloFattura getModelloByID(int id) {
        switch (id) {
            case 0: return NESSUNA;
            case 1: return RCHPRINTF;
            case 5: return EPSONFP81;
            case 9: return TERMICA80;
            case 10: return AXONSF20;
            case 12: return AXONSF20;
            case 13: return RCHPRINTF;
            case 14: return EPSONFP81;
            case 15: return AXONDCRFISCAL;
            case 16: return KOZENPRINTER;
            case 17: return AXONSERVICE;
            default: return NESSUNA;
        }
    }

    /**
     * Gives the same result as ModelPrinter.isConfigured, since NESSUNA is the only constant with
     * id 0 and all other ids are positive.
     */
    public boolean isConfigured(){
        return id != ModelloFattura.NESSUNA.id;
    }

    @Override
    public boolean isDcrFiscale() {
        return id == ModelloFattura.AXONDCRFISCAL.id;
    }

    @Override
    public boolean isTermic() {
        return id == ModelloFattura.TERMICA80.id || id == KOZENPRINTER.id;
    }

    @Override
    public boolean isFiscalAxon() {
        // AXONSERVICE is left out, so ModelPrinter.is80mm is false for it.
        return id == ModelloFattura.AXONDCRFISCAL.id || id == ModelloFattura.AXONSF20.id;
    }

    @Override
    public boolean isServiceAxon() {
        return id == ModelloFattura.AXONSERVICE.id;
    }
}
