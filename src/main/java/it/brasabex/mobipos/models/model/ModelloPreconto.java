/*
 * Lists the models for this print slot, each with an id, label, port and maker tag. getModelloByID
 * resolves stored ids. The capability flags test the id against chosen constants, and ModelPrinter
 * turns them into widths and the 80mm check.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloPreconto implements ModelloBaseFiscale {
    NESSUNA( 0, "NESSUNA", 0, ""),
    TERMICA80( 8, "Stampante termica 80mm", 9100, "Escpos"),
    EPSONFP81( 10, "Epson FP81II RT", 9100, "Epson"),
    AXONSF20( 11, "Axon SF20 RT", 9101, "AXON"),
    RCHPRINTF( 12, "RCH-PrintF RT", 0, "RCH"),
    AXONDCRFISCAL( 13, "WYCASH 1300", 0, "AXON"),
    KOZENPRINTER( 14, "WYCASH 600", 0, "AXON"),
    AXONSERVICE( 15, "WYCASH 800", 0, "AXON");

    private final int id, porta;
    private final String desc, produttore;

    ModelloPreconto( int id, String desc, int porta, String produttore) {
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
     * Id 9 also resolves to AXONSF20, besides its own 11. Every constant's id maps back to itself,
     * and any other id, 0 included, gives NESSUNA.
     */
    public static ModelloPreconto getModelloByID(int id) {
        switch (id) {
            case 8: return TERMICA80;
            case 10: return EPSONFP81;
            case 11: return AXONSF20;
            case 9: return AXONSF20;
            case 12: return RCHPRINTF;
            case 13: return AXONDCRFISCAL;
            case 14: return KOZENPRINTER;
            case 15: return AXONSERVICE;
            default: return ModelloPreconto.NESSUNA;
        }
    }

    @Override
    public boolean isDcrFiscale() {
        return id == ModelloPreconto.AXONDCRFISCAL.id;
    }

    @Override
    public boolean isTermic() {
        // Only TERMICA80 and KOZENPRINTER count as thermal. This enum has no 57mm entry.
        return id == ModelloPreconto.TERMICA80.id || id == KOZENPRINTER.id;
    }

    @Override
    public boolean isFiscalAxon() {
        // AXONSERVICE is left out, so ModelPrinter.is80mm is false for it, while
        // ModelPrinter.maxSize gives 32 through isServiceAxon.
        return id == ModelloPreconto.AXONDCRFISCAL.id || id == ModelloPreconto.AXONSF20.id;
    }

    @Override
    public boolean isServiceAxon() {
        return id == ModelloPreconto.AXONSERVICE.id;
    }
}
