package it.brasabex.mobipos.database;

/**
 * The online orders that reached the till (e-store, Deliverect, digital menu): one row per order and
 * kind (TipoOrdineCloud's ordinal), its state and printed flags, the order itself kept as the JSON
 * that the cloud sent.
 */
public interface OrdiniOnlineTable extends TableScripts {

    String TABLE_NAME = "tb_ordini_online"; //TABELLA

    String CL_ID_ORDINE = "id_ordine";
    String CL_TIPO = "tipo";
    String CL_STATO = "stato";
    String CL_PRINTED = "printed";
    String CL_PRINTED_COMANDA = "printed_comanda";
    String CL_ORDINE = "ordine";

    String[][] COLUMNS = {{CL_ID_ORDINE, "INTEGER"}, {CL_TIPO, "INTEGER"}, {CL_STATO, "INTEGER"}, {CL_PRINTED, "INTEGER"},
            {CL_PRINTED_COMANDA, "INTEGER"}, {CL_ORDINE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS).replace(");", ", UNIQUE (" + CL_ID_ORDINE + "," + CL_TIPO + "));");
    }
}
