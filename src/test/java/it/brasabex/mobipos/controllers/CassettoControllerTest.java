/*
 * Runs one cash payment through CassettoController against a device object for each drawer model,
 * all through the shared pay helper. pay prepares the till and the drawer's float, then waits for
 * the payment dialog to enable its cancel key. It then inserts a 20 note or presses cancel, and
 * waits for a listener callback. Each test compares the callback's text and the drawer's final
 * total against one expected string. stop holds the running device's shutdown so tearDown can
 * always call it.
 */
package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.ShadowInsecureSocketFactory;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.dialogs.drawer.DrawerInventoryDialogTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.stubs.drawers.AutomatiCashStandIn;
import it.brasabex.stubs.drawers.CashBox;
import it.brasabex.stubs.drawers.CashMaticStandIn;
import it.brasabex.stubs.drawers.CashlogyStandIn;
import it.brasabex.stubs.drawers.CimaStandIn;
import it.brasabex.stubs.drawers.GloryStandIn;
import it.brasabex.stubs.drawers.PagAmicoStandIn;
import it.brasabex.stubs.drawers.SafeMoneyStandIn;

/**
 * A cash sale of 12.50 paid with a 20 euro note through the drawer the till is set to, started as
 * the payments dialog starts it: the drawer keeps the 12.50 of the sale (on 7.50 it held) and gives 7.50 change;
 * a payment the cashier cancels leaves the drawer as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInsecureSocketFactory.class)
public class CassettoControllerTest {
    /**
     * A no-op by default, so tearDown can run stop even when a test fails before it assigns its
     * device's stop.
     */
    private Runnable stop = () -> { };

    private final TavoloActivityTest start = new TavoloActivityTest();

    @Before
    public void setUp() throws Exception {
        start.setUp();
    }

    @After
    public void tearDown() throws Exception {
        stop.run();
        // This runs after every test, not only the Glory one. It sits after the device stops and
        // before the activity setup is torn down.
        GloryCashRegister.resetIstance();
        start.tearDown();
    }

    /** Sets the till to the drawer, pays 12.50 with a 20 note (inserted by insert, or the cashier cancels when null) and returns the result. */
    private String pay(int modello, String ip, int porta, String user, String password, CashBox box, IntConsumer insert) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DBHandler db = DrawerInventoryDialogTest.tillWithDrawer(modello, ip, user, password, "cassetto_automatico_porta", porta);
        box.insert(500, 1);
        box.insert(200, 1);
        // The float is 500 + 200 + 50 = 750 cents, the 7.50 the drawer needs to give change on a
        // 20 note for a 12.50 sale.
        box.insert(50, 1);
        Cassiere cassiere = db.getFirstCassiere();

        // Each callback writes its own text here. If no callback fires, the value stays null, and
        // the returned string then starts with "null".
        AtomicReference<String> esito = new AtomicReference<>();
        ProgressCustomDialogCassetto progress = new ProgressCustomDialogCassetto(activity, 12.50, 0, false);
        new CassettoController(activity, cassiere, progress, 12.50, 12.50, new CassettoController.PagamentoListner() {
            public void CompletePagamento(double importo, double resto) { esito.set("incassati " + importo + ", non erogati " + resto); }
            public void CassettoNonPronto() { esito.set("non pronto"); }
            public void ShowPopUpMessage(String msg, View.OnClickListener listener) { esito.set("popup " + msg); }
            public void ErrorPagamento(String msg, DialogType dialogType, boolean showPos) { esito.set("errore " + msg); }
            public void CancelPagamento() { esito.set("annullato"); }
            public void RimuovereMonete() { }
            public void ResetCassetto(boolean stampaOrario) { esito.set("reset"); }
        }, true);
        // the customer pays once the drawer has taken the payment (the cancel button turns on)
        for (int i = 0; i < 100 && !progress.findViewById(R.id.btOperation1).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(500);
        if (insert != null)
            insert.accept(2000);
        else
            progress.performClickButton1();
        // Waits at most 400 × 50 ms = 20 s for a callback, idling the main looper each round so
        // callbacks posted to it can run.
        for (int i = 0; i < 400 && esito.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After a paid sale the drawer holds 750 + 2000 - 750 change = 2000 cents. After a cancel
        // it still holds the 750 float.
        return esito.get() + ", cassetto " + box.total();
    }

    /**
     * Takes the amount in cents and may throw a checked exception, so device::insert fits here
     * where java.util.function.IntConsumer would not.
     */
    interface IntConsumer { void accept(int cents) throws Exception; }

    @Test(timeout = 60000)
    public void glory() throws Exception {
        GloryStandIn device = new GloryStandIn("cassa", "pwd");
        stop = device::stop;
        // a Glory payment that ends well is completed by the GloryService's events, not by the worker
        assertEquals("null, cassetto 2000", pay(2, "127.0.0.1:" + device.start(), 0, "cassa", "pwd", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void cima() throws Exception {
        CimaStandIn device = new CimaStandIn("1", "app");
        stop = device::stop;
        // "incassati 20.0" is the 20 note taken in, and "non erogati 0.0" means all 7.50 of change
        // was paid out.
        assertEquals("incassati 20.0, non erogati 0.0, cassetto 2000", pay(4, "127.0.0.1:" + device.start(0), 0, "", "app", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void cashLogy() throws Exception {
        CashlogyStandIn device = new CashlogyStandIn();
        stop = device::stop;
        // Cashlogy gets a bare IP and its port through the porta argument. The other models put
        // "host:port" in the IP and pass 0.
        assertEquals("incassati 20.0, non erogati 0.0, cassetto 2000", pay(7, "127.0.0.1", device.start(0), "", "", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void cashMatic() throws Exception {
        CashMaticStandIn device = new CashMaticStandIn("app-1");
        stop = device::stop;
        assertEquals("incassati 20.0, non erogati 0.0, cassetto 2000", pay(3, "127.0.0.1:" + device.start(0), 0, "", "app-1", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void automaticCash() throws Exception {
        AutomatiCashStandIn device = new AutomatiCashStandIn();
        stop = device::stop;
        assertEquals("incassati 20.0, non erogati 0.0, cassetto 2000", pay(6, "127.0.0.1:" + device.start(0), 0, "", "", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void safeMoney() throws Exception {
        SafeMoneyStandIn device = new SafeMoneyStandIn("cassa", "pwd");
        stop = device::stop;
        assertEquals("incassati 20.0, non erogati 0.0, cassetto 2000", pay(8, "127.0.0.1:" + device.start(0), 0, "cassa", "pwd", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void pagAmico() throws Exception {
        PagAmicoStandIn device = new PagAmicoStandIn();
        // PagAmico is started on its fixed PORT before stop is set, and the IP passed to pay
        // carries no port.
        device.start(PagAmicoStandIn.PORT);
        stop = device::stop;
        assertEquals("incassati 20.0, non erogati 0.0, cassetto 2000", pay(5, "127.0.0.1", 0, "", "app", device.getBox(), device::insert));
    }

    @Test(timeout = 60000)
    public void cimaPaymentCancelledByTheCashier() throws Exception {
        CimaStandIn device = new CimaStandIn("1", "app");
        stop = device::stop;
        // Cancelling before any note goes in leaves the 750 float untouched.
        assertEquals("annullato, cassetto 750", pay(4, "127.0.0.1:" + device.start(0), 0, "", "app", device.getBox(), null));
    }
}
