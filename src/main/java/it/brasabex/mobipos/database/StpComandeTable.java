/*
 * Describes the tb_stp_comande table as a list of columns and builds its CREATE TABLE script
 * through TableScripts.createScript. It copies a printer row of the sync file into ContentValues
 * through TableScripts.resync, and reads a row of select() back into an StpComanda. Columns are
 * looked up by name, so the order of COLUMNS only sets the column order of the created table, not
 * how rows are read. Integer flags become booleans through flag().
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.model.ModelloComanda;

/**
 * The order-ticket printers of each till (stp_comande.json): model (ModelloComanda id), address,
 * the zone of the room they serve (0 none) and how the ticket is laid out.
 */
public interface StpComandeTable extends TableScripts {

    String TABLE_NAME = "tb_stp_comande"; //TABELLA

    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_ID_ZONA = "id_zona";
    String CL_DESCRIZIONE = "descrizione";
    String CL_MODELLO = "modello";
    String CL_IP_ADDRESS = "ip_address";
    String CL_STATUS = "status";
    String CL_RAGGRUPPA_PIETANZE = "raggruppa_pietanze";
    String CL_RIEPILOGATIVA = "riepilogativa";
    String CL_COPIE = "copie";
    String CL_SPACE_START = "space_start";
    String CL_KEY_LOGO_INTESTAZIONE = "key_logo_intestazione";
    String CL_STAMPA_NUMERO_COMANDA = "stampa_numero_comanda";
    String CL_REPORT_TURNO_ORDINAL = "report_turno_ordinal";
    String CL_STAMPA_PREZZI = "stampa_prezzi";
    String CL_RIGA_VUOTA = "riga_vuota";
    String CL_TOTALE_PREZZI = "totale_prezzi";
    String CL_KEY_LOGO_PIE_PAGINA = "key_logo_pie_pagina";
    String CL_SPACE_END = "space_end";
    String CL_BEEP = "beep";
    String CL_TIPO_RIEPILOGO = "tipo_riepilogo";
    /** StpComanda.TypeComanda ordinal: 0 order tickets, 1 the pre-bill's layout. */
    String CL_TIPO = "tipo";
    /** The print style of each text of the ticket, as LayoutTestoStp reads it. */
    String CL_LAYOUT_TESTO = "layout_testo";

    /**
     * Each entry is {name, type} or {name, type, default}. Only copie has its own default, '1', so
     * a printer synced without copie gets one copy. Other numbers are NOT NULL DEFAULT 0 and texts
     * default to ''.
     */
    String[][] COLUMNS = {{CL_ID_PUNTO_CASSA, "INTEGER"}, {CL_ID_ZONA, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_MODELLO, "INTEGER"},
            {CL_IP_ADDRESS, "TEXT"}, {CL_STATUS, "INTEGER"}, {CL_RAGGRUPPA_PIETANZE, "INTEGER"}, {CL_RIEPILOGATIVA, "INTEGER"},
            {CL_COPIE, "TEXT", "'1'"}, {CL_SPACE_START, "TEXT"}, {CL_KEY_LOGO_INTESTAZIONE, "DOUBLE"}, {CL_STAMPA_NUMERO_COMANDA, "INTEGER"},
            {CL_REPORT_TURNO_ORDINAL, "DOUBLE"}, {CL_STAMPA_PREZZI, "INTEGER"}, {CL_RIGA_VUOTA, "INTEGER"}, {CL_TOTALE_PREZZI, "INTEGER"},
            {CL_KEY_LOGO_PIE_PAGINA, "TEXT"}, {CL_SPACE_END, "TEXT"}, {CL_BEEP, "INTEGER"}, {CL_TIPO_RIEPILOGO, "INTEGER"}, {CL_TIPO, "INTEGER"},
            {CL_LAYOUT_TESTO, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_punto_cassa, modello and ip_address.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        // If id, id_punto_cassa, modello or ip_address is missing or null, resync throws
        // IllegalArgumentException before anything is put. Other columns are copied only when the
        // item has them, and a JSON true or false in an INTEGER column is stored as 1 or 0.
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PUNTO_CASSA, CL_MODELLO, CL_IP_ADDRESS);
    }

    static StringBuilder select() {
        // No WHERE or ORDER BY is added, so callers can append their own clause to the returned
        // builder.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static StpComanda cursor(Cursor c) {
        // Every column is found by name with getColumnIndexOrThrow, so a query whose result leaves
        // one out throws IllegalArgumentException. The model is read as its integer id and handed
        // to ModelloComanda.getModelloByID.
        return new StpComanda(c.getLong(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                ModelloComanda.getModelloByID(c.getInt(c.getColumnIndexOrThrow(CL_MODELLO))), c.getString(c.getColumnIndexOrThrow(CL_IP_ADDRESS)),
                c.getInt(c.getColumnIndexOrThrow(CL_STATUS)), flag(c, CL_RAGGRUPPA_PIETANZE), flag(c, CL_RIEPILOGATIVA),
                c.getInt(c.getColumnIndexOrThrow(CL_COPIE)), c.getInt(c.getColumnIndexOrThrow(CL_SPACE_START)),
                c.getInt(c.getColumnIndexOrThrow(CL_KEY_LOGO_INTESTAZIONE)), flag(c, CL_STAMPA_NUMERO_COMANDA),
                c.getInt(c.getColumnIndexOrThrow(CL_REPORT_TURNO_ORDINAL)), flag(c, CL_STAMPA_PREZZI), flag(c, CL_RIGA_VUOTA),
                flag(c, CL_TOTALE_PREZZI), c.getInt(c.getColumnIndexOrThrow(CL_KEY_LOGO_PIE_PAGINA)),
                c.getInt(c.getColumnIndexOrThrow(CL_SPACE_END)), flag(c, CL_BEEP), c.getInt(c.getColumnIndexOrThrow(CL_TIPO_RIEPILOGO)),
                c.getString(c.getColumnIndexOrThrow(CL_LAYOUT_TESTO)));
    }

    static boolean flag(Cursor c, String column) {
        // Only the value 1 counts as true: 0, or any other number such as 2, gives false. resync
        // stores a JSON true as 1, so synced booleans read back as true.
        return c.getInt(c.getColumnIndexOrThrow(column)) == 1;
    }
}
