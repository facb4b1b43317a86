package it.brasabex.guielementlibrary.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Rounding and display of the amounts typed on the keypads.
 */
public class PrecisionView {

    /** Rounds d to decimalPlace decimals with a BigDecimal rounding mode, through its decimal text. */
    public static double round(double d, int decimalPlace, int roundingMode) {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return d;
        return new BigDecimal(Double.toString(d)).setScale(decimalPlace, RoundingMode.valueOf(roundingMode)).doubleValue();
    }

    /** Two decimals with the device's decimal separator and no grouping, e.g. 0.57 gives "0,57". */
    public static String formatToDogit(double d) {
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance());
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(d);
    }
}
