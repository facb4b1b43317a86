package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.google.gson.Gson;

import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;

public class DBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mobipos.db";
    private static final int DATABASE_VERSION = 1;
    private static DBHandler instance;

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
        db.execSQL(PuntiCassaTable.createTableScript());
        db.execSQL(ListiniTable.createTableScript());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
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

    public Listino getListinoById(int idListino) {
        try (Cursor c = getReadableDatabase().rawQuery(ListiniTable.select().append(" WHERE ").append(BaseColumns._ID).append(" = ?").toString(), new String[]{String.valueOf(idListino)})) {
            return c.moveToFirst() ? ListiniTable.cursor(c) : null;
        }
    }
}
