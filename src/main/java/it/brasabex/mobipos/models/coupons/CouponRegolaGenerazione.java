/*
 * Read-only bundle of coupon-generation settings with no setters and no explicit constructor, so a
 * new instance reports 0, false or null for every scalar field until something else fills them.
 */
package it.brasabex.mobipos.models.coupons;


public class CouponRegolaGenerazione implements java.io.Serializable {

    private int tipo;
    private double valore;
    private int spesaMinimaCoupon;
    private boolean usaSoloFidelizzati;
    private String from;
    private String to;
    private String codice;
    /**
     * Created eagerly, so a freshly built object never returns null here; its five rows start with
     * empty text and centred alignment.
     */
    private IntestazioneConfigurazione intestazioneConfigurazione = new IntestazioneConfigurazione();

    public int getTipo() {
        return tipo;
    }

    public double getValore() {
        return valore;
    }

    public int getSpesaMinimaCoupon() {
        return spesaMinimaCoupon;
    }

    public boolean isUsaSoloFidelizzati() {
        return usaSoloFidelizzati;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCodice() {
        return codice;
    }

    public IntestazioneConfigurazione getIntestazioneConfigurazione() {
        return intestazioneConfigurazione;
    }
}
