/*
 * Holds one causale, made of an id, a description and a movement-type code, all fixed at
 * construction. A static helper turns a list of these objects into a list of their descriptions.
 */
package it.brasabex.mobipos.models.magazzino;

import java.util.ArrayList;

public class CausaleMagazzino {
    private final long id;
    private final String descrizione;
    private final int tipoMovimento;

    public CausaleMagazzino(long id, String descrizione, int tipoMovimento) {
        this.id = id;
        this.descrizione = descrizione;
        this.tipoMovimento = tipoMovimento;
    }

    public long getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getTipoMovimento() {
        return tipoMovimento;
    }

    /**
     * Keeps list order, so position i in the result matches element i of the input; an empty list
     * gives an empty result.
     */
    public static ArrayList<String> getArrayAdapter(ArrayList<CausaleMagazzino> list) {
        ArrayList<String> res = new ArrayList<>();
        for (CausaleMagazzino tmp: list) {
            res.add(tmp.getDescrizione());
        }
        return res;
    }
}
