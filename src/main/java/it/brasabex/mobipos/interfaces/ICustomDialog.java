package it.brasabex.mobipos.interfaces;

/**
 * Dialog che completa l'operazione alla conferma e si prepara all'apertura.
 */
public interface ICustomDialog {
    void completeOperation();

    void onLoad();
}
