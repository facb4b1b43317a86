package it.brasabex.mobipos.evalue;

import it.brasabex.utilslibrary.Utils;

/**
 * Euro notes and coins counted in the cash count, from the largest down. The tag is the key
 * under which the count is sent to the cloud.
 */
public enum Denominazione {
    EURO_500(500), EURO_200(200), EURO_100(100), EURO_50(50), EURO_20(20), EURO_10(10), EURO_5(5),
    EURO_2(2), EURO_1(1), CENT_50(0.5), CENT_20(0.2), CENT_10(0.1), CENT_5(0.05), CENT_2(0.02), CENT_1(0.01);

    private final double valore;

    Denominazione(double valore) {
        this.valore = valore;
    }

    public double getValore() {
        return valore;
    }

    /** The count's key: t and the value in cents, t50000 for 500 euro, t1 for one cent. */
    public String getTag() {
        return "t" + Math.round(valore * 100);
    }

    /** The value as printed: 500,00 or 0,50. */
    public String getStrPrint() {
        return Utils.decimalFormat(valore);
    }
}
