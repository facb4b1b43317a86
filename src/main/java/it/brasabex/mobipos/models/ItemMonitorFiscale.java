package it.brasabex.mobipos.models;


public class ItemMonitorFiscale implements java.io.Serializable {

    private double lineOneDiplayFiscal;
    private String lineTwoDiplayFiscal;
    private String lineOne;
    private String lineTwo;

    public double getLineOneDiplayFiscal() {
        return lineOneDiplayFiscal;
    }

    public String getLineTwoDiplayFiscal() {
        return lineTwoDiplayFiscal;
    }

    public String getLineOne() {
        return lineOne;
    }

    public String getLineTwo() {
        return lineTwo;
    }
}
