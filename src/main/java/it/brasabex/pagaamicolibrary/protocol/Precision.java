package it.brasabex.pagaamicolibrary.protocol;

/**
 * The rounding of the drawer libraries, under the name this library uses.
 */
public class Precision extends it.brasabex.automaticcash.protocol.Precision {
}
