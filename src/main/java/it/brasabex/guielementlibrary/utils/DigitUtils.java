package it.brasabex.guielementlibrary.utils;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decimal separator and currency of the device locale, for the numeric keypads and fields.
 */
public class DigitUtils {

    public static char getDecimalCharSeparator() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    /** The decimal separator as text, e.g. "," in Italy. */
    public static String getDecimalSeparator() {
        return String.valueOf(getDecimalCharSeparator());
    }

    /** The decimal separator as a regular expression for String.split. */
    public static String getRegDecimalSeparetor() {
        return Pattern.quote(getDecimalSeparator());
    }

    /** The first length characters of value. */
    public static String substring(String value, int length) {
        return value.length() > length ? value.substring(0, Math.max(0, length)) : value;
    }

    private static Currency currency() {
        try {
            return Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            // a locale without a country has no currency: the till works in euro
            return Currency.getInstance("EUR");
        }
    }

    /** The currency's symbol, e.g. "€". */
    public static String currencySymbol() {
        return currency().getSymbol();
    }

    /** The currency's name, e.g. "euro". */
    public static String currencyName() {
        return currency().getDisplayName();
    }
}
