/*
 * Each row keeps an alignment code from the three ALIGN constants and maps it to an Android
 * Gravity value for laying out its text. The five row objects are final, so the same instances
 * live as long as the configuration does, and no setter here changes their text or alignment.
 */
package it.brasabex.mobipos.models.coupons;

import android.view.Gravity;

/**
 * Le cinque righe di intestazione stampate sul coupon, ciascuna con il suo allineamento.
 */
public class IntestazioneConfigurazione implements java.io.Serializable {
    /**
     * Codes kept in Riga.align; getGravityByAlign treats any value other than these three as
     * centred.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    private final Riga row1 = new Riga();
    private final Riga row2 = new Riga();
    private final Riga row3 = new Riga();
    private final Riga row4 = new Riga();
    private final Riga row5 = new Riga();

    public Riga getRow1() {
        return row1;
    }

    public Riga getRow2() {
        return row2;
    }

    public Riga getRow3() {
        return row3;
    }

    public Riga getRow4() {
        return row4;
    }

    public Riga getRow5() {
        return row5;
    }

    /**
     * One header row; it starts with empty text and ALIGN_CENTER.
     */
    public static class Riga implements java.io.Serializable {
        private String text = "";
        private int align = ALIGN_CENTER;

        public String getText() {
            return text;
        }

        public int getAlign() {
            return align;
        }

        /**
         * Translates the stored code to a Gravity constant: 0 gives START, 2 gives END, and 1 or
         * any unknown value such as 7 falls back to CENTER_HORIZONTAL.
         */
        public int getGravityByAlign() {
            switch (align) {
                case ALIGN_LEFT:
                    // START and END follow the layout direction, so in a right-to-left locale
                    // ALIGN_LEFT places the text on the right.
                    return Gravity.START;
                case ALIGN_RIGHT:
                    return Gravity.END;
                default:
                    return Gravity.CENTER_HORIZONTAL;
            }
        }
    }
}
