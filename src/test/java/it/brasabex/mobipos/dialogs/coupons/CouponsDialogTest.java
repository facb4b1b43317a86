/*
 * Robolectric tests for the coupons dialog, run inside the state TavoloActivityTest sets up. open
 * builds the dialog for a cashier allowed to use coupons and types the code, and validate then
 * presses the use button and waits for an outcome. Outcomes are read from the dialog itself
 * (getCoupon, getjCoupon), from ShadowDialog's latest dialog, or from the table total in the
 * database. The test that applies a coupon to a bill first opens the counter table, then reaches
 * the dialog through the function key.
 */
package it.brasabex.mobipos.dialogs.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A single-use coupon read at the till is validated by the cloud stand-in and handed to the sale;
 * read again it is refused, and the sale gets no coupon. Verified, it shows its dates and schedule.
 * A promotion coupon is shown and handed on as the marketing platform describes it. Read from the
 * sale screen's coupon key, the percentage coupon SCONTO10 takes 10 % off the counter's bill.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Drains the main looper and sleeps 20 ms until the condition holds; only the 60 s timeout
     * bounds it.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The coupons dialog (the promo one when asked) with the code typed. */
    private CouponsDialog open(String code, boolean promo) throws Exception {
        // The cashier JSON grants usoCoupons; the promo flag chooses which use path the dialog
        // takes.
        CouponsDialog dialog = new CouponsDialog(activity, new Cassiere(new JSONObject().put("id", 1).put("usoCoupons", true)), "", 30, promo);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.coupons)).setText(code);
        return dialog;
    }

    private CouponsDialog validate(String code) throws Exception {
        CouponsDialog dialog = open(code, false);
        dialog.findViewById(R.id.btUtilizza).performClick();
        // done when the dialog closes or shows a message over it
        await(() -> !dialog.isShowing() || ShadowDialog.getLatestDialog() != dialog && !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog));
        return dialog;
    }

    @Test(timeout = 60000)
    public void singleUseCouponIsValidatedOnce() throws Exception {
        // The lowercase code is accepted and returned as SCONTO10, so the code is matched without
        // regard to case.
        CouponsDialog first = validate("sconto10");
        assertFalse(first.isShowing());
        assertEquals("SCONTO10", first.getCoupon().getCoupon());
        assertEquals(10.0, first.getCoupon().getValore(), 0.001);

        // Same coupon a second time: the refusal leaves the dialog open with no coupon, and a
        // message dialog on top.
        CouponsDialog second = validate("SCONTO10");
        assertTrue(second.isShowing());
        assertNull(second.getCoupon());
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
    }

    @Test(timeout = 60000)
    public void aCouponVerifiedShowsItsDatesAndSchedule() throws Exception {
        CouponsDialog dialog = open("SCONTO10", false);
        dialog.findViewById(R.id.btVerifica).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof InfoCouponDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(((android.widget.TextView) info.findViewById(R.id.validoAl)).getText().toString().isEmpty());
        // The schedule area is expected to hold 7 child rows.
        assertEquals(7, ((android.widget.LinearLayout) info.findViewById(R.id.llPianificazione)).getChildCount());
    }

    @Test(timeout = 60000)
    public void promoCouponShownAndUsed() throws Exception {
        CouponsDialog dialog = open("SCONTO10", true);
        dialog.findViewById(R.id.btUtilizza).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof InfoLasagnaMarketingCouponDialog);
        Dialog promo = ShadowDialog.getLatestDialog();
        // The value is formatted with a comma decimal and a percent sign: 10 becomes "10,00 %".
        assertEquals(activity.getString(R.string.couponValore, "10,00 %"), ((android.widget.TextView) promo.findViewById(R.id.txtValore)).getText().toString());
        promo.findViewById(R.id.btUtilizza).performClick();
        // Using the coupon from the promo dialog also closes the coupons dialog beneath it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(2, dialog.getjCoupon().getJSONObject("PROMOZIONE").getJSONObject("TIPOLOGIA").getInt("ID"));
    }

    @Test(timeout = 60000)
    public void aPercentageCouponTakesItsShareOffTheBill() throws Exception {
        it.brasabex.mobipos.activities.TavoloActivity banco = TavoloActivityTest.openTable(new it.brasabex.mobipos.models.tavoli.Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        for (int i = 0; i < 3; i++) {
            banco.doOneClick(db.getProductById(5, 0, 1));
            // Idling after each click lets each added product be processed before the next one is
            // added.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Three units of product 5 total 24.00, so 8.00 each.
        assertEquals(24.0, db.getTotaleTavolo(0, 0, 1), 0.001);
        banco.doTastoFuzioneOperation(it.brasabex.mobipos.models.users.TastoFunzione.Operazione.COUPONS);
        // A helper from another test that returns the shown dialog of the given class.
        CouponsDialog dialog = it.brasabex.mobipos.dialogs.kiosk.AvailabilityProductsDialogTest.shown(CouponsDialog.class);
        ((EditText) dialog.findViewById(R.id.coupons)).setText("SCONTO10");
        dialog.findViewById(R.id.btUtilizza).performClick();
        await(() -> !dialog.isShowing());

        // A 10 % coupon on 24.00 takes off 2.40, leaving 24.00 - 2.40 = 21.60.
        assertEquals(21.6, db.getTotaleTavolo(0, 0, 1), 0.001);
    }
}
