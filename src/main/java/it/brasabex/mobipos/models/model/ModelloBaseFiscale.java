/*
 * Extends the base model contract with the capability flags that ModelPrinter queries.
 */
package it.brasabex.mobipos.models.model;

public interface ModelloBaseFiscale extends ModelloBase {
    boolean isDcrFiscale();
    boolean isTermic();
    boolean isFiscalAxon();
    boolean isServiceAxon();
}
