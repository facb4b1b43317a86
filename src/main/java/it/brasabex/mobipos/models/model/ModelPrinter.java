/*
 * Wraps a fiscal printer model with an IP string and derives from the model its capability flags
 * and the character widths used to build String.format patterns for printed rows and a 20-column
 * display. Service models get narrower widths: 32 instead of 48.
 */
package it.brasabex.mobipos.models.model;

public class ModelPrinter {
    private final ModelloBaseFiscale modelloBase;
    private final String ip;

    /**
     * modelloBase must be non-null, because every query below dereferences it.
     */
    public ModelPrinter(ModelloBaseFiscale modelloBase, String ip) {
        this.modelloBase = modelloBase;
        this.ip = ip;
    }

    public ModelloBaseFiscale getModello() {
        return modelloBase;
    }

    public String getIp() {
        return ip;
    }

    public boolean isTermic(){
        return modelloBase.isTermic();
    }

    public boolean isDcrFiscale(){
        return modelloBase.isDcrFiscale();
    }

    /**
     * Only a positive id counts as configured, so each id-0 entry reads as unconfigured.
     */
    public boolean isConfigured(){
        return modelloBase.getId() > 0;
    }

    public boolean isFiscalAxon(){
        return modelloBase.isFiscalAxon();
    }

    public boolean isServiceAxon(){
        return modelloBase.isServiceAxon();
    }

    public boolean is80mm(){
        return isDcrFiscale() || isFiscalAxon();
    }

    public int sizeRowSale(){
        if(modelloBase.isServiceAxon())
            return 20;
        return 30;
    }

    public int sizeRowDiscount(){
        if(modelloBase.isServiceAxon())
            return 15;
        return 20;
    }

    public int maxSize(){
        if(modelloBase.isServiceAxon())
            return 32;
        return 48;
    }

    public int getMaxRowSizeLess(int size){
        return Math.max(maxSize() - size, 1);
    }

    public String formatToAllingStart(int size){
        return "%-"+Math.max(maxSize() - size, 1)+"s";
    }

    /**
     * For example, param2Size 10 on a 48-wide line gives "%-38s%10s". Widths are floored at 1 so
     * that an oversized argument still yields a usable pattern.
     */
    public String formatRow2Param(int param2Size){
        return "%-"+Math.max(maxSize() - param2Size, 1)+"s%"+param2Size+"s";
    }

    public String formatDisplayToAllingEnd(int size){
        return "%"+Math.max(displaySize() - size, 1)+"s";
    }

    public int displaySize(){
        return 20;
    }
}
