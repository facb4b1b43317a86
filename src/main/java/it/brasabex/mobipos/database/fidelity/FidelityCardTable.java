/*
 * Maps the fidelity cards to tb_fidelity in both directions. Rows arrive from the sync file
 * through createResyncContentValues or from a Fidelity object through contentValues, and come back
 * as Fidelity objects through cursor. cursor reads every text column through text(), so a null
 * becomes an empty string. Holder fields without a constant, such as sex, borndate and address,
 * are written as literal column names in COLUMNS, contentValues and cursor, so renaming one means
 * changing each literal.
 */
package it.brasabex.mobipos.database.fidelity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;

/**
 * Le fidelity card del punto vendita (fidelity.json), con i dati del titolare come il cloud li
 * riceve da nuova e modifica card e i punti presi e usati.
 */
public interface FidelityCardTable extends TableScripts {

    String TABLE_NAME = "tb_fidelity";

    String CL_FIDELITY = "fidelity";
    String CL_NAME = "name";
    String CL_SURNAME = "surname";
    String CL_PROFILE = "profile";
    String CL_PUNTI_PRESI = "punti_presi";
    String CL_PUNTI_USATI = "punti_usati";
    String CL_DATA_PUNTI_PRESI = "data_punti_presi";
    String CL_DATA_PUNTI_USATI = "data_punti_usati";

    /**
     * Text columns are created without NOT NULL, so they can hold null. The numbers (countryid,
     * profile, the points and the three accept flags) are NOT NULL DEFAULT 0.
     */
    String[][] COLUMNS = {{CL_FIDELITY, "TEXT"}, {CL_NAME, "TEXT"}, {CL_SURNAME, "TEXT"}, {"sex", "TEXT"}, {"borndate", "TEXT"},
            {"address", "TEXT"}, {"cap", "TEXT"}, {"city", "TEXT"}, {"province", "TEXT"}, {"phone", "TEXT"}, {"email", "TEXT"},
            {"professione", "TEXT"}, {"note", "TEXT"}, {"countryid", "INTEGER"}, {CL_PROFILE, "INTEGER"}, {CL_PUNTI_PRESI, "INTEGER"},
            {CL_PUNTI_USATI, "INTEGER"}, {CL_DATA_PUNTI_PRESI, "TEXT"}, {CL_DATA_PUNTI_USATI, "TEXT"}, {"acceptCommerciale", "INTEGER"},
            {"acceptPromozionale", "INTEGER"}, {"acceptLoyalty", "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and fidelity (the card number).
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        // Only id and the card number are required. A holder field missing from the item is left
        // out of cv, so an insert takes the column default.
        TableScripts.resync(cv, item, COLUMNS, "id", CL_FIDELITY);
    }

    static ContentValues contentValues(Fidelity f) {
        ContentValues cv = new ContentValues();
        // The id is put explicitly, so an insert keeps the card's own id instead of getting a new
        // AUTOINCREMENT one.
        cv.put(_ID, f.getId());
        cv.put(CL_FIDELITY, f.getNumCard());
        cv.put(CL_NAME, f.getNome());
        cv.put(CL_SURNAME, f.getCognome());
        cv.put("sex", f.getSesso());
        cv.put("borndate", f.getDataNascita());
        cv.put("address", f.getIndirizzo());
        cv.put("cap", f.getCap());
        cv.put("city", f.getCity());
        cv.put("province", f.getProvincia());
        cv.put("phone", f.getPhone());
        cv.put("email", f.getEmail());
        cv.put("professione", f.getProfessione());
        cv.put("note", f.getNote());
        cv.put("countryid", f.getCountryId());
        cv.put(CL_PROFILE, f.getIdProfilo());
        cv.put(CL_PUNTI_PRESI, f.getPuntiPresi());
        cv.put(CL_PUNTI_USATI, f.getPuntiUsati());
        cv.put(CL_DATA_PUNTI_PRESI, f.getDataPuntiPresi());
        cv.put(CL_DATA_PUNTI_USATI, f.getDataPuntiUsati());
        cv.put("acceptCommerciale", f.getAcceptCommerciale());
        cv.put("acceptPromozionale", f.getAcceptPromozionale());
        cv.put("acceptLoyalty", f.getAcceptLoyalty());
        return cv;
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Fidelity cursor(Cursor c) {
        // The Fidelity constructor takes data_punti_usati before data_punti_presi and punti_usati
        // before punti_presi, the reverse of the column order. Swapping these arguments would
        // exchange used and taken points without any error.
        return new Fidelity(c.getInt(c.getColumnIndexOrThrow(_ID)), text(c, CL_NAME), text(c, CL_SURNAME), text(c, "sex"), text(c, "borndate"),
                text(c, "address"), text(c, "cap"), text(c, "city"), text(c, "province"), text(c, "phone"), text(c, "email"),
                text(c, "professione"), text(c, "note"), text(c, CL_FIDELITY), text(c, CL_DATA_PUNTI_USATI), text(c, CL_DATA_PUNTI_PRESI),
                c.getInt(c.getColumnIndexOrThrow("countryid")), c.getInt(c.getColumnIndexOrThrow(CL_PROFILE)),
                c.getInt(c.getColumnIndexOrThrow(CL_PUNTI_USATI)), c.getInt(c.getColumnIndexOrThrow(CL_PUNTI_PRESI)),
                c.getInt(c.getColumnIndexOrThrow("acceptCommerciale")), c.getInt(c.getColumnIndexOrThrow("acceptPromozionale")),
                c.getInt(c.getColumnIndexOrThrow("acceptLoyalty")));
    }

    static String text(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // isNull is checked before getString, so a null text, such as a phone written as null by
        // contentValues, reaches Fidelity as "" rather than null.
        return c.isNull(i) ? "" : c.getString(i);
    }
}
