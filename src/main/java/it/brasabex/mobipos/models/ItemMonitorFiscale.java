package it.brasabex.mobipos.models;


public class ItemMonitorFiscale implements java.io.Serializable {

    private String lineOneDiplayFiscal;
    private String lineTwoDiplayFiscal;
    private String lineOne;
    private String lineTwo;

    /**
     * Two lines for the fiscal printer's display (20 characters each, as the drivers pad them):
     * the description above, the amount or message below.
     */
    public ItemMonitorFiscale(it.brasabex.mobipos.models.model.ModelPrinter modelloEcr, String lineOne, String lineTwo) {
        this.lineOne = lineOne == null ? "" : lineOne.substring(0, Math.min(20, lineOne.length()));
        this.lineTwo = lineTwo == null ? "" : lineTwo.substring(0, Math.min(20, lineTwo.length()));
        this.lineOneDiplayFiscal = String.format("%-20s", this.lineOne);
        this.lineTwoDiplayFiscal = this.lineTwo;
    }

    public String getLineOneDiplayFiscal() {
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
