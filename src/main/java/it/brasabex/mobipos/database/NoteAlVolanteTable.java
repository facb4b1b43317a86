package it.brasabex.mobipos.database;

/**
 * The notes that drive-through customers of the e-store send for their orders ("alvolante" of the
 * orders poll), one per order.
 */
public interface NoteAlVolanteTable extends TableScripts {

    String TABLE_NAME = "tb_note_al_volante"; //TABELLA

    String CL_ID_ORDINE = "id_ordine";
    String CL_NOTA = "nota";

    String[][] COLUMNS = {{CL_ID_ORDINE, "INTEGER"}, {CL_NOTA, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS).replace(");", ", UNIQUE (" + CL_ID_ORDINE + "));");
    }
}
