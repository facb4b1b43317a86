/*
 * Represents one stock movement with its registration date, causale, document data, product lines,
 * note, user and a delete permission. Every constructor ends in the eleven-argument one, which
 * stores the values as given. The shorter constructors supply defaults, and the JSON constructor
 * reads a JSONObject and derives the delete permission. getJsonProdotti turns the product lines
 * into a JSONArray through each line's toJsonObj.
 */
package it.brasabex.mobipos.models.magazzino;

import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovimentoMagazzino {
    private final long idOnline;
    private final String dataRegistrazione;
    private final CausaleMagazzino causaleMagazzino;
    private final int tipoDocumento;
    private final String dataDocumento;
    private final String serieDocumento;
    private final int numeroDocumento;
    private final ArrayList<ProdottoMovimentoMagazzino> prodotti;
    private final String note;
    private final String euser;
    private final boolean canBeDeleted;
    /**
     * Only this field can change after construction; it always starts false and changes only
     * through setHaveProductMoney.
     */
    private boolean haveProductMoney;

    /**
     * Wraps the description in a CausaleMagazzino with id 0 and tipoMovimento 0, so only its
     * description carries data, and starts with an empty product list.
     */
    public MovimentoMagazzino(long idOnline, String dataRegistrazione, String causaleDescrizione,
                              int tipoDocumento, String dataDocumento, String serieDocumento,
                              String note, int numeroDocumento, String euser, boolean canBeDeleted) {
        this(
                idOnline,
                dataRegistrazione,
                new CausaleMagazzino(0, causaleDescrizione, 0),
                tipoDocumento,
                dataDocumento,
                serieDocumento,
                note,
                numeroDocumento,
                new ArrayList<>(),
                euser, canBeDeleted
        );
    }

    /**
     * For a movement with no online id: idOnline is -1 and canBeDeleted is false.
     */
    public MovimentoMagazzino(String dataRegistrazione, CausaleMagazzino causaleMagazzino, int tipoDocumento,
                              String dataDocumento, String serieDocumento, String note, int numeroDocumento,
                              ArrayList<ProdottoMovimentoMagazzino> prodotti, String euser) {
        this(-1, dataRegistrazione, causaleMagazzino, tipoDocumento, dataDocumento, serieDocumento,
                note, numeroDocumento, prodotti, euser, false);
    }

    public MovimentoMagazzino(long idOnline, String dataRegistrazione, CausaleMagazzino causaleMagazzino,
                              int tipoDocumento, String dataDocumento, String serieDocumento, String note,
                              int numeroDocumento, ArrayList<ProdottoMovimentoMagazzino> prodotti, String euser,
                              boolean canBeDeleted) {
        this.idOnline = idOnline;
        this.dataRegistrazione = dataRegistrazione;
        this.causaleMagazzino = causaleMagazzino;
        this.tipoDocumento = tipoDocumento;
        this.dataDocumento = dataDocumento;
        this.serieDocumento = serieDocumento;
        this.numeroDocumento = numeroDocumento;
        this.prodotti = prodotti;
        this.note = note;
        this.euser = euser;
        this.canBeDeleted = canBeDeleted;
        this.haveProductMoney = false;
    }

    /**
     * Reads each key with the throwing getters, so a missing key throws JSONException. Only
     * data_documento is checked for JSON null, in which case it becomes an empty string. numero is
     * read as a string and converted by Utils.zeroIfNullOrEmptyToInt.
     */
    public MovimentoMagazzino(JSONObject json) throws JSONException {
        // The last argument is true only when both id_documento and id_ordine are 0. For example,
        // id_documento 0 with id_ordine 12 gives false.
        this(
            json.getLong("id"),
            json.getString("data_registrazione"),
            json.getString("causale"),
            json.getInt("tipo_documento"),
            json.isNull("data_documento") ? "" : json.getString("data_documento"),
            json.getString("serie"),
            json.getString("note"),
            Utils.zeroIfNullOrEmptyToInt(json.getString("numero")),
            json.getString("euser"),
            (json.getInt("id_documento")==0 && json.getInt("id_ordine")==0)
        );
    }

    public String getDataRegistrazione() {
        return dataRegistrazione;
    }

    public CausaleMagazzino getCausaleMagazzino() {
        return causaleMagazzino;
    }

    public int getTipoDocumento() {
        return tipoDocumento;
    }

    public String getDataDocumento() {
        return dataDocumento;
    }

    public String getSerieDocumento() {
        return serieDocumento;
    }

    /**
     * Returns long although the field is int; the value is widened, so it always stays within the
     * int range.
     */
    public long getNumeroDocumento() {
        return numeroDocumento;
    }

    /**
     * Returns the stored list itself, so adding or removing lines through it changes what
     * getJsonProdotti writes later.
     */
    public ArrayList<ProdottoMovimentoMagazzino> getProdotti() {
        return prodotti;
    }

    /**
     * Keeps list order, and an empty list gives an empty array. A JSONException from any line
     * stops the loop and propagates to the caller.
     */
    public JSONArray getJsonProdotti() throws JSONException {
        JSONArray res = new JSONArray();

        for (ProdottoMovimentoMagazzino tmp : prodotti) {
            res.put(tmp.toJsonObj());
        }

        return res;
    }

    public String getNote() {
        return note;
    }

    public long getIdOnline() {
        return idOnline;
    }

    public String getEuser() {
        return euser;
    }

    public boolean canDelete() {
        return canBeDeleted;
    }

    public boolean isHaveProductMoney() {
        return haveProductMoney;
    }

    public void setHaveProductMoney(boolean haveProductMoney) {
        this.haveProductMoney = haveProductMoney;
    }
}
