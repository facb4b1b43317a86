/*
 * Describes one discard record: who recorded it, when, its causale, its rows and its sync state.
 * It converts itself to a JSONObject. Neither constructor sets the rows, so they must be attached
 * with setRigheScarto before toJsonObject is called if they are to appear.
 */
package it.brasabex.mobipos.models.magazzino;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scarto {
    private long id;
    private int idCassiere;
    private String data;
    private ArrayList<ScartoRiga> righeScarto;
    private ScartoCausale scartoCausale;
    private int sync;
    private String nominativoCassiere;
    /**
     * Nothing in this class computes qtyTotale from the rows; it holds only what setQtyTotale
     * stores, and toJsonObject does not write it.
     */
    private double qtyTotale;

    /**
     * righeScarto stays null and qtyTotale stays 0.0 until their setters run.
     */
    public Scarto(long id, int idCassiere, String data, int sync, String nominativoCassiere, ScartoCausale scartoCausale) {
        this.id = id;
        this.idCassiere = idCassiere;
        this.data = data;
        this.sync = sync;
        this.nominativoCassiere = nominativoCassiere;
        this.scartoCausale = scartoCausale;
    }
    
    /**
     * Also leaves sync at 0 and nominativoCassiere null, on top of the fields the longer
     * constructor leaves unset.
     */
    public Scarto(long id, int idCassiere, String data, ScartoCausale scartoCausale) {
        this.id = id;
        this.idCassiere = idCassiere;
        this.data = data;
        this.scartoCausale = scartoCausale;
    }

    public double getQtyTotale() {
        return qtyTotale;
    }

    public void setQtyTotale(double qtyTotale) {
        this.qtyTotale = qtyTotale;
    }

    public String getNominativoCassiere() {
        return nominativoCassiere;
    }

    public void setNominativoCassiere(String nominativoCassiere) {
        this.nominativoCassiere = nominativoCassiere;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public void setIdCassiere(int idCassiere) {
        this.idCassiere = idCassiere;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public ArrayList<ScartoRiga> getRigheScarto() {
        return righeScarto;
    }

    public void setRigheScarto(ArrayList<ScartoRiga> righeScarto) {
        this.righeScarto = righeScarto;
    }

    public ScartoCausale getScartoCausale() {
        return scartoCausale;
    }

    public void setScartoCausale(ScartoCausale scartoCausale) {
        this.scartoCausale = scartoCausale;
    }

    /**
     * Any exception in the try, including a NullPointerException when scartoCausale is null, makes
     * the method return null without logging, so callers must check the result. sync,
     * nominativoCassiere and qtyTotale are not written.
     */
    public JSONObject toJsonObject() {
        JSONObject jso = new JSONObject();
        try {
            jso.put("id", getId());
            jso.put("data", getData());
            jso.put("id_cassiere", getIdCassiere());
            jso.put("id_causale_scarto", getScartoCausale().getId());

            JSONArray righe = new JSONArray();
            // When no rows are set, an empty rows array is still written rather than the key being
            // left out.
            if (getRigheScarto()!=null)
            for (ScartoRiga riga : getRigheScarto()) {
                // Each row becomes its own object with row id, product id, unit, unit id,
                // quantity, total and type, added in list order.
                JSONObject jro = new JSONObject();
                jro.put("id", riga.getId());
                jro.put("id_prodotto", riga.getIdProdotto());
                jro.put("uom", riga.getUom());
                jro.put("id_uom", riga.getIdUom());
                jro.put("qty", riga.getQty());
                jro.put("totale", riga.getTotale());
                jro.put("tipo", riga.getTipo());
                righe.put(jro);
            }
            jso.put("rows", righe);

            return jso;
        } catch (Exception e) {
            return null;
        }
    }
}
