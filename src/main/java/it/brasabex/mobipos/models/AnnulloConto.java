/*
 * Holds one record with its header ids, creation string, number, sync value, type and a list of
 * AnnulloContoRiga rows. The constructors all chain into the full one and fill in defaults for
 * whatever is left out. toJsonObject flattens the header and every row into one JSONObject with
 * snake_case keys and a "rows" array. Apart from the shared list, nothing can change after
 * construction.
 */
package it.brasabex.mobipos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnulloConto {
    private final int id;
    private final int idPuntoVendita;
    private final int idPuntoCassa;
    private final int idCassiere;
    private final String created;
    private final int numeroConto;
    private final int sync;
    private final ArrayList<AnnulloContoRiga> annulloContoRighe;
    private final int type;

    /**
     * Use this for a record without rows: sync starts at 0, and the rows list is a new empty list,
     * so toJsonObject emits an empty "rows" array.
     */
    public AnnulloConto(int id, int idPuntoVendita, int idPuntoCassa, int idCassiere, String created, int numeroConto, int type) {
        this(id, idPuntoVendita, idPuntoCassa, idCassiere, created, numeroConto, 0, new ArrayList<>(), type);
    }

    /**
     * The id is fixed at 0; every other value comes from the caller.
     */
    public AnnulloConto(int idPuntoVendita, int idPuntoCassa, int idCassiere, String created, int numeroConto, int sync, ArrayList<AnnulloContoRiga> annulloContoRighe, int type) {
        this(0, idPuntoVendita, idPuntoCassa, idCassiere, created, numeroConto, sync, annulloContoRighe, type);
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up in
     * getAnnulloContoRighe and toJsonObject. A null list is accepted.
     */
    public AnnulloConto(int id,int idPuntoVendita, int idPuntoCassa, int idCassiere, String created, int numeroConto, int sync, ArrayList<AnnulloContoRiga> annulloContoRighe, int type) {
        this.id = id;
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
        this.idCassiere = idCassiere;
        this.created = created;
        this.numeroConto = numeroConto;
        this.sync = sync;
        this.annulloContoRighe = annulloContoRighe;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getSync() {
        return sync;
    }

    public ArrayList<AnnulloContoRiga> getAnnulloContoRighe() {
        return annulloContoRighe;
    }

    public int getIdPuntoVendita() {
        return idPuntoVendita;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public String getCreated() {
        return created;
    }

    public int getNumeroConto() {
        return numeroConto;
    }

    /**
     * The sync value is never written to the JSON; only the id, the ids, created, numero_conto,
     * type and rows are.
     */
    public JSONObject toJsonObject(){
        JSONObject object = new JSONObject();
        try{
            object.put("id",getId());
            object.put("id_punto_vendita", getIdPuntoVendita());
            object.put("id_punto_cassa", getIdPuntoCassa());
            object.put("id_cassiere", getIdCassiere());
            object.put("created", getCreated());
            object.put("numero_conto", getNumeroConto());
            object.put("type", getType());
            JSONArray array = new JSONArray();
            // A null or empty list still produces "rows": [], so consumers always find the key.
            if(getAnnulloContoRighe() != null && !getAnnulloContoRighe().isEmpty()) {
                for (AnnulloContoRiga annulloContoRiga : getAnnulloContoRighe()) {
                    JSONObject object1 = new JSONObject();
                    // Uses each row's own idAnnulloConto, not this object's id, so the two values
                    // can differ.
                    object1.put("id_annullo_conto", annulloContoRiga.getIdAnnulloConto());
                    object1.put("id_prodotto", annulloContoRiga.getIdProdotto());
                    object1.put("qty", annulloContoRiga.getQty());
                    object1.put("prezzo_singolo", annulloContoRiga.getPrezzoSingolo());
                    object1.put("prezzo_scontato", annulloContoRiga.getPrezzoScontato());
                    // The row's prezzoTotale is written under the key "totale".
                    object1.put("totale", annulloContoRiga.getPrezzoTotale());
                    object1.put("sconto", annulloContoRiga.getSconto());
                    object1.put("tipo_vendita", annulloContoRiga.getTipoVendita());
                    array.put(object1);
                }
            }

            object.put("rows", array);

            return object;
        }catch (Exception e){
            return null;
        }
    }
}
