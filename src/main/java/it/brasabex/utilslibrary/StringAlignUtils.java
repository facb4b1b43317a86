package it.brasabex.utilslibrary;

import org.apache.commons.lang3.StringUtils;

/**
 * Pads a text to a fixed line width, left, centred or right, for receipt header rows. A text
 * longer than the width is cut to it.
 */
public class StringAlignUtils {

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private final int maxChars;
    private final Alignment alignment;

    public StringAlignUtils(int maxChars, Alignment alignment) {
        this.maxChars = maxChars;
        this.alignment = alignment;
    }

    public String format(String text) {
        String s = text == null ? "" : (text.length() > maxChars ? text.substring(0, maxChars) : text);
        int free = maxChars - s.length();
        switch (alignment) {
            case RIGHT:
                return StringUtils.repeat(' ', free) + s;
            case CENTER:
                return StringUtils.repeat(' ', free / 2) + s + StringUtils.repeat(' ', free - free / 2);
            default:
                return s + StringUtils.repeat(' ', free);
        }
    }
}
