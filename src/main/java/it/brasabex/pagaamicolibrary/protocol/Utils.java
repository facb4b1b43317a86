package it.brasabex.pagaamicolibrary.protocol;

/**
 * Helpers for the fixed-width fields of the PagAmico commands.
 */
class Utils {

    /**
     * Pads value on the left with c up to length characters, e.g. ("150", 6, '0') is "000150".
     */
    static String addCharFirst(String value, int length, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < length; i++)
            sb.append(c);
        return sb.append(value).toString();
    }
}
