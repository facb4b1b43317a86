package it.brasabex.utilslibrary;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of amounts, quantities and totals.
 */
public class Precision {

    /**
     * Rounds d to decimalPlace decimals with a BigDecimal rounding mode (4 is ROUND_HALF_UP). The
     * value goes through its decimal text, so 2.675 rounds half-up to 2.68 and not to 2.67 as its
     * binary value would. NaN and infinities come back unchanged.
     */
    public static double round(double d, int decimalPlace, int roundingMode) {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return d;
        double value = new BigDecimal(Double.toString(d)).setScale(decimalPlace, RoundingMode.valueOf(roundingMode)).doubleValue();
        // keeps the sign of the input on zero results
        return value == 0.0 ? d * 0.0 : value;
    }

    /**
     * Cash rounding to the nearest 5 cents (art. 13-quater of DL 50/2017): 1 and 2 cents go
     * down, 3 and 4 go up to 5, 6 and 7 go down to 5, 8 and 9 go up to 10.
     */
    public static double arrotondamentoDL70(double d) {
        BigDecimal cents = new BigDecimal(Double.toString(d)).setScale(2, RoundingMode.HALF_UP);
        BigDecimal fives = cents.multiply(BigDecimal.valueOf(20)).setScale(0, RoundingMode.HALF_UP);
        return fives.divide(BigDecimal.valueOf(20)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
