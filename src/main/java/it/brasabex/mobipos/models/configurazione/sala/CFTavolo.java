/*
 * Position and size of a table on a room layout, loaded from and written back to JSON of the form
 * idTavolo, dimensione {x, y}, posizione {x, y}. The size setters clamp their values, the position
 * setters do not, and the id never changes.
 */
package it.brasabex.mobipos.models.configurazione.sala;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CFTavolo  implements Serializable {
    private static final long serialVersionUID = -901006973119724658L;

    private final int idTavolo;
    private int dimX, dimY, posX, posY;

    /**
     * Throws JSONException if any key, including the nested objects, is missing or not an int;
     * values are taken as they are, without the clamping the setters apply.
     */
    public CFTavolo(JSONObject tavolo) throws JSONException {
        this.idTavolo = tavolo.getInt("idTavolo");

        JSONObject dim = tavolo.getJSONObject("dimensione");
        this.dimX = dim.getInt("x");
        this.dimY = dim.getInt("y");

        JSONObject pos = tavolo.getJSONObject("posizione");
        this.posX = pos.getInt("x");
        this.posY = pos.getInt("y");
    }

    public CFTavolo(int idTavolo, int dimX, int dimY, int posX, int posY) {
        this.idTavolo = idTavolo;
        this.dimX = dimX;
        this.dimY = dimY;
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Builds the same nested shape the JSON constructor reads, so an object written here can be
     * loaded back unchanged.
     */
    public JSONObject parseTavolo() throws JSONException {
        JSONObject tavolo = new JSONObject();

        JSONObject dim = new JSONObject();
        JSONObject pos = new JSONObject();

        dim.put("x", this.dimX);
        dim.put("y", this.dimY);

        pos.put("x", this.posX);
        pos.put("y", this.posY);

        tavolo.put("idTavolo",this.idTavolo);
        tavolo.put("dimensione", dim);
        tavolo.put("posizione", pos);

        return tavolo;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getDimX() {
        return dimX;
    }

    public int getDimY() {
        return dimY;
    }

    public void setDimX(int dimX) {
        // Clamps to 20..250: 300 becomes 250, 5 becomes 20, and 100 stays 100.
        if (dimX > 250)
            dimX = 250;
        this.dimX = dimX < 20 ? 20 : dimX;
    }

    public void setDimY(int dimY) {
        // Same 20..250 clamp as setDimX.
        if (dimY > 250)
            dimY = 250;
        this.dimY = dimY < 20 ? 20 : dimY;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }
}
