/*
 * A row of a waste record: the product, its unit of measure by both code and id, the quantity, the
 * total and a type string, all fixed at construction. Only the description has a second, truncated
 * view, which goes through the shared Utils.substring helper.
 */
package it.brasabex.mobipos.models.magazzino;


public class ScartoRiga implements java.io.Serializable {

    private long id;
    private long idProdotto;
    private String descrizioneProdotto;
    /**
     * The unit is held both as its code and as its id; nothing in this class ties the two
     * together.
     */
    private String uom;
    private int idUom;
    private double qty;
    private double totale;
    private String tipo;

    public ScartoRiga(long id, long idProdotto, String descrizioneProdotto, String uom, int idUom, double qty, double totale, String tipo) {
        this.id = id;
        this.idProdotto = idProdotto;
        this.descrizioneProdotto = descrizioneProdotto;
        this.uom = uom;
        this.idUom = idUom;
        this.qty = qty;
        this.totale = totale;
        this.tipo = tipo;
    }

    public long getId() {
        return id;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    /** The same, cut to the given width for a printed line. */
    public String getDescrizioneProdotto(int lunghezza) {
        // Reads through the plain getter, so a null description reaches Utils.substring as is.
        return it.brasabex.utilslibrary.Utils.substring(getDescrizioneProdotto(), lunghezza);
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public String getUom() {
        return uom;
    }

    public int getIdUom() {
        return idUom;
    }

    public double getQty() {
        return qty;
    }

    public double getTotale() {
        return totale;
    }

    public String getTipo() {
        return tipo;
    }
}
