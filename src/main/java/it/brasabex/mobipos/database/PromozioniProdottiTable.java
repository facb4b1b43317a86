/*
 * Stores offers on single products and maps a row to PromozioneProdotto. Sync items go into
 * ContentValues through resync. cursor rebuilds the offer and turns the tipo_offerta text back
 * into the TipoOfferta enum. id_prodotto is not read back, so the caller knows the product from
 * its own query.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.products.PromozioneProdotto;

/**
 * The offers on single products (promo_articles.json): an offer price (OFFERTAEURO) or a
 * percentage off (OFFERTAPERCENTUALE), possibly for fidelity customers only.
 */
public interface PromozioniProdottiTable extends TableScripts {

    String TABLE_NAME = "tb_promozioni_prodotti"; //TABELLA

    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_SOLO_FIDELIZZATI = "solo_fidelizzati";
    String CL_TIPO_OFFERTA = "tipo_offerta";
    String CL_SCONTO_EURO = "sconto_euro";
    String CL_PERCENTUALE_SCONTO = "percentuale_sconto";

    /**
     * tipo_offerta carries 'OFFERTAEURO' as a third entry, the text used when a row gives none.
     * Any text in this column must match a TipoOfferta constant name exactly for cursor to read
     * it.
     */
    String[][] COLUMNS = {{CL_ID_PRODOTTO, "INTEGER"}, {CL_SOLO_FIDELIZZATI, "INTEGER"}, {CL_TIPO_OFFERTA, "TEXT", "'OFFERTAEURO'"},
            {CL_SCONTO_EURO, "DOUBLE"}, {CL_PERCENTUALE_SCONTO, "DOUBLE"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_prodotto and tipo_offerta.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PRODOTTO, CL_TIPO_OFFERTA);
    }

    static PromozioneProdotto cursor(Cursor c) {
        // valueOf is case-sensitive and throws IllegalArgumentException on text that names no
        // constant, and NullPointerException on null. Both sconto_euro and percentuale_sconto are
        // passed whatever the kind. solo_fidelizzati is true only when stored as 1.
        return new PromozioneProdotto(c.getInt(c.getColumnIndexOrThrow(CL_SOLO_FIDELIZZATI)) == 1,
                PromozioneProdotto.TipoOfferta.valueOf(c.getString(c.getColumnIndexOrThrow(CL_TIPO_OFFERTA))),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO_EURO)), c.getDouble(c.getColumnIndexOrThrow(CL_PERCENTUALE_SCONTO)));
    }
}
