package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import com.google.gson.Gson;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.database.fidelity.FidelityProfiliItemsCategorieTable;
import it.brasabex.mobipos.database.fidelity.FidelityProfiliItemsTable;
import it.brasabex.mobipos.database.fidelity.FidelityProfiliTable;
import it.brasabex.mobipos.database.tavoli.TavoliTable;
import it.brasabex.mobipos.database.tavoli.TavoloContiTable;
import it.brasabex.mobipos.database.varianti.VariantiPersonalizzateTable;
import it.brasabex.mobipos.database.varianti.VariantiPriceTable;
import it.brasabex.mobipos.database.varianti.VariantiProdottiTable;
import it.brasabex.mobipos.database.varianti.VariantiTable;
import it.brasabex.mobipos.database.vendite.VenbanCouponTable;
import it.brasabex.mobipos.database.vendite.VenbanPaymentsTable;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.VenbanPayment;

import java.util.ArrayList;

/**
 * The till's SQLite database: one instance for the application, its tables made from the table
 * interfaces of this package, filled by the sync files and read by the screens.
 */
public class DBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mobipos.db";
    private static final int DATABASE_VERSION = 1;
    private static DBHandler instance;

    /**
     * Maps one JSON row of a sync file to the columns of its table.
     */
    private interface RowMapper {
        void map(ContentValues cv, JsonObject row) throws Exception;
    }

    public static synchronized DBHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DBHandler(context.getApplicationContext());
        }
        return instance;
    }

    private DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TB_CONFIG + " (" + CL_KEY + " TEXT PRIMARY KEY, " + CL_VALUE + " TEXT NOT NULL)");
        String[] scripts = {
                PuntiCassaTable.createTableScript(),
                TavoliTable.createTableScript(), TavoloContiTable.createTableScript(), ListiniTable.createTableScript(),
                ManceTable.createTableScript(), PianificazioneListiniTable.createTableScript(), ProductsOutOfStocksTable.createTableScript(),
                VariantiTable.createTableScript(), VariantiPersonalizzateTable.createTableScript(), VariantiProdottiTable.createTableScript(),
                VariantiPriceTable.createTableScript(), FidelityProfiliTable.createTableScript(), FidelityProfiliItemsTable.createTableScript(),
                FidelityProfiliItemsCategorieTable.createTableScript(), VenbanCouponTable.createTableScript(),
                VenbanPaymentsTable.createTableScript(), ContiAnnullatiTable.createTableScript(), FattureTable.createTableScript()
        };
        for (String script : scripts) {
            db.execSQL(script);
        }
        String[][] indexes = {TavoloContiTable.createIndex(), ListiniTable.createIndex(), VenbanPaymentsTable.createIndex()};
        for (String[] group : indexes) {
            for (String index : group) {
                db.execSQL(index);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The table a sync file fills and the mapping of its rows, by the file's name; null for a file
     * this database does not keep.
     */
    private static Object[] syncTarget(String fileName) {
        switch (fileName) {
            case "tavoli.json":
                return new Object[]{TavoliTable.TABLE_NAME, null};
            case "listini.json":
                return new Object[]{ListiniTable.TABLE_NAME, (RowMapper) ListiniTable::createResyncContentValues};
            case "negozi_mance.json":
                return new Object[]{ManceTable.TABLE_NAME, (RowMapper) ManceTable::createResyncContentValues};
            case "varianti.json":
                return new Object[]{VariantiTable.TABLE_NAME, (RowMapper) VariantiTable::createResyncContentValues};
            case "varianti_prezzi.json":
                return new Object[]{VariantiPriceTable.TABLE_NAME, (RowMapper) VariantiPriceTable::createResyncContentValues};
            case "varianti_prodotti.json":
                return new Object[]{VariantiProdottiTable.TABLE_NAME, (RowMapper) VariantiProdottiTable::createResyncContentValues};
            case "fidelity_profili.json":
                return new Object[]{FidelityProfiliTable.TABLE_NAME, (RowMapper) FidelityProfiliTable::createResyncContentValues};
            case "fidelity_profili_items.json":
                return new Object[]{FidelityProfiliItemsTable.TABLE_NAME, (RowMapper) FidelityProfiliItemsTable::createResyncContentValues};
            case "fidelity_profili_items_categorie.json":
                return new Object[]{FidelityProfiliItemsCategorieTable.TABLE_NAME, (RowMapper) FidelityProfiliItemsCategorieTable::createResyncContentValues};
            case "casse.json":
                return new Object[]{PuntiCassaTable.TABLE_NAME, (RowMapper) PuntiCassaTable::createResyncContentValues};
            default:
                return null;
        }
    }

    /**
     * Loads one file of the sync: a JSON array of rows for one table, each row mapped by the
     * table interface and written over the stored row of the same id. The whole file goes in one
     * transaction, so a row the mapping refuses (a required key missing) leaves the table as it
     * was and the exception reaches the caller. Returns the rows written, or -1 for a file this
     * database does not keep.
     */
    public int importSyncFile(String fileName, String content) throws Exception {
        Object[] target = syncTarget(fileName);
        if (target == null) {
            return -1;
        }
        String table = (String) target[0];
        RowMapper mapper = (RowMapper) target[1];
        JsonArray rows = JsonParser.parseString(content).getAsJsonArray();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int written = 0;
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                ContentValues cv = new ContentValues();
                if (mapper != null) {
                    mapper.map(cv, row);
                } else {
                    // tables keep the runtime state of the row already stored locally
                    TavoliTable.createResyncContentValues(cv, row, row.has("id") ? getTavoloById(row.get("id").getAsInt()) : null);
                }
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                written++;
            }
            db.setTransactionSuccessful();
            return written;
        } finally {
            db.endTransaction();
        }
    }

    private ArrayList<ContoTavolo> getContiByTavolo(int idTavolo) {
        ArrayList<ContoTavolo> conti = new ArrayList<>();
        String query = TavoloContiTable.select().append(" WHERE ").append(TavoloContiTable.CL_ID_TAVOLO).append(" = ?").toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(idTavolo)})) {
            while (c.moveToNext()) {
                conti.add(TavoloContiTable.cursor(c));
            }
        }
        return conti;
    }

    private ArrayList<Tavolo> queryTavoli(String where, String... args) {
        ArrayList<Tavolo> tavoli = new ArrayList<>();
        String query = TavoliTable.select().append(" WHERE ").append(where).append(" ORDER BY ").append(TavoliTable.CL_ORDINAMENTO).toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, args)) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow(TavoliTable._ID));
                tavoli.add(TavoliTable.cursor(c, getContiByTavolo(id)));
            }
        }
        return tavoli;
    }

    /**
     * The table with this id with its bills, or null.
     */
    public Tavolo getTavoloById(int id) {
        ArrayList<Tavolo> tavoli = queryTavoli(TavoliTable._ID + " = ?", String.valueOf(id));
        return tavoli.isEmpty() ? null : tavoli.get(0);
    }

    /**
     * The tables of a room in their order.
     */
    public ArrayList<Tavolo> getTavoliByIdSala(int idSala) {
        return queryTavoli(TavoliTable.CL_ID_SALA + " = ?", String.valueOf(idSala));
    }

    /**
     * The price list with this id, or null.
     */
    public Listino getListinoById(int id) {
        String query = ListiniTable.select().append(" WHERE ").append(ListiniTable._ID).append(" = ?").toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? ListiniTable.cursor(c) : null;
        }
    }

    /**
     * The tips the shop offers.
     */
    public ArrayList<Mancia> getMance() {
        ArrayList<Mancia> mance = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(ManceTable.select().toString(), null)) {
            while (c.moveToNext()) {
                mance.add(ManceTable.cursor(c));
            }
        }
        return mance;
    }

    /**
     * Stores the payments of a sale under its id; returns the row ids.
     */
    public ArrayList<Long> insertVenbanPayments(long idVenban, ArrayList<VenbanPayment> payments) {
        ArrayList<Long> ids = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (VenbanPayment p : payments) {
                ContentValues cv = new ContentValues();
                cv.put(VenbanPaymentsTable.CL_ID_VENBAN, idVenban);
                cv.put(VenbanPaymentsTable.CL_FORMA_PAGAMENTO, p.getFormaPagamento());
                cv.put(VenbanPaymentsTable.CL_FORMA_PAGAMENTO_PRIMARIA, p.getFormaPagamentoPrimaria());
                cv.put(VenbanPaymentsTable.CL_IMPORTO, p.getImporto());
                cv.put(VenbanPaymentsTable.CL_CODICE_ECR, p.getCodiceEcr());
                cv.put(VenbanPaymentsTable.CL_CORRISPETTIVO_NON_PAGATO, p.getCorrispettivoNonRiscosso());
                cv.put(VenbanPaymentsTable.CL_QTY, p.getQty());
                cv.put(VenbanPaymentsTable.CL_TAGLIO_MINIMO, p.getTaglioMinimo());
                cv.put(VenbanPaymentsTable.CL_TIPO_PAGAMENTO, p.getTipoPagamento());
                ids.add(db.insertOrThrow(VenbanPaymentsTable.TABLE_NAME, null, cv));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * The payments stored for a sale, copied under the sale id newId (the same id when the sale
     * is read back as it is).
     */
    public ArrayList<VenbanPayment> getVenbanPaymentsByVenbanId(long idVenban, long newId) {
        ArrayList<VenbanPayment> payments = new ArrayList<>();
        String query = VenbanPaymentsTable.select().append(" WHERE ").append(VenbanPaymentsTable.CL_ID_VENBAN).append(" = ?").toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(idVenban)})) {
            while (c.moveToNext()) {
                VenbanPayment p = VenbanPaymentsTable.cursor(c);
                p.setIdVenban(newId);
                payments.add(p);
            }
        }
        return payments;
    }

    // ******************* ATTIVAZIONE E POSTAZIONE *********************

    /**
     * Attivazione e punto vendita: una riga JSON ciascuno nella tabella di configurazione.
     */
    private static final String TB_CONFIG = "tb_config";
    private static final String CL_KEY = "chiave";
    private static final String CL_VALUE = "valore";
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_PUNTO_VENDITA = "punto_vendita";

    private <T> T getConfig(String key, Class<T> type) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + CL_VALUE + " FROM " + TB_CONFIG + " WHERE " + CL_KEY + " = ?", new String[]{key})) {
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), type) : null;
        }
    }

    private boolean putConfig(String key, Object value) {
        ContentValues cv = new ContentValues();
        cv.put(CL_KEY, key);
        cv.put(CL_VALUE, new Gson().toJson(value));
        return getWritableDatabase().insertWithOnConflict(TB_CONFIG, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public ActivationObject getActivation() {
        return getConfig(KEY_ACTIVATION, ActivationObject.class);
    }

    /**
     * Salva l'attivazione ricevuta dal gestore licenze (update: sostituisce quella presente).
     */
    public boolean newActivation(ActivationObject activationObject, boolean update) {
        return putConfig(KEY_ACTIVATION, activationObject);
    }

    public void deleteActivation() {
        getWritableDatabase().delete(TB_CONFIG, CL_KEY + " = ?", new String[]{KEY_ACTIVATION});
    }

    public PuntoVendita getPuntoVendita() {
        return getConfig(KEY_PUNTO_VENDITA, PuntoVendita.class);
    }

    public PuntoCassa getPuntoCassa(int idPuntoCassa) {
        try (Cursor c = getReadableDatabase().rawQuery(PuntiCassaTable.select().append(" WHERE ").append(PuntiCassaTable.TABLE_NAME).append(".").append(BaseColumns._ID).append(" = ?").toString(), new String[]{String.valueOf(idPuntoCassa)})) {
            return c.moveToFirst() ? PuntiCassaTable.cursor(c) : null;
        } catch (org.json.JSONException e) {
            return null;
        }
    }
}
