package it.brasabex.mobipos.models.rapportofinanziario;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Sala;

import java.util.ArrayList;


/**
 * Takings of one room: the sales with that idSala, their bills and covers. idSala 0 holds the
 * sales made outside the rooms (counter).
 */
public class ItemRFRistorazione implements java.io.Serializable {

    private int idSala;
    private int numConti;
    private int coperti;
    private float totale;

    public ItemRFRistorazione(int idSala, int numConti, int coperti, float totale) {
        this.idSala = idSala;
        this.numConti = numConti;
        this.coperti = coperti;
        this.totale = totale;
    }

    public int getIdSala() {
        return idSala;
    }

    public int getNumConti() {
        return numConti;
    }

    public int getCoperti() {
        return coperti;
    }

    public float getTotale() {
        return totale;
    }

    /**
     * The name of the room among listaSale, or the counter's label for a sale outside them.
     */
    public String getDescrizione(Context context, ArrayList<Sala> listaSale) {
        if (listaSale != null) {
            for (Sala sala : listaSale) {
                if (sala.getId() == idSala) {
                    return sala.getDescrizione();
                }
            }
        }
        return context.getString(R.string.rfBanco);
    }
}
