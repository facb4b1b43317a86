/*
 * Describes tb_prodotti, creates it through TableScripts.createScript and copies a product of the
 * sync file through TableScripts.resync. Reading goes through select(), which joins the price of
 * one price list, and then cursor(). cursor() must be given the same list id that was bound to the
 * query, because the row itself does not carry it. The s, i and d helpers read a column by name as
 * text, int or double.
 */
package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PulsanteProdotto;

/**
 * The products (prodotti.json), each row with the key of its column; the price comes from
 * tb_prezzi for the price list in use, joined as the column prezzo.
 */
public interface ProdottiTable extends TableScripts {

    String TABLE_NAME = "tb_prodotti"; //TABELLA

    String CL_CODICE = "codice";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DESCRIZIONE_SCONTRINO = "descrizione_scontrino";
    String CL_ID_IVA = "id_iva";
    String CL_ID_RAGGRUPPAMENTO_PULSANTE = "id_raggruppamento_pulsante";
    String CL_ESCLUDI_FISCALE = "escludi_fiscale";
    String CL_ESCLUDI_PRECONTO = "escludi_preconto";
    String CL_ABILITATO = "abilitato";
    String CL_SHOW_AS_BUTTON = "show_as_button";
    String CL_BOOKMARK = "bookmark";
    String CL_ORDINAMENTO = "ordinamento";
    String CL_PREZZO = "prezzo";

    /**
     * abilitato and show_as_button default to 1, so a product synced without them is enabled and
     * shown as a button. Every other number defaults to 0 and every text to ''. prezzo is not a
     * column here; it exists only as the alias built in select().
     */
    String[][] COLUMNS = {
            {CL_CODICE, "TEXT"}, {CL_DESCRIZIONE, "TEXT"}, {CL_DESCRIZIONE_SCONTRINO, "TEXT"}, {CL_ID_IVA, "INTEGER"},
            {CL_ID_RAGGRUPPAMENTO_PULSANTE, "INTEGER"}, {"id_um", "INTEGER"}, {CL_ESCLUDI_FISCALE, "INTEGER"}, {CL_ABILITATO, "INTEGER", "1"},
            {"scorta_min", "DOUBLE"}, {"scorta_max", "DOUBLE"}, {"esistenza", "DOUBLE"}, {"pezzi_x_conf", "DOUBLE"}, {"peso", "DOUBLE"},
            {"note", "TEXT"}, {CL_SHOW_AS_BUTTON, "INTEGER", "1"}, {"id_rag_p1", "INTEGER"}, {"id_rag_p2", "INTEGER"},
            {"id_rag_p3", "INTEGER"}, {"id_rag_p4", "INTEGER"}, {"id_rag_p5", "INTEGER"}, {"image_button", "TEXT"},
            {"tipo_di_vendita", "INTEGER"}, {"tipo_personalizzazione", "INTEGER"}, {"riga_vuota", "INTEGER"},
            {"show_as_button_order", "INTEGER"}, {CL_ESCLUDI_PRECONTO, "INTEGER"}, {"tipo_codici_bilancia", "INTEGER"},
            {"id_categoria_merceologica", "INTEGER"}, {"id_sottocategoria_merceologica", "INTEGER"}, {"is_menu", "INTEGER"},
            {"plu", "TEXT"}, {"turno_immediato", "INTEGER"}, {"prodotto_civetta", "INTEGER"}, {"magazzino", "INTEGER"},
            {"distinta", "INTEGER"}, {"descrizione_scontrino_aggiuntiva", "TEXT"}, {"qta_min_vendita", "INTEGER"},
            {"importo_min_vendita", "DOUBLE"}, {"qta_multy", "INTEGER"}, {CL_ORDINAMENTO, "INTEGER"}, {CL_BOOKMARK, "INTEGER"}
    };

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, codice and descrizione.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        // Only id, codice and descrizione are required. A true or false in an INTEGER column such
        // as is_menu is stored as 1 or 0.
        TableScripts.resync(cv, item, COLUMNS, "id", CL_CODICE, CL_DESCRIZIONE);
    }

    /**
     * The products with the price of the list idListino (0 when it has none for them).
     */
    static StringBuilder select() {
        // The list id sits in the ON clause, not in a WHERE, so a product with no price in that
        // list still comes back, with prezzo 0 from IFNULL. For example, with list 3 bound, a
        // product priced 2.50 only in list 1 gets prezzo 0. The single ? must be bound to
        // idListino. Each tb_prezzi row matching both product and list yields its own result row,
        // and the index on (id_prodotto, id_listino) serves this join. Callers may append a WHERE.
        return new StringBuilder("SELECT p.*, IFNULL(l.").append(PrezziTable.CL_PREZZO).append(", 0) AS ").append(CL_PREZZO)
                .append(" FROM ").append(TABLE_NAME).append(" p LEFT JOIN ").append(PrezziTable.TABLE_NAME).append(" l ON l.")
                .append(PrezziTable.CL_ID_PRODOTTO).append(" = p.").append(_ID).append(" AND l.").append(PrezziTable.CL_ID_LISTINO).append(" = ?");
    }

    static Prodotto cursor(Cursor c, int idListino) {
        // The button data is built first from tipo_personalizzazione and riga_vuota and passed as
        // one argument.
        PulsanteProdotto pulsante = new PulsanteProdotto(i(c, "tipo_personalizzazione"), i(c, "riga_vuota"));
        // descrizione and id_iva are each passed to two constructor parameters in a row. idListino
        // goes in just before the joined prezzo.
        return new Prodotto(c.getLong(c.getColumnIndexOrThrow(_ID)), s(c, CL_CODICE), s(c, CL_DESCRIZIONE), s(c, CL_DESCRIZIONE),
                s(c, CL_DESCRIZIONE_SCONTRINO), i(c, CL_ID_IVA), i(c, CL_ID_IVA), i(c, CL_ID_RAGGRUPPAMENTO_PULSANTE), i(c, "id_um"),
                i(c, CL_ESCLUDI_FISCALE), i(c, CL_ABILITATO), d(c, "scorta_min"), d(c, "scorta_max"), d(c, "esistenza"),
                d(c, "pezzi_x_conf"), d(c, "peso"), s(c, "note"), i(c, CL_SHOW_AS_BUTTON), i(c, "id_rag_p1"), i(c, "id_rag_p2"),
                i(c, "id_rag_p3"), i(c, "id_rag_p4"), i(c, "id_rag_p5"), s(c, "image_button"), i(c, "tipo_di_vendita"), pulsante,
                i(c, "show_as_button_order"), i(c, CL_ESCLUDI_PRECONTO), i(c, "tipo_codici_bilancia"), i(c, "id_categoria_merceologica"),
                i(c, "id_sottocategoria_merceologica"), i(c, "is_menu"), idListino, d(c, CL_PREZZO), s(c, "plu"), i(c, "turno_immediato"),
                i(c, "prodotto_civetta"), i(c, "magazzino"), i(c, "distinta"), s(c, "descrizione_scontrino_aggiuntiva"),
                i(c, "qta_min_vendita"), d(c, "importo_min_vendita"), i(c, "qta_multy"));
    }

    /**
     * These helpers throw IllegalArgumentException when the result has no column of that name, for
     * instance when prezzo is read from a query that did not join it.
     */
    static String s(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static int i(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    static double d(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }
}
