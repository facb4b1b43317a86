/*
 * Runs PrelievoGlory against a GloryStandIn device whose box is seeded with one piece each of
 * 1000, 500, 200 and 50, a total of 1750. One test checks the amount taken out. The other checks
 * that the worker is refused while another session holds the drawer. The worker's code and message
 * are joined into "code:message" and compared as a string.
 */
package it.brasabex.mobipos.workers.drawers.glory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOccupyRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryOpenSessionRequest;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.configurazione.drawer.GloryConfiguration;
import it.brasabex.mobipos.models.model.ModelloCassetto;
import it.brasabex.stubs.drawers.GloryStandIn;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A withdrawal from the Glory drawer (the float taken out when a refund or a negative sale opens
 * the drawer), through the app's worker against the Glory stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class PrelievoGloryTest {
    private final GloryStandIn device = new GloryStandIn("cassa", "pwd");
    private Activity activity;
    private GloryConfiguration configuration;

    @Before
    public void setUp() throws Exception {
        // Resets the register singleton before the configuration points it at the new device port.
        GloryCashRegister.resetIstance();
        configuration = new GloryConfiguration(ModelloCassetto.GLORY_CI10, "127.0.0.1:" + device.start(), 0, "cassa", "pwd", 30, 0, false, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One piece of each value, 1750 in total, so both tests can tell what left the box.
        device.getBox().insert(1000, 1);
        device.getBox().insert(500, 1);
        device.getBox().insert(200, 1);
        device.getBox().insert(50, 1);
    }

    @After
    public void tearDown() {
        device.stop();
        GloryCashRegister.resetIstance();
    }

    /**
     * Waits until the callback has fired and returns "code:message"; an empty message gives "0:".
     */
    private String prelievo(double importo) throws InterruptedException {
        AtomicReference<String> esito = new AtomicReference<>();
        new PrelievoGlory(activity, configuration, importo, (code, message) -> esito.set(code + ":" + message)).execute();
        while (esito.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return esito.get();
    }

    @Test(timeout = 60000)
    public void withdrawalDispensesTheAmount() throws Exception {
        // 7.50 takes out 500 + 200 + 50 = 750, leaving the 1000 piece.
        assertEquals("0:", prelievo(7.50));
        assertEquals(1000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void drawerHeldByAnotherSessionIsReportedBusy() throws Exception {
        // Fetches the register for the same IP and uses it to open and occupy a session as "POS2"
        // before the worker runs.
        GloryCashRegister other = GloryCashRegister.getIstance(configuration.getIp());
        other.sendData(new GloryOpenSessionRequest("POS2", "cassa", "pwd"));
        other.sendData(new GloryOccupyRequest("POS2"));
        // The busy drawer still gives code 0 but with the drawerBusy message, and the box stays at
        // 1750.
        assertEquals("0:" + activity.getString(R.string.drawerBusy), prelievo(7.50));
        assertEquals(1750, device.getBox().total());
    }
}
