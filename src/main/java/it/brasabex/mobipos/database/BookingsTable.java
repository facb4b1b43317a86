package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.models.booking.BookingOnline;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema constants and row mapping for the bookings the till keeps (from the cloud's
 * sync/checkupdates and from the bookings made here): the booking's JSON as the cloud sends it,
 * with its day and hour as columns for ordering.
 */
interface BookingsTable extends BaseColumns {
    String TABLE_NAME = "tb_bookings";
    String CL_DATA_INIZIO = "data_inizio";
    String CL_ORA_INIZIO = "ora_inizio";
    String CL_BOOKING = "booking";

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL);",
                TABLE_NAME, _ID, CL_DATA_INIZIO, CL_ORA_INIZIO, CL_BOOKING);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static ContentValues cv(BookingOnline booking) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put(_ID, booking.getId());
        cv.put(CL_DATA_INIZIO, booking.getDataInizio());
        cv.put(CL_ORA_INIZIO, booking.getOraInizio());
        cv.put(CL_BOOKING, booking.toJson().toString());
        return cv;
    }

    static BookingOnline cursor(Cursor c) throws JSONException {
        return new BookingOnline(new JSONObject(c.getString(c.getColumnIndexOrThrow(CL_BOOKING))));
    }
}
