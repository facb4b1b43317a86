package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import it.brasabex.mobipos.models.Causale;

/**
 * The till's own reasons of the cash operations (withdrawal PRL, deposit VRS, float FND), written
 * from the reasons list of the cash register functions.
 */
public interface CausaliTable extends TableScripts {

    String TABLE_NAME = "tb_causali";

    String CL_TIPO = "tipo";
    String CL_DESCRIZIONE = "descrizione";
    String CL_PAGA_PRELIEVO = "paga_prelievo";

    String[][] COLUMNS = {{CL_TIPO, "TEXT"}, {CL_DESCRIZIONE, "TEXT"}, {CL_PAGA_PRELIEVO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    static ContentValues cv(Causale causale) {
        ContentValues cv = new ContentValues();
        cv.put(CL_TIPO, causale.getType());
        cv.put(CL_DESCRIZIONE, causale.getDescrizione());
        cv.put(CL_PAGA_PRELIEVO, causale.isPagaPrelievo() ? 1 : 0);
        return cv;
    }

    static Causale cursor(Cursor c) {
        return new Causale(c.getLong(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_TIPO)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), c.getInt(c.getColumnIndexOrThrow(CL_PAGA_PRELIEVO)));
    }
}
