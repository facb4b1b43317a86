/*
 * Lists the models for this print slot with id, label, port and maker tag. getModelloByID turns
 * stored ids into constants. The flags test the id against chosen constants, which ModelPrinter
 * uses for layout widths.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloScarto implements ModelloBaseFiscale {
    NESSUNA( 0, "NESSUNA", 0, ""),
    TERMICA80( 10, "Stampante termica 80mm", 9100, "Escpos"),
    EPSONFP81( 14, "Epson FP81II RT", 9100, "Epson"),
    AXONSF20( 15, "Axon SF20 RT", 9101, "AXON"),
    RCHPRINTF( 16, "RCH-PrintF RT", 0, "RCH"),
    AXONDCRFISCAL( 17, "WYCASH 1300", 0, "AXON"),
    KOZENPRINTER( 18, "WYCASH 600", 0, "AXON"),
    AXONSERVICE( 19, "WYCASH 800", 0, "AXON");

    private final int id, porta;
    private final String desc, produttore;

    ModelloScarto( int id, String desc, int porta, String produttore) {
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
     * Id 11 also resolves to AXONSF20, besides its own 15. Every constant's id maps back to
     * itself, and any unlisted id gives NESSUNA.
     */
    public static ModelloScarto getModelloByID(int id) {
        switch (id) {
            case 10: return TERMICA80;
            case 14: return EPSONFP81;
            case 11: return AXONSF20;
            case 15: return AXONSF20;
            case 16: return RCHPRINTF;
            case 17: return AXONDCRFISCAL;
            case 18: return KOZENPRINTER;
            case 19: return AXONSERVICE;
            default: return NESSUNA;
        }
    }

    @Override
    public boolean isDcrFiscale() {
        return id == ModelloScarto.AXONDCRFISCAL.id;
    }

    @Override
    public boolean isTermic() {
        // Only TERMICA80 and KOZENPRINTER count as thermal.
        return id == ModelloScarto.TERMICA80.id || id == KOZENPRINTER.id;
    }

    @Override
    public boolean isFiscalAxon() {
        // AXONSERVICE is left out, so ModelPrinter.is80mm is false for it, while
        // ModelPrinter.maxSize gives 32.
        return id == ModelloScarto.AXONDCRFISCAL.id || id == ModelloScarto.AXONSF20.id;
    }

    @Override
    public boolean isServiceAxon() {
        return id == ModelloScarto.AXONSERVICE.id;
    }
}
