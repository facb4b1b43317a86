package it.brasabex.mobipos.models.model;

/**
 * Un modello di dispositivo configurabile sul punto cassa: id, descrizione e porta.
 */
public interface ModelloBase {
    int getId();

    String getDescrizione();

    int getPorta();
}
