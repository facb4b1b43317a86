/*
 * Checks when the coupon info dialog offers the use button, against one earlier sale whose row and
 * coupon row `setUp` writes straight into SQLite. `show` builds the same coupon C1 each time and
 * changes only its use rule and the fidelity card passed in. The test opens dialogs in turn with
 * different rules and cards. `tearDown` empties every table afterwards, so later tests start with
 * no sales.
 */
package it.brasabex.mobipos.dialogs.coupons;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.users.Cassiere;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Coupon info at the till: a coupon can be used unless this till already used it as single-use
 * coupon, or as single-use-per-customer coupon with the same fidelity card; a reusable one always.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoCouponDialogTest {

    /**
     * The activity and handler are set in `setUp` and shared by `show`, the test and `tearDown`.
     */
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // `setUp` writes through this handler and `tearDown` empties tables through it, so both
        // work on the same database.
        db = DBHandler.getInstance(activity);
        // a past sale with fidelity card FID1 that used coupon C1
        SQLiteDatabase sql = db.getWritableDatabase();
        // Sale `_id` 1 carries card FID1. The coupon row below points at it through `id_venban` 1,
        // which is how a card-bound use of C1 is found.
        sql.execSQL("INSERT INTO tb_venban (_id, num_card_fidelity) VALUES (?, ?)", new Object[]{1, "FID1"});
        ContentValues cv = new ContentValues();
        cv.put("id_venban", 1);
        cv.put("id_venban_row", 1);
        cv.put("coupon", "C1");
        // Type 2 and value 5 are the second and fourth arguments of the `Coupon` that `show`
        // builds, so the stored use matches the coupon being checked.
        cv.put("tipo", 2);
        cv.put("valore", 5);
        cv.put("spesa_minima", 0);
        cv.put("fidelizzato", 0);
        cv.put("tipo_movimento", 0);
        // `insertOrThrow` fails the setup at once if the row cannot be stored, instead of letting
        // the test run with no earlier use.
        sql.insertOrThrow("tb_venban_coupons", null, cv);
    }

    @After
    public void tearDown() {
        SQLiteDatabase sql = db.getWritableDatabase();
        // Lists every user table, skipping SQLite's own `sqlite_%` tables and `android_metadata`,
        // and deletes their rows. The schema stays in place and the next test starts empty.
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext()) {
                // Passing a null `where` clause to `delete` removes every row of the table.
                sql.delete(c.getString(0), null, null);
            }
        }
    }

    /**
     * `oneTime` becomes the coupon's third constructor argument: 0 for reusable, 1 for single-use,
     * 2 for single-use per customer. `fidelity` is the card of the sale in progress.
     */
    private InfoCouponDialog show(int oneTime, String fidelity) throws Exception {
        JSONObject scheduling = new JSONObject();
        // One 08:00–12:00 slot for each of the seven day names. This is why the schedule layout is
        // expected to hold 7 children.
        for (String giorno : new String[]{"Lunedi", "Martedi", "Mercoledi", "Giovedi", "Venerdi", "Sabato", "Domenica"})
            scheduling.put(giorno, new JSONArray().put(new JSONObject().put("fromTime", "08:00").put("toTime", "12:00")));
        // The range runs from 2026-01-01 to 2099-12-31 with `expired` set to 0. Validity therefore
        // does not hide the button, and only the earlier-use rule decides.
        JSONObject js = new JSONObject().put("fromdate", "2026-01-01").put("todate", "2099-12-31").put("expired", 0).put("scheduling", scheduling);
        // The cashier JSON sets only `usoCoupons` to true.
        InfoCouponDialog dialog = new InfoCouponDialog(activity, new Cassiere(new JSONObject().put("usoCoupons", true)), js,
                new Coupon("C1", 2, oneTime, 5, 0, 0, 0, 0), fidelity);
        dialog.show();
        return dialog;
    }

    @Test
    public void couponUsableUnlessAlreadyUsedHereByItsRule() throws Exception {
        // A reusable coupon stays usable even though sale 1 already used it with the same card
        // FID1.
        InfoCouponDialog dialog = show(0, "FID1");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btUtilizza).getVisibility());
        assertEquals(7, ((android.widget.LinearLayout) dialog.findViewById(R.id.llPianificazione)).getChildCount());

        // A single-use coupon already used at this till is hidden with no card given at all, and
        // the used field reads the `yes` string.
        dialog = show(1, "");
        assertEquals(View.GONE, dialog.findViewById(R.id.btUtilizza).getVisibility());
        assertEquals(activity.getString(R.string.yes), ((TextView) dialog.findViewById(R.id.txtUtilizzato)).getText().toString());

        // Per-customer rule: card FID1 matches sale 1, so the button is hidden. Card FID2 has no
        // earlier use, so the button shows.
        assertEquals(View.GONE, show(2, "FID1").findViewById(R.id.btUtilizza).getVisibility());
        assertEquals(View.VISIBLE, show(2, "FID2").findViewById(R.id.btUtilizza).getVisibility());
    }
}
