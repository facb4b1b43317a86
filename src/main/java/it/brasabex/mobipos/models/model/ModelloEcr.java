/*
 * Lists the fiscal printer models, each with an id, label, port and maker tag. The capability
 * flags compare this constant's id with chosen constants' ids. Since ids are distinct, each flag
 * holds exactly for the constants named. ModelPrinter combines these flags into layout choices.
 */
package it.brasabex.mobipos.models.model;

public enum ModelloEcr implements ModelloBaseFiscale {

    NESSUNA( 0, "Nessuna", 0, "N"),
    TERMICA80( 10, "Stampante termica 80mm", 9100, "Escpos"),
    TERMICA57( 15, "Stampante termica 57mm", 9100, "Escpos"),
    EPSONFP81( 12, "Epson FP81II RT", 9100, "Epson"),
    AXONSF20( 13, "Axon SF20 RT", 9101, "AXON"),
    RCHPRINTF( 14, "RCH-PrintF RT", 0, "RCH"),
    AXONDCRFISCAL( 16, "WYCASH 1300", 0, "AXON"),
    KOZENPRINTER( 17, "WYCASH 600", 0, "AXON"),
    AXONSERVICE( 18, "WYCASH 800", 0, "AXON");

    private final int id, porta;
    private final String desc, produttore;

    ModelloEcr( int id, String desc, int porta, String produttore) {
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
     * Each constant's own id maps back to it. Id 11 has no constant and, like any unlisted id,
     * gives NESSUNA.
     */
    public static ModelloEcr getModelloByID(int id) {
        switch (id) {
            case 10: return TERMICA80;
            case 12: return EPSONFP81;
            case 13: return AXONSF20;
            case 14: return RCHPRINTF;
            case 15: return TERMICA57;
            case 16: return AXONDCRFISCAL;
            case 17: return KOZENPRINTER;
            case 18: return AXONSERVICE;
            default: return NESSUNA;
        }
    }

    @Override
    public boolean isDcrFiscale() {
        return this.id == ModelloEcr.AXONDCRFISCAL.id;
    }

    @Override
    public boolean isTermic() {
        // KOZENPRINTER counts as thermal here, alongside both TERMICA entries.
        return this.id == ModelloEcr.TERMICA57.id || this.id == ModelloEcr.TERMICA80.id || this.id == ModelloEcr.KOZENPRINTER.id;
    }

    @Override
    public boolean isFiscalAxon() {
        // Unlike the other fiscal enums, this one includes AXONSERVICE. So ModelPrinter.is80mm
        // holds for it, while ModelPrinter.maxSize still gives 32 because isServiceAxon is true.
        return this.id == ModelloEcr.AXONDCRFISCAL.id || this.id == ModelloEcr.AXONSF20.id || this.id == ModelloEcr.AXONSERVICE.id;
    }

    @Override
    public boolean isServiceAxon() {
        return this.id == ModelloEcr.AXONSERVICE.id;
    }
}
