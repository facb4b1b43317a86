/*
 * Maps the rows of a sale between VenbanRow objects and tb_venban_rows, and owns the sale-line
 * half shared with the table bills. RIGA_COLUMNS and putRiga are that half: createTableScript here
 * and in MovimentiRistoTable both append RIGA_COLUMNS, and both cv methods start with putRiga. cv
 * then adds the sale id and refunded, and cursor reads a full row back into a VenbanRow. A new
 * shared column therefore needs an entry in RIGA_COLUMNS, a put in putRiga and a read in both
 * cursor methods.
 */
package it.brasabex.mobipos.database.vendite;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.database.TableScripts;

import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.vendite.VenbanRow;

/**
 * Rows of a sale: the columns every sale line shares (RIGA_COLUMNS, also those of the table
 * lines in tb_movimenti_risto) plus the sale they belong to. A variant row points at the row it
 * modifies through riferimento.
 */
public interface VenbanRowsTable extends BaseColumns {

    String TABLE_NAME = "tb_venban_rows"; //TABELLA

    String CL_ID_VENBAN = "id_venban";
    String CL_REFUNDED = "refunded";
    String CL_DESCRIZIONE_PRODOTTO = "descrizione_prodotto";
    String CL_DESCRIZIONE_PRODOTTO_ECR = "descrizione_prodotto_ecr";
    String CL_SCONTO = "sconto";
    String CL_QTY = "qty";
    String CL_PREZZO = "prezzo";
    String CL_PREZZO_SCONTATO = "prezzo_scontato";
    String CL_TOTALE = "totale";
    String CL_TARA = "tara";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_ID_IVA = "id_iva";
    String CL_ID_COLORE = "id_colore";
    String CL_ID_LISTINO = "id_listino";
    String CL_ID_CASSIERE = "id_cassiere";
    String CL_TIPO = "tipo";
    String CL_FRAZIONE_MIX = "frazione_mix";
    String CL_BARCODE = "barcode";
    String CL_DATA_INS = "data_ins";
    String CL_DATA_VAR = "data_var";
    String CL_RIFERIMENTO = "riferimento";
    String CL_REMOTE_VENBAN_ROW_ID = "remote_venban_row_id";
    String CL_REMOTE_VENBAN_ID = "remote_venban_id";
    String CL_MATRICOLA_RESO = "matricola_reso";
    String CL_Z_CLOSURE_RESO = "z_closure_reso";
    String CL_DATE_RESO = "date_reso";
    String CL_NUMERO_RESO = "numero_reso";
    String CL_REFUNDED_VID = "refunded_vid";
    String CL_ID_SEZIONE_MENU = "id_sezione_menu";
    String CL_EXTRA_MENU = "extra_menu";
    String CL_STAMPATO = "stampato";
    String CL_ID_CAMERIERE = "id_cameriere";

    /**
     * Thirty name and SQLite type pairs: TEXT for strings, DOUBLE for quantities and amounts,
     * INTEGER for ids and flags.
     */
    String[][] RIGA_COLUMNS = {
            {CL_DESCRIZIONE_PRODOTTO, "TEXT"}, {CL_DESCRIZIONE_PRODOTTO_ECR, "TEXT"}, {CL_SCONTO, "DOUBLE"}, {CL_QTY, "DOUBLE"},
            {CL_PREZZO, "DOUBLE"}, {CL_PREZZO_SCONTATO, "DOUBLE"}, {CL_TOTALE, "DOUBLE"}, {CL_TARA, "DOUBLE"},
            {CL_ID_PRODOTTO, "INTEGER"}, {CL_ID_IVA, "INTEGER"}, {CL_ID_COLORE, "INTEGER"}, {CL_ID_LISTINO, "INTEGER"},
            {CL_ID_CASSIERE, "INTEGER"}, {CL_TIPO, "TEXT"}, {CL_FRAZIONE_MIX, "TEXT"}, {CL_BARCODE, "TEXT"}, {CL_DATA_INS, "TEXT"},
            {CL_DATA_VAR, "TEXT"}, {CL_RIFERIMENTO, "INTEGER"}, {CL_REMOTE_VENBAN_ROW_ID, "INTEGER"}, {CL_REMOTE_VENBAN_ID, "INTEGER"},
            {CL_MATRICOLA_RESO, "TEXT"}, {CL_Z_CLOSURE_RESO, "INTEGER"}, {CL_DATE_RESO, "TEXT"}, {CL_NUMERO_RESO, "INTEGER"},
            {CL_REFUNDED_VID, "INTEGER"}, {CL_ID_SEZIONE_MENU, "INTEGER"}, {CL_EXTRA_MENU, "INTEGER"}, {CL_STAMPATO, "INTEGER"},
            {CL_ID_CAMERIERE, "INTEGER"}
    };

    static String createTableScript() {
        // Two slots more than RIGA_COLUMNS: id_venban takes position 0 and refunded position 1,
        // the shared columns fill 2 to 31, so the script lists 32 columns.
        String[][] columns = new String[RIGA_COLUMNS.length + 2][];
        columns[0] = new String[]{CL_ID_VENBAN, "INTEGER"};
        columns[1] = new String[]{CL_REFUNDED, "INTEGER"};
        System.arraycopy(RIGA_COLUMNS, 0, columns, 2, RIGA_COLUMNS.length);
        return TableScripts.createScript(TABLE_NAME, columns);
    }

    static String[] createIndex() {
        // Indexes id_venban, so fetching all rows of one sale by its id avoids a full scan.
        return new String[]{"CREATE INDEX INDVE010 ON " + TABLE_NAME + "(" + CL_ID_VENBAN + ");"};
    }

    static StringBuilder select() {
        // A StringBuilder so callers can append clauses; SELECT * includes every column cursor
        // reads.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * The shared columns of a sale line (not its id).
     */
    static void putRiga(ContentValues cv, RigaVenditaAbstract r) {
        // The puts follow the order of RIGA_COLUMNS, one for each of its 30 entries, so a missing
        // one shows up by comparing the two lists.
        cv.put(CL_DESCRIZIONE_PRODOTTO, r.getDescrizioneProdotto());
        cv.put(CL_DESCRIZIONE_PRODOTTO_ECR, r.getDescrizioneProdottoEcr());
        cv.put(CL_SCONTO, r.getSconto());
        cv.put(CL_QTY, r.getQty());
        cv.put(CL_PREZZO, r.getPrezzo());
        cv.put(CL_PREZZO_SCONTATO, r.getPrezzoScontato());
        cv.put(CL_TOTALE, r.getTotale());
        cv.put(CL_TARA, r.getTara());
        cv.put(CL_ID_PRODOTTO, r.getIdProdotto());
        cv.put(CL_ID_IVA, r.getIdIva());
        cv.put(CL_ID_COLORE, r.getIdColore());
        cv.put(CL_ID_LISTINO, r.getIdListino());
        cv.put(CL_ID_CASSIERE, r.getIdCassiere());
        cv.put(CL_TIPO, r.getTipo());
        cv.put(CL_FRAZIONE_MIX, r.getFrazioneMix());
        cv.put(CL_BARCODE, r.getBarcode());
        cv.put(CL_DATA_INS, r.getDataIns());
        cv.put(CL_DATA_VAR, r.getDataVar());
        cv.put(CL_RIFERIMENTO, r.getRiferimento());
        cv.put(CL_REMOTE_VENBAN_ROW_ID, r.getRemoteVenbanRowId());
        cv.put(CL_REMOTE_VENBAN_ID, r.getRemoteVenbanId());
        cv.put(CL_MATRICOLA_RESO, r.getMatricolaReso());
        cv.put(CL_Z_CLOSURE_RESO, r.getzClosureReso());
        cv.put(CL_DATE_RESO, r.getDateReso());
        cv.put(CL_NUMERO_RESO, r.getNumeroReso());
        cv.put(CL_REFUNDED_VID, r.getRefundedVid());
        cv.put(CL_ID_SEZIONE_MENU, r.getIdSezioneMenu());
        // extra_menu and stampato are booleans stored as 1 or 0; cursor turns extra_menu back with
        // == 1 but passes stampato on as the raw int.
        cv.put(CL_EXTRA_MENU, r.isExtraMenu() ? 1 : 0);
        cv.put(CL_STAMPATO, r.getStampato() ? 1 : 0);
        cv.put(CL_ID_CAMERIERE, r.getIdCameriere());
    }

    static ContentValues cv(VenbanRow r) {
        ContentValues cv = new ContentValues();
        // Shared columns first, then the two only this table has; no _ID is put, so an update with
        // these values keeps the row's id.
        putRiga(cv, r);
        cv.put(CL_ID_VENBAN, r.getIdVenban());
        cv.put(CL_REFUNDED, r.getRefunded());
        return cv;
    }

    static VenbanRow cursor(Cursor c) {
        // Arguments follow VenbanRow's constructor, whose order differs from MovimentoRisto's, so
        // each cursor method lists its own reads. The argument after id_sezione_menu is fed by no
        // column, so every row read here gets 0L for it. Any getColumnIndexOrThrow throws
        // IllegalArgumentException when the query left that column out.
        return new VenbanRow(
                c.getLong(c.getColumnIndexOrThrow(_ID)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_VENBAN)),
                c.getString(c.getColumnIndexOrThrow(CL_TIPO)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_PRODOTTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_IVA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_COLORE)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_LISTINO)),
                c.getInt(c.getColumnIndexOrThrow(CL_STAMPATO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CASSIERE)),
                c.getString(c.getColumnIndexOrThrow(CL_FRAZIONE_MIX)),
                c.getString(c.getColumnIndexOrThrow(CL_BARCODE)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_INS)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_VAR)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_QTY)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PREZZO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PREZZO_SCONTATO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE_PRODOTTO)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE_PRODOTTO_ECR)),
                c.getLong(c.getColumnIndexOrThrow(CL_RIFERIMENTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_REFUNDED)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TARA)),
                c.getLong(c.getColumnIndexOrThrow(CL_REMOTE_VENBAN_ROW_ID)),
                c.getLong(c.getColumnIndexOrThrow(CL_REMOTE_VENBAN_ID)),
                c.getString(c.getColumnIndexOrThrow(CL_MATRICOLA_RESO)),
                c.getInt(c.getColumnIndexOrThrow(CL_Z_CLOSURE_RESO)),
                c.getString(c.getColumnIndexOrThrow(CL_DATE_RESO)),
                c.getInt(c.getColumnIndexOrThrow(CL_NUMERO_RESO)),
                c.getLong(c.getColumnIndexOrThrow(CL_REFUNDED_VID)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_SEZIONE_MENU)),
                0L,
                c.getInt(c.getColumnIndexOrThrow(CL_EXTRA_MENU)) == 1,
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CAMERIERE)));
    }
}
