/*
 * Deliverect order-row variant: it adds its own id, a row id and a product id to the base fields,
 * and can be built from plain values or from one JSON row. Its movement type is the constant "V"
 * and its movement description is the row description.
 */
package it.brasabex.mobipos.models.estore.deliverect;

import it.brasabex.mobipos.models.estore.AbstractOrdineRowVariante;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineBodyVarianteDeliverect extends AbstractOrdineRowVariante{
    private final long id, idRiga, idProdotto;

    public OrdineBodyVarianteDeliverect(long id, long idOrdine, long idRiga, long idProdotto, long idVariante, String descrizioneRow, int qty, double prezzo) {
        super(idVariante, idOrdine, descrizioneRow, qty, prezzo);
        this.id = id;
        this.idRiga = idRiga;
        this.idProdotto = idProdotto;
    }

    /**
     * id_riga, id_prodotto, descrizione_prodotto, qty and price are required, and a missing one
     * makes getLong, getString, getInt or getDouble throw JSONException. Only id_variante is
     * optional and defaults to 0. The row's own id is always 0 on this path, not read from the
     * JSON.
     */
    public OrdineBodyVarianteDeliverect(JSONObject jsonObject, long idOrdine) throws JSONException {
        this(0, idOrdine,
                jsonObject.getLong("id_riga"),
                jsonObject.getLong("id_prodotto"),
                (jsonObject.has("id_variante")) ? jsonObject.getLong("id_variante") : 0,
                jsonObject.getString("descrizione_prodotto"),
                jsonObject.getInt("qty"),
                jsonObject.getDouble("price"));
    }

    public long getId() {
        return id;
    }

    public long getIdRiga() {
        return idRiga;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    @Override
    public String getTipoMov() {
        return "V";
    }

    @Override
    public String getDescrizioneMov() {
        return getDescrizioneRow();
    }
}
