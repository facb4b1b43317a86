package it.brasabex.mobipos.interfaces;

/**
 * Tab di una videata che può avere modifiche non salvate: chi la ospita chiede conferma prima di
 * lasciarla.
 */
public interface IFragmentModified {

    boolean isModified();

    void setClosed();

    /**
     * Scarta le modifiche e svuota la tab.
     */
    void clearView();

    /**
     * La tab torna visibile: rilegge i dati.
     */
    void reLaunch();
}
