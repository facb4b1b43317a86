package it.brasabex.mobipos.controllers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.brasabex.mobipos.R;

/**
 * Metodi di generazione del codice di una nuova fidelity: 1 automatica, 3 manuale, 5 prestampata.
 */
public class FidelityController {

    private static final int[] METODI = {1, 3, 5};
    private static final int[] ETICHETTE = {R.string.tipoGenerazioneFidAuto, R.string.tipoGenerazioneFidManuale, R.string.tipoGenerazioneFidPre};

    /**
     * Le etichette dei metodi che il punto vendita consente (codici separati da virgola; vuoto: tutti).
     */
    public static List<String> getAdapterMetodoGenerazioneFidelityByRestrizionePV(String restrizione, Context context) {
        List<String> consentiti = restrizione == null || restrizione.trim().isEmpty() ? null : Arrays.asList(restrizione.replace(" ", "").split("[,;]"));
        ArrayList<String> etichette = new ArrayList<>();
        for (int i = 0; i < METODI.length; i++)
            if (consentiti == null || consentiti.contains(String.valueOf(METODI[i])))
                etichette.add(context.getString(ETICHETTE[i]));
        return etichette;
    }

    /**
     * Il codice del metodo scelto nello spinner per la sua etichetta (0 se sconosciuta).
     */
    public static int getMetodoGenerazioneFidelityByStringAdapter(Context context, String etichetta) {
        for (int i = 0; i < METODI.length; i++)
            if (context.getString(ETICHETTE[i]).equalsIgnoreCase(etichetta))
                return METODI[i];
        return 0;
    }
}
