package it.brasabex.mobipos.evalue;


/**
 * The manual refund mode of the sale screen: off, a refund, or a refund of tobacco (products
 * left out of the receipt).
 */
public enum ResoType {

    DISATTIVO, RESO, RESO_TABACCHI;

    public boolean isActive() {
        return this != DISATTIVO;
    }

    public boolean isTabacchi() {
        return this == RESO_TABACCHI;
    }
}
