package it.brasabex.mobipos.models;


public class Intestazione implements java.io.Serializable {

    private boolean pieEmpty;
    private String row1;
    private String row2;
    private String row3;
    private String row4;
    private String row5;
    private String inte1;
    private String inte2;
    private String pie1;
    private String pie2;
    private String pie3;
    private String pie4;
    private String pie5;
    private boolean rowEmpty;

    public boolean isPieEmpty() {
        return pieEmpty;
    }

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

    public String getPie1() {
        return pie1;
    }

    public String getPie2() {
        return pie2;
    }

    public String getPie3() {
        return pie3;
    }

    public String getPie4() {
        return pie4;
    }

    public String getPie5() {
        return pie5;
    }

    public boolean isRowEmpty() {
        return rowEmpty;
    }
}
