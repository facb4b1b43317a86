/*
 * A fixed set of four named choices, with no values or methods.
 */
package it.brasabex.mobipos.evalue;


public enum TypeOperationStampaDrawer {

    ERRHARDWARE, RESTO, ARCHIVIAZIONE, RIMOZIONEVALIGIA;
}
