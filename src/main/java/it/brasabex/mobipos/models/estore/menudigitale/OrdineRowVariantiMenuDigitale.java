/*
 * Holds one variant line of a digital-menu order row, read from JSON or from explicit values. Id,
 * description, quantity and unit price go to AbstractOrdineRowVariante with an order id of 0,
 * while this class keeps its own type code and total. The type code decides the movement letter
 * and the description sign.
 */
package it.brasabex.mobipos.models.estore.menudigitale;

import it.brasabex.mobipos.evalue.ExtraType;
import it.brasabex.mobipos.models.estore.AbstractOrdineRowVariante;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineRowVariantiMenuDigitale extends AbstractOrdineRowVariante {

    private final int tipo;
    private final double totale;

    /**
     * The superclass order id is always 0 here, because this row carries no order reference.
     */
    public OrdineRowVariantiMenuDigitale(long idVariante, String descrizione, int tipo, int qty, double prezzo, double totale) {
        super(idVariante, 0, descrizione, qty, prezzo);
        this.tipo = tipo;
        this.totale = totale;
    }

    /**
     * "id_variante" is read as an int and widened to long, so ids beyond the int range are not
     * supported.
     */
    public OrdineRowVariantiMenuDigitale(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getInt("id_variante"),
                jsonObject.getString("descrizione"),
                jsonObject.getInt("tipo"),
                jsonObject.getInt("qty"),
                jsonObject.getDouble("prezzo_singolo"),
                jsonObject.getDouble("totale")
        );
    }

    @Override
    public String getTipoMov() {
        // Only the VARIANTE value gives "V"; every other type code, including unknown ones, gives
        // "I".
        return tipo == ExtraType.VARIANTE.getVal() ? "V" : "I";
    }

    @Override
    public String getDescrizioneMov() {
        // Reads the inherited descrizioneRow field directly, prefixed with "+ " for a variant and
        // "- " otherwise.
        return (tipo == ExtraType.VARIANTE.getVal() ? "+ " : "- ") + super.descrizioneRow;
    }

    /**
     * The total comes straight from the JSON "totale" value and is not recomputed from quantity
     * and unit price.
     */
    @Override
    public double getTotale() {
        return totale;
    }
}
