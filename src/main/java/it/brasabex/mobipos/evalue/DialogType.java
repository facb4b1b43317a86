/*
 * A fixed set of four named choices, with no values or methods.
 */
package it.brasabex.mobipos.evalue;


public enum DialogType {

    INFO, SUCCESS, WARNING, ERROR;
}
