package it.brasabex.mobipos.database;

import android.content.ContentValues;

import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;

/**
 * The generic voices under which a sale can be grouped on the receipt (description, VAT and number
 * of lines), written from the generic voices list.
 */
public interface VociGenericheTable extends TableScripts {

    String TABLE_NAME = "tb_voci_generiche";

    String CL_DESCRIZIONE = "descrizione";
    String CL_ID_IVA = "id_iva";
    String CL_QTA = "qta";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_ID_IVA, "INTEGER"}, {CL_QTA, "REAL", "1"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    static ContentValues cv(VenditaVoceGenerica voce) {
        ContentValues cv = new ContentValues();
        cv.put(CL_DESCRIZIONE, voce.getVoceGenerica());
        cv.put(CL_ID_IVA, voce.getAliquotaIva().getId());
        cv.put(CL_QTA, voce.getQta());
        return cv;
    }
}
