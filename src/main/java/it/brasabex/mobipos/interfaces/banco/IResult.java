/*
 * Callback with one method, updateRes, which reports a true or false outcome.
 */
package it.brasabex.mobipos.interfaces.banco;

public interface IResult {
    void updateRes(boolean result);
}
