package it.brasabex.automaticcash.protocol;

import java.math.BigDecimal;

public class Precision {

    /**
     * Rounds through decimal text, so 2.675 becomes "2.675000" and rounds HALF_UP to 2.68. %f
     * keeps six decimals, so decimalPlace above 6 gains nothing.
     */
    public static double round(double d, int decimalPlace, int roundingMode) {
        BigDecimal bd = null;
        double value = d;
        try {
            // locales with a decimal comma are normalized before parsing
            String s = String.format("%f", d);
            s = s.replace(",", ".");
            bd = new BigDecimal(s);
            bd = bd.setScale(decimalPlace, roundingMode);
            String s2 = bd.toString();
            value = Double.parseDouble(s2);
            if (value == 0.0) {
                // keeps the sign of the input on zero results
                value = d * 0.0;
            }
        } catch (NumberFormatException ex) {
            // NaN and infinite inputs produce text BigDecimal rejects. Infinities are returned
            // unchanged, and NaN stays NaN.
            if (Double.isInfinite(value)) {
                return value;
            } else {
                return Double.NaN;
            }
        }
        return value;
    }
}
