/*
 * Callbacks for loading MovimentoMagazzino lists: completeLoad receives the list and an index,
 * errorLoad a message.
 */
package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;

import java.util.ArrayList;

public interface ILoadMovimentiMag {
    void completeLoad(ArrayList<MovimentoMagazzino> movimentiMagazzinos, int index);

    void errorLoad(String msg);
}
