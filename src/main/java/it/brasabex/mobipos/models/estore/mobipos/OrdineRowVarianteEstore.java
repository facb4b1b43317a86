/*
 * Holds one variant line of an e-store order. The caller passes the order and product ids, and the
 * JSON values fill the rest. The JSON "id" goes to the superclass as the ingredient id, while this
 * object's own id stays 0. Movement letter and description sign follow the type code, as in the
 * digital-menu variant row.
 */
package it.brasabex.mobipos.models.estore.mobipos;

import it.brasabex.mobipos.evalue.ExtraType;
import it.brasabex.mobipos.models.estore.AbstractOrdineRowVariante;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineRowVarianteEstore extends AbstractOrdineRowVariante {

    /**
     * Stays 0 when the object is built from JSON, because that constructor passes 0 for it.
     */
    private final long id;
    private final long idProdotto;
    private final double totale;
    private final long idRiga;
    private final int tipo;

    public OrdineRowVarianteEstore(long id, long ordine_id, long id_prodotto, int id_ingrediente, int qty, double prezzo_singolo, double totale, String descrizione_variante, long id_riga, int tipo) {
        super(id_ingrediente, ordine_id, descrizione_variante, qty, prezzo_singolo);
        this.id = id;
        this.idProdotto = id_prodotto;
        this.totale = totale;
        this.idRiga = id_riga;
        this.tipo = tipo;
    }

    /**
     * The JSON "importo" becomes the total and "id" becomes the ingredient id. A missing "tipo"
     * defaults to 10, and every other key is required and throws JSONException when absent.
     */
    public OrdineRowVarianteEstore(JSONObject jsonObject, long idOrdine, long idProdotto) throws JSONException {
        this(
                0,
                idOrdine,
                idProdotto,
                jsonObject.getInt("id"),
                jsonObject.getInt("qty"),
                jsonObject.getDouble("prezzo_singolo"),
                jsonObject.getDouble("importo"),
                jsonObject.getString("descrizione_variante"),
                jsonObject.getLong("id_riga"),
                jsonObject.has("tipo") ? jsonObject.getInt("tipo") : 10
        );
    }

    public long getIdRiga() {
        return idRiga;
    }

    public long getId() {
        return id;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    /**
     * Returns the stored "importo" value rather than quantity times unit price.
     */
    @Override
    public double getTotale() {
        return totale;
    }

    @Override
    public String getTipoMov() {
        // Only the VARIANTE value gives "V"; any other type code gives "I".
        return tipo == ExtraType.VARIANTE.getVal() ? "V" : "I";
    }

    @Override
    public String getDescrizioneMov() {
        // Goes through the getDescrizioneRow() accessor, prefixing "+ " for a variant and "- "
        // otherwise.
        return (tipo == ExtraType.VARIANTE.getVal() ? "+ " : "- ") + getDescrizioneRow();
    }
}
