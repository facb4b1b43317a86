/*
 * Mutable holder for one variant row of an e-store order. It links a local id, the order id,
 * product id, variant id and row id with quantity, unit price, total, description and type code.
 * It is built from explicit values or from a JSON object plus the owning order and product ids.
 * Apart from those two constructors, every member only reads or writes one field.
 */
package it.brasabex.mobipos.models.estore.mobipos;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineBodyVarianteEstore {

    private long id;
    private long idOrdine;
    private long idProdotto;
    /**
     * Kept as int while the other ids are long; the JSON constructor reads it with getInt.
     */
    private int idVariante;
    private int qty;
    private double prezzoSingolo;
    private double totale;
    private String descrizioneVariante;
    private long idRiga;
    private int tipo;

    public OrdineBodyVarianteEstore(long id, long idOrdine, long idProdotto, int idVariante, int qty, double prezzoSingolo, double totale, String descrizioneVariante, long idRiga, int tipo) {
        this.id = id;
        this.idOrdine = idOrdine;
        this.idProdotto = idProdotto;
        this.idVariante = idVariante;
        this.qty = qty;
        this.prezzoSingolo = prezzoSingolo;
        this.totale = totale;
        this.descrizioneVariante = descrizioneVariante;
        this.idRiga = idRiga;
        this.tipo = tipo;
    }

    /**
     * Maps JSON keys onto fields: "id" becomes idVariante and "importo" becomes totale. The local
     * id is always 0, and idOrdine and idProdotto come from the arguments. tipo defaults to 10
     * when the key is absent; any other missing key or wrongly typed value throws JSONException.
     * Example:
     * {"id":3,"qty":2,"prezzo_singolo":1.5,"importo":3.0,"descrizione_variante":"x","id_riga":7}
     * gives idVariante 3, totale 3.0, idRiga 7 and tipo 10.
     */
    public OrdineBodyVarianteEstore(JSONObject parameters, long idOrdine, long idProdotto) throws JSONException {
        this(
                0L,
                idOrdine,
                idProdotto,
                parameters.getInt("id"),
                parameters.getInt("qty"),
                parameters.getDouble("prezzo_singolo"),
                parameters.getDouble("importo"),
                parameters.getString("descrizione_variante"),
                parameters.getLong("id_riga"),
                parameters.has("tipo") ? parameters.getInt("tipo") : 10
        );
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public long getIdRiga() {
        return idRiga;
    }

    public void setIdRiga(long idRiga) {
        this.idRiga = idRiga;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdOrdine() {
        return idOrdine;
    }

    public void setIdOrdine(long idOrdine) {
        this.idOrdine = idOrdine;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public void setIdProdotto(long idProdotto) {
        this.idProdotto = idProdotto;
    }

    public int getIdVariante() {
        return idVariante;
    }

    public void setIdVariante(int idVariante) {
        this.idVariante = idVariante;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getPrezzoSingolo() {
        return prezzoSingolo;
    }

    public void setPrezzoSingolo(double prezzoSingolo) {
        this.prezzoSingolo = prezzoSingolo;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public String getDescrizioneVariante() {
        return descrizioneVariante;
    }

    public void setDescrizioneVariante(String descrizioneVariante) {
        this.descrizioneVariante = descrizioneVariante;
    }
}
