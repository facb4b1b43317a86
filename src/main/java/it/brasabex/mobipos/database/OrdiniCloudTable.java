package it.brasabex.mobipos.database;

/**
 * The online order (kiosk, delivery, digital menu) that a bill was opened from: one per table and
 * bill, the order itself kept as JSON.
 */
public interface OrdiniCloudTable extends TableScripts {

    String TABLE_NAME = "tb_ordini_cloud"; //TABELLA

    String CL_ID_TAVOLO = "id_tavolo";
    String CL_N_CONTO = "n_conto";
    String CL_ID_ORDINE = "id_ordine";
    String CL_ORDINE = "ordine";

    String[][] COLUMNS = {{CL_ID_TAVOLO, "INTEGER"}, {CL_N_CONTO, "INTEGER"}, {CL_ID_ORDINE, "INTEGER"}, {CL_ORDINE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS).replace(");", ", UNIQUE (" + CL_ID_TAVOLO + "," + CL_N_CONTO + "));");
    }
}
