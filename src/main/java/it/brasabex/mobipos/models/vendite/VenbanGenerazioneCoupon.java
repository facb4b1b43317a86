package it.brasabex.mobipos.models.vendite;


/**
 * The coupon that a sale generated (its code), kept with the sale's id once the receipt is printed.
 */
public class VenbanGenerazioneCoupon implements java.io.Serializable {

    private final long idVenban;
    private final String codice;

    public VenbanGenerazioneCoupon(long idVenban, String codice) {
        this.idVenban = idVenban;
        this.codice = codice;
    }

    public long getIdVenban() {
        return idVenban;
    }

    public String getCodice() {
        return codice;
    }
}
