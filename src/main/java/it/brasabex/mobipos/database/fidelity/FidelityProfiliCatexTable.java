package it.brasabex.mobipos.database.fidelity;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * Le categorie merceologiche escluse da un profilo fidelity (fidelity_profili_catex.json): le
 * righe di queste categorie non contano nel totale su cui la card prende punti o sconto.
 */
public interface FidelityProfiliCatexTable extends TableScripts {

    String TABLE_NAME = "tb_fidelity_profili_catex";

    String CL_ID_PROFILO_FIDELITY = "id_profilo_fidelity";
    String CL_ID_CATEGORIA = "id_categoria_merceologica";

    String[][] COLUMNS = {{CL_ID_PROFILO_FIDELITY, "INTEGER"}, {CL_ID_CATEGORIA, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_profilo_fidelity and id_categoria_merceologica.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PROFILO_FIDELITY, CL_ID_CATEGORIA);
    }
}
