package it.brasabex.mobipos.models.configurazione.sala;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The floor layout of a room (the "sala" object of jsSala<id>.json, backed up to the cloud): what
 * its table tiles show (1 shown, 0 hidden: description, covers, total, time open, waiter,
 * booking), its background picture (Base64 JPEG, "" for none) and where each table stands
 * (CFTavolo).
 */
public class CFSala implements Serializable {
    private static final long serialVersionUID = 4271563329154920813L;

    private final int idSala;
    private int mostraDescrizione, mostraCoperti, mostraTotale, mostraTempo, mostraOperatore, mostraPrenotazione;
    private String img;
    private ArrayList<CFTavolo> cfTavoli;

    public CFSala(int idSala, int mostraDescrizione, int mostraCoperti, int mostraTotale, int mostraTempo, int mostraOperatore,
                  int mostraPrenotazione, String img, ArrayList<CFTavolo> cfTavoli) {
        this.idSala = idSala;
        this.mostraDescrizione = mostraDescrizione;
        this.mostraCoperti = mostraCoperti;
        this.mostraTotale = mostraTotale;
        this.mostraTempo = mostraTempo;
        this.mostraOperatore = mostraOperatore;
        this.mostraPrenotazione = mostraPrenotazione;
        this.img = img;
        this.cfTavoli = cfTavoli;
    }

    /**
     * Reads what parseSala writes; a missing flag counts as shown, a missing picture as none.
     */
    public CFSala(JSONObject sala) throws JSONException {
        this(sala.getInt("idSala"), sala.optInt("mostraDescrizione", 1), sala.optInt("mostraCoperti", 1), sala.optInt("mostraTotale", 1),
                sala.optInt("mostraTempo", 1), sala.optInt("mostraOperatore", 1), sala.optInt("mostraPrenotazione", 1),
                sala.optString("img", ""), new ArrayList<>());
        JSONArray tavoli = sala.optJSONArray("tavoli");
        for (int i = 0; tavoli != null && i < tavoli.length(); i++)
            cfTavoli.add(new CFTavolo(tavoli.getJSONObject(i)));
    }

    public JSONObject parseSala() throws JSONException {
        JSONObject sala = new JSONObject();
        sala.put("idSala", idSala);
        sala.put("mostraDescrizione", mostraDescrizione);
        sala.put("mostraCoperti", mostraCoperti);
        sala.put("mostraTotale", mostraTotale);
        sala.put("mostraTempo", mostraTempo);
        sala.put("mostraOperatore", mostraOperatore);
        sala.put("mostraPrenotazione", mostraPrenotazione);
        sala.put("img", img);
        JSONArray tavoli = new JSONArray();
        for (CFTavolo cfTavolo : cfTavoli)
            tavoli.put(cfTavolo.parseTavolo());
        sala.put("tavoli", tavoli);
        return sala;
    }

    public int getIdSala() {
        return idSala;
    }

    public String getImg() {
        return img;
    }

    /**
     * The background picture as Base64, to decode.
     */
    public String getBaseImg() {
        return img;
    }

    public void setUrlImg(String img) {
        this.img = img;
    }

    public ArrayList<CFTavolo> getCfTavoli() {
        return cfTavoli;
    }

    public void setCfTavoli(ArrayList<CFTavolo> cfTavoli) {
        this.cfTavoli = cfTavoli;
    }

    /**
     * What the table tiles show, in the constructor's order (description, covers, total, time open,
     * waiter, booking).
     */
    public boolean[] getMostra() {
        return new boolean[]{mostraDescrizione == 1, mostraCoperti == 1, mostraTotale == 1, mostraTempo == 1, mostraOperatore == 1,
                mostraPrenotazione == 1};
    }

    public void setMostra(boolean[] mostra) {
        mostraDescrizione = mostra[0] ? 1 : 0;
        mostraCoperti = mostra[1] ? 1 : 0;
        mostraTotale = mostra[2] ? 1 : 0;
        mostraTempo = mostra[3] ? 1 : 0;
        mostraOperatore = mostra[4] ? 1 : 0;
        mostraPrenotazione = mostra[5] ? 1 : 0;
    }
}
