/*
 * Exercises CouponsController's static queue of coupon rules, with no activity involved. The first
 * test feeds rules from JSON, drops expired ones, and reloads the queue from file after
 * initialize. It then checks which rule a sale of a given amount receives and that a removed rule
 * isn't handed out again. The second test lets SyncService run its update check, then applies the
 * same checks to the rules it brings in.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.controllers.CouponsController.CouponUsers;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.services.SyncService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Rules from the cloud are queued per user type, survive a restart, and each is handed to one
 * sale that reaches its minimum spend. The sync service's update check brings the cloud's rules
 * (the stand-in's seed) into the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsControllerTest {

    @Test
    public void ruleFromCloudIsPrintedOnceForQualifyingSale() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CouponsController.initialize();
        // There are three rules for unknown users. FID needs 10 but only for loyalty customers.
        // OLD ended in 2000. A1 needs 20 and is valid now, with a printed header.
        JSONObject gen = new JSONObject("{couponsUnknownUsers:["
                + "{codice:'FID',spesaMinimaCoupon:10,usaSoloFidelizzati:true},"
                + "{codice:'OLD',spesaMinimaCoupon:0,to:'2000-01-01'},"
                + "{codice:'A1',spesaMinimaCoupon:20,from:'2000-01-01',to:'2999-12-31',intestazioneConfigurazione:{row1:{text:'Grazie',align:0}}}]}");
        CouponsController.enqueueNewCoupons(gen, ctx);
        // OLD's end date has passed, so it leaves the queue here.
        CouponsController.removeExpiredCoupons(gen, ctx);

        // a restart reads the queue back from file
        CouponsController.initialize();
        CouponsController.unserialize(ctx);
        // The restart order matters: initialize first, then unserialize, so the queue comes back
        // only from the file.
        assertEquals("[\"FID\",\"A1\"]", CouponsController.getCouponsToCheck(true, CouponUsers.UNKNOWN, ctx).toString());

        // 19.99 meets FID's minimum of 10, yet no rule comes back. FID is not given for an unknown
        // user with no customer, and A1 needs 20.
        assertNull(CouponsController.getNextCouponCodeByType(ctx, 19.99, CouponUsers.UNKNOWN, null));
        CouponRegolaGenerazione c = CouponsController.getNextCouponCodeByType(ctx, 20, CouponUsers.UNKNOWN, null);
        assertEquals("A1", c.getCodice());
        assertEquals("Grazie", c.getIntestazioneConfigurazione().getRow1().getText());
        CouponsController.removeCoupon(ctx, c, CouponUsers.UNKNOWN);
        // Once A1 is removed, even a 50 sale gets nothing, since only FID is left.
        assertNull(CouponsController.getNextCouponCodeByType(ctx, 50, CouponUsers.UNKNOWN, null));
    }

    @Test(timeout = 120000)
    public void theUpdateCheckQueuesTheCloudsRules() throws Exception {
        TavoloActivityTest start = new TavoloActivityTest();
        start.setUp();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // the state of the last update that activation leaves
            it.brasabex.mobipos.database.DBHandler.getInstance(ctx).insertLastUpdate(new it.brasabex.mobipos.models.LastUpdate(1, "", "", "",
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), false);
            CouponsController.initialize();
            ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
            try {
                // This has no bound of its own. Only the 120 s test timeout stops it if the update
                // check never queues a rule.
                while (CouponsController.getCouponsToCheck(true, CouponUsers.UNKNOWN, ctx).length() == 0) {
                    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            } finally {
                service.destroy();
            }
            // The rule from the update check needs a sale of at least 20, since 19.99 gets
            // nothing. Its code starts with BENV, and it has a value of 5.
            assertNull(CouponsController.getNextCouponCodeByType(ctx, 19.99, CouponUsers.UNKNOWN, null));
            CouponRegolaGenerazione c = CouponsController.getNextCouponCodeByType(ctx, 20, CouponUsers.UNKNOWN, null);
            assertTrue(c.getCodice(), c.getCodice().startsWith("BENV"));
            assertEquals(5, c.getValore(), 0.001);
            assertEquals("BUONO SCONTO", c.getIntestazioneConfigurazione().getRow1().getText());
        } finally {
            start.tearDown();
        }
    }
}
