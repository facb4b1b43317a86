/*
 * Mutable settings for the self-order digital receipt: an ECR model id, an IP address and a mode,
 * each with a getter and setter.
 */
package it.brasabex.mobipos.models.configurazione.puntocassa;

public class ScontrinoDigitaleSelfOrderConfig {
    /**
     * Expected values for mode, 1 for always and 0 for mail only; neither the constructor nor
     * setMode checks that a value is one of them.
     */
    public static final int modeAlways = 1;
    public static final int modeOnlyMail = 0;

    private int idModelloEcr;
    private String ip;
    private int mode;

    public ScontrinoDigitaleSelfOrderConfig(int idModelloEcr, String ip, int mode) {
        this.idModelloEcr = idModelloEcr;
        this.ip = ip;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getIdModelloEcr() {
        return idModelloEcr;
    }

    public void setIdModelloEcr(int idModelloEcr) {
        this.idModelloEcr = idModelloEcr;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
