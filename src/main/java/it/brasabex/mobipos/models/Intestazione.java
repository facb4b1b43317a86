/*
 * Holds, fixed at construction, the texts printed at the top and bottom of one kind of document:
 * five header rows, two heading lines and five footer rows. Header rows and heading lines come
 * back as plain strings. Footer rows are wrapped in a new PiePagina with BehaviourTesto on each
 * request. isRowEmpty and isPieEmpty let printing code skip a block whose rows are all null or
 * blank.
 */
package it.brasabex.mobipos.models;


public class Intestazione implements java.io.Serializable {

    private final String row1;
    private final String row2;
    private final String row3;
    private final String row4;
    private final String row5;
    private final String inte1;
    private final String inte2;
    private final String pie1;
    private final String pie2;
    private final String pie3;
    private final String pie4;
    private final String pie5;

    /**
     * The header rows (row1...row5), the two heading lines (inte1, inte2) and the footer rows
     * (pie1...pie5) that a till prints on one kind of document.
     */
    public Intestazione(String row1, String row2, String row3, String row4, String row5, String inte1, String inte2, String pie1,
                        String pie2, String pie3, String pie4, String pie5) {
        this.row1 = row1;
        this.row2 = row2;
        this.row3 = row3;
        this.row4 = row4;
        this.row5 = row5;
        this.inte1 = inte1;
        this.inte2 = inte2;
        this.pie1 = pie1;
        this.pie2 = pie2;
        this.pie3 = pie3;
        this.pie4 = pie4;
        this.pie5 = pie5;
    }

    /**
     * Returns true only when every row given is null or whitespace. Example: ("", "  ", null)
     * gives true, while ("", " x ") gives false because trim leaves "x". With no arguments the
     * loop does not run and the result is true.
     */
    private static boolean empty(String... rows) {
        for (String row : rows) {
            if (row != null && !row.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isPieEmpty() {
        return empty(pie1, pie2, pie3, pie4, pie5);
    }

    /**
     * Header rows and heading lines are returned raw, with no PiePagina wrapping and no blank
     * check.
     */
    public String getRow1() {
        return row1;
    }

    public String getRow2() {
        return row2;
    }

    public String getRow3() {
        return row3;
    }

    public String getRow4() {
        return row4;
    }

    public String getRow5() {
        return row5;
    }

    public String getInte1() {
        return inte1;
    }

    public String getInte2() {
        return inte2;
    }

    /**
     * Builds a new PiePagina on each call, so two calls never return the same object. isPieEmpty
     * tests the raw strings, not these wrappers.
     */
    public PiePagina getPie1() {
        return new PiePagina(pie1, PiePagina.BehaviourTesto);
    }

    public PiePagina getPie2() {
        return new PiePagina(pie2, PiePagina.BehaviourTesto);
    }

    public PiePagina getPie3() {
        return new PiePagina(pie3, PiePagina.BehaviourTesto);
    }

    public PiePagina getPie4() {
        return new PiePagina(pie4, PiePagina.BehaviourTesto);
    }

    public PiePagina getPie5() {
        return new PiePagina(pie5, PiePagina.BehaviourTesto);
    }

    public boolean isRowEmpty() {
        return empty(row1, row2, row3, row4, row5);
    }
}
