package it.brasabex.mobipos.database;

/**
 * The gift and prepaid card operations made at this till (issue and top-up: the amount loaded;
 * payment: the amount taken, negative), with their sale: the card's balance on the cloud counts
 * them once the sale is sent.
 */
public interface OperazioniCardTable extends TableScripts {

    String TABLE_NAME = "tb_operazioni_card";

    String CL_ID_CARD = "id_card";
    String CL_IMPORTO = "importo";
    String CL_TIPO = "tipo";
    String CL_ID_VENBAN = "id_venban";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DESCRIZIONE_ECR = "descrizione_ecr";

    String[][] COLUMNS = {{CL_ID_CARD, "INTEGER"}, {CL_IMPORTO, "REAL"}, {CL_TIPO, "TEXT"}, {CL_ID_VENBAN, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"},
            {CL_DESCRIZIONE_ECR, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }
}
