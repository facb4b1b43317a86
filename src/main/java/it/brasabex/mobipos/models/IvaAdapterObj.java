package it.brasabex.mobipos.models;

/**
 * One VAT rate of an invoice's summary: its id and description, taxable amount and tax.
 */
public class IvaAdapterObj {
    private final int idIva;
    private final String descrizione;
    private final double imponibile;
    private final double iva;

    public IvaAdapterObj(int idIva, String descrizione, double imponibile, double iva) {
        this.idIva = idIva;
        this.descrizione = descrizione;
        this.imponibile = imponibile;
        this.iva = iva;
    }

    public int getIdIva() {
        return idIva;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getImponibile() {
        return imponibile;
    }

    public double getIva() {
        return iva;
    }
}
