/*
 * Contract with a single no-argument method, StartPagamento, that returns nothing.
 */
package it.brasabex.automaticcash.protocol.interfaces;

public interface IVersamento {
     void StartPagamento();
}
