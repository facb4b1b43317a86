package it.brasabex.mobipos.models.puntipreparazione;

import org.json.JSONObject;

/**
 * A row of a container's body: a menu (tipo ME) or a section product of that menu.
 */
public class Riga {

    private final String tipo;
    private final long idProdotto;
    private final long idSezioneMenu;
    private final boolean extraMenu;

    public Riga(String tipo, long idProdotto, long idSezioneMenu, boolean extraMenu) {
        this.tipo = tipo;
        this.idProdotto = idProdotto;
        this.idSezioneMenu = idSezioneMenu;
        this.extraMenu = extraMenu;
    }

    public Riga(JSONObject object) {
        // Missing keys take defaults: Tipo becomes an empty string, IdProdotto 0 and IdSezioneMenu
        // -1. Only the value 1 marks an extra, so ExtraMenu 2 or a missing ExtraMenu both give
        // false.
        this(object.optString("Tipo"), object.optLong("IdProdotto"), object.optLong("IdSezioneMenu", -1), object.optInt("ExtraMenu") == 1);
    }

    public String getTipo() {
        return tipo;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public long getIdSezioneMenu() {
        return idSezioneMenu;
    }

    public boolean isExtraMenu() {
        return extraMenu;
    }
}
