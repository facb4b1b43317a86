/*
 * Implements ModelloBase with fixed results: id and porta are 0, descrizione is null, and both
 * static lookups return null for any argument.
 */
package it.brasabex.mobipos.models.model;

public class ModelloTallon implements ModelloBase{

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getDescrizione() {
        return null;
    }

    @Override
    public int getPorta() {
        return 0;
    }

    public static ModelloBase getModelloByID(int id) {return null;}

    public static ModelloBase getModelloByDesc(String desc) {return null;}
}
