/*
 * Describes tb_aliquote_iva and creates it through TableScripts.createScript. It copies a VAT rate
 * of the sync file through TableScripts.resync and reads each row of select() back into an
 * AliquotaIva with its id, description, rate, department, nature and classification.
 */
package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;
import it.brasabex.mobipos.models.AliquotaIva;

/**
 * The VAT rates (iva.json): rate, the printer's department (reparto), the nature code of an
 * exempt rate (natura) and its classification.
 */
public interface AliquoteIvaTable extends TableScripts {

    String TABLE_NAME = "tb_aliquote_iva"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";
    String CL_ALIQUOTA = "aliquota";
    String CL_REPARTO = "reparto";
    String CL_NATURA = "natura";
    String CL_CLASSIFICAZIONE = "classificazione";

    /**
     * aliquota is DOUBLE, so a rate with decimals keeps them. reparto and natura are TEXT and
     * default to '' when the item leaves them out, and classificazione defaults to 0.
     */
    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_ALIQUOTA, "DOUBLE"}, {CL_REPARTO, "TEXT"}, {CL_NATURA, "TEXT"},
            {CL_CLASSIFICAZIONE, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, descrizione and aliquota.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        // A rate missing id, descrizione or aliquota, or holding null in one of them, throws
        // IllegalArgumentException.
        TableScripts.resync(cv, item, COLUMNS, "id", CL_DESCRIZIONE, CL_ALIQUOTA);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static AliquotaIva cursor(Cursor c) {
        // The rate is read with getDouble to match its DOUBLE column; reparto and natura are read
        // as strings.
        return new AliquotaIva(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getDouble(c.getColumnIndexOrThrow(CL_ALIQUOTA)), c.getString(c.getColumnIndexOrThrow(CL_REPARTO)),
                c.getString(c.getColumnIndexOrThrow(CL_NATURA)), c.getInt(c.getColumnIndexOrThrow(CL_CLASSIFICAZIONE)));
    }
}
