/*
 * Holds the schema and row mapping for fidelity profiles, which the item and category tables
 * reference through their id_profilo_fidelity column. createResyncContentValues turns a JSON
 * object into ContentValues, and createQueryDeleteWhereIdNotIn drops rows that were not sent
 * again. cursor rebuilds a ProfiloFidelity from the current row together with item and category
 * lists that the caller has already loaded for that profile. The card options are optional in the
 * JSON and fall back to 0, false or an empty prefix.
 */
package it.brasabex.mobipos.database.fidelity;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityCategoryItem;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityItem;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;

public interface FidelityProfiliTable extends BaseColumns {
    String TABLE_NAME = "tb_fidelity_profili";
    String CL_DESCRIZIONE = "descrizione";
    String CL_TIPO_RACCOLTA = "tipo_raccolta";
    String CL_SPENDI_EURO = "spendi_euro";
    String CL_PRENDI_PUNTI = "prendi_punti";
    String CL_METODO_APPLICATO = "metodo_applicato";
    String CL_APPLICA_PROMO = "applica_promo";
    String CL_SCONTO_APPLICATO = "sconto_applicato";
    String CL_VENDITA_CORRENTE_RISCATTO_PUNTI = "vendita_corrente_riscatto_punti";
    String CL_PREFIX = "prefix";
    String CL_WALLET = "wallet";
    String CL_ID_IVA = "id_iva";

    /*Opzioni cliente*/
    String CL_STAMPA_NUMERO_CARD = "stampa_numero_card";
    String CL_STAMPA_RIEPILOGO = "stampa_riepilogo_scontrino";
    String CL_SCADENZA = "scadenza";
    String CL_TIPO_UTILIZZO = "tipo_utilizzo";
    String CL_UTILIZZO_FREQUENZA = "utilizzo_frequenza";

    /**
     * Lists every column once, but its order does not match the CREATE TABLE order
     * (sconto_applicato and applica_promo are swapped), so it cannot be used to infer table
     * positions.
     */
    String[] COLUMNS = {
            _ID,
            CL_DESCRIZIONE,
            CL_TIPO_RACCOLTA,
            CL_PRENDI_PUNTI,
            CL_SPENDI_EURO,
            CL_METODO_APPLICATO,
            CL_SCONTO_APPLICATO,
            CL_APPLICA_PROMO,
            CL_VENDITA_CORRENTE_RISCATTO_PUNTI,
            CL_PREFIX,
            CL_WALLET,
            CL_STAMPA_NUMERO_CARD,
            CL_STAMPA_RIEPILOGO,
            CL_SCADENZA,
            CL_TIPO_UTILIZZO,
            CL_ID_IVA,
            CL_UTILIZZO_FREQUENZA
    };

    static String createTableScript(){
        // Creates seventeen columns, and placeholder {n} takes the n-th argument after TABLE_NAME,
        // so applica_promo is {7} INTEGER and sconto_applicato is {8} DOUBLE. descrizione, prefix
        // and utilizzo_frequenza are NOT NULL with no default, so every insert must give them a
        // value.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL PRIMARY KEY," +
                        "{2} TEXT NOT NULL,"+
                        "{3} INTEGER NOT NULL DEFAULT 0,"+
                        "{4} INTEGER NOT NULL DEFAULT 0,"+
                        "{5} DOUBLE NOT NULL DEFAULT 0," +
                        "{6} INTEGER NOT NULL DEFAULT 0," +
                        "{7} INTEGER NOT NULL DEFAULT 0," +
                        "{8} DOUBLE NOT NULL DEFAULT 0," +
                        "{9} INTEGER NOT NULL DEFAULT 0,"+
                        "{10} TEXT NOT NULL," +
                        "{11} INTEGER NOT NULL DEFAULT 0," +
                        "{12} INTEGER NOT NULL DEFAULT 0,"+
                        "{13} INTEGER NOT NULL DEFAULT 0," +
                        "{14} INTEGER NOT NULL DEFAULT 0," +
                        "{15} INTEGER NOT NULL DEFAULT 0," +
                        "{16} INTEGER NOT NULL DEFAULT 0," +
                        "{17} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_TIPO_RACCOLTA,
                CL_PRENDI_PUNTI,
                CL_SPENDI_EURO,
                CL_METODO_APPLICATO,
                CL_APPLICA_PROMO,
                CL_SCONTO_APPLICATO,
                CL_VENDITA_CORRENTE_RISCATTO_PUNTI,
                CL_PREFIX,
                CL_WALLET,
                CL_STAMPA_NUMERO_CARD,
                CL_STAMPA_RIEPILOGO,
                CL_SCADENZA,
                CL_TIPO_UTILIZZO,
                CL_ID_IVA,
                CL_UTILIZZO_FREQUENZA
        );
    }

    static void createResyncContentValues(ContentValues cv, JsonObject o) throws Exception{
        // Keys id through sconto_applicato are required and throw when absent, while the keys
        // after them are checked with has first.
        cv.put(_ID, o.get("id").getAsInt());
        cv.put(CL_DESCRIZIONE, o.get("descrizione").getAsString());
        cv.put(CL_TIPO_RACCOLTA, o.get("tipo_raccolta").getAsShort());
        cv.put(CL_PRENDI_PUNTI, o.get("prendi_punti").getAsShort());
        cv.put(CL_SPENDI_EURO, o.get("spendi_euro").getAsDouble());
        cv.put(CL_METODO_APPLICATO, o.get("metodo_applicato").getAsShort());
        cv.put(CL_APPLICA_PROMO, o.get("applica_promo").getAsShort());
        cv.put(CL_SCONTO_APPLICATO, o.get("sconto_applicato").getAsDouble());
        // A flag sent as an integer becomes a boolean: only 1 gives true, and a missing key or any
        // other number gives false. ContentValues stores the boolean as 1 or 0.
        cv.put(CL_VENDITA_CORRENTE_RISCATTO_PUNTI, o.has("vendita_corrente_riscatto_punti") && (o.get("vendita_corrente_riscatto_punti").getAsInt() == 1));
        // Defaults to an empty string because the prefix column rejects null.
        cv.put(CL_PREFIX, o.has("prefix") ? o.get("prefix").getAsString() : "");
        cv.put(CL_WALLET, o.has("wallet") && (o.get("wallet").getAsInt() == 1));

        /*Opzioni tessera*/
        cv.put(CL_STAMPA_NUMERO_CARD, o.has("stampa_numero_card") && o.get("stampa_numero_card").getAsInt() == 1);
        cv.put(CL_STAMPA_RIEPILOGO, o.has("stampa_riepilogo_scontrino") && o.get("stampa_riepilogo_scontrino").getAsInt() == 1);
        // Absent numeric options default to 0, which matches the column defaults; for example, a
        // profile without scadenza stores 0.
        cv.put(CL_SCADENZA, o.has("scadenza") ? o.get("scadenza").getAsInt() : 0);
        cv.put(CL_TIPO_UTILIZZO, o.has("tipo_utilizzo") ? o.get("tipo_utilizzo").getAsShort() : 0);
        cv.put(CL_ID_IVA, o.has("id_iva") ? o.get("id_iva").getAsInt() : 0);
        cv.put(CL_UTILIZZO_FREQUENZA, o.has("utilizzo_frequenza") ? o.get("utilizzo_frequenza").getAsInt() : 0);
    }

    static String createQueryDeleteWhereIdNotIn(JSONArray ids){
        // Matches the child tables' stale-row delete. Removing a profile here leaves its item and
        // category rows in place, since the DDL declares no foreign key.
        return "delete from " + TABLE_NAME + " where " + _ID + " not in (" + Utils.JSONArrayToJoinString(ids) + ");";
    }

    static StringBuilder select() {
        // Selects all columns because cursor reads every one of them by name.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static ProfiloFidelity cursor(Cursor cursor, ArrayList<ProfiloFidelityItem> items, ArrayList<ProfiloFidelityCategoryItem> categories) {
        // Arguments follow the ProfiloFidelity constructor, not COLUMNS, so items and categories
        // sit between vendita_corrente_riscatto_punti and prefix. Flags stored as 1 or 0 come back
        // through getInt, so a true flag is read as 1.
        return new ProfiloFidelity(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO_RACCOLTA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRENDI_PUNTI)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_SPENDI_EURO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_METODO_APPLICATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_APPLICA_PROMO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_SCONTO_APPLICATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_VENDITA_CORRENTE_RISCATTO_PUNTI)),
                items,
                categories,
                cursor.getString(cursor.getColumnIndexOrThrow(CL_PREFIX)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_WALLET)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_NUMERO_CARD)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STAMPA_RIEPILOGO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SCADENZA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO_UTILIZZO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_UTILIZZO_FREQUENZA))
        );
    }

    static String[] createIndex(){
        // INDF015 to INDF017 share SQLite's schema-wide index namespace with INDF018 to INDF023 in
        // the item tables, so a new index needs an unused name.
        return new String[]{
                "CREATE INDEX INDF015 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDF016 ON " + TABLE_NAME + "(" + CL_TIPO_RACCOLTA + ");",
                "CREATE INDEX INDF017 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");"
        };
    }
}
