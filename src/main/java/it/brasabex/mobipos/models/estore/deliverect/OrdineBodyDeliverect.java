/*
 * Builds one order row from a JSON object in a single constructor pass. Only the product id is
 * required; every other key falls back to a default, and the variant list starts empty for the
 * order parser to fill through setVarianti.
 */
package it.brasabex.mobipos.models.estore.deliverect;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineBodyDeliverect implements java.io.Serializable {

    private ArrayList<OrdineBodyVarianteDeliverect> varianti;
    private int qty;
    private double price;
    private long idSezione;
    private String descrizioneProdotto;
    private String remark;
    private int productType;
    private double totale;
    private long idProdotto;
    /**
     * Stored by the constructor, but no getter here returns it.
     */
    private long idOrdine;

    /** A row of a Deliverect order from the cloud's JSON; product type 3 is a text-only row. */
    public OrdineBodyDeliverect(JSONObject o, long idOrdine) throws JSONException {
        this.idOrdine = idOrdine;
        // getLong throws JSONException when id_prodotto is missing or not numeric, which aborts
        // this row and the order constructor that called it.
        this.idProdotto = o.getLong("id_prodotto");
        this.descrizioneProdotto = o.optString("descrizione_prodotto");
        // A missing qty counts as one item.
        this.qty = o.optInt("qty", 1);
        this.price = o.optDouble("price", 0);
        // The default is qty times price, so both must be read first: qty 3 and price 2.5 with no
        // totale gives 7.5.
        this.totale = o.optDouble("totale", qty * price);
        this.idSezione = o.optLong("id_sezione");
        // optString gives an empty string, not null, for a missing remark or description.
        this.remark = o.optString("remark");
        this.productType = o.optInt("product_type", 1);
        this.varianti = new ArrayList<>();
    }

    public ArrayList<OrdineBodyVarianteDeliverect> getVarianti() {
        return varianti;
    }

    public void setVarianti(ArrayList<OrdineBodyVarianteDeliverect> varianti) {
        this.varianti = varianti;
    }

    public int getQty() {
        return qty;
    }

    public double getPrice() {
        return price;
    }

    public long getIdSezione() {
        return idSezione;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public String getRemark() {
        return remark;
    }

    public int getProductType() {
        return productType;
    }

    public double getTotale() {
        return totale;
    }

    public long getIdProdotto() {
        return idProdotto;
    }
}
