/*
 * A fixed set of six named choices, with no values or methods.
 */
package it.brasabex.mobipos.evalue;


public enum SorgenteTipo {

    TAVOLO, DELIVERY_MOBIPOS, DELIVERY_OTHER, KIOSK, BANCO, ASPORTO;
}
