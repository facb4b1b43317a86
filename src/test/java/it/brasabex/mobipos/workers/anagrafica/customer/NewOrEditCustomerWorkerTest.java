/*
 * Saves a customer through NewOrEditCustomerWorker, reads it from the till's database and through
 * CheckCustomerByVatWorker, then saves an edit with the same id and checks both again. Setup and
 * teardown are those of TavoloActivityTest, called by hand, and both workers run as AsyncTasks
 * whose callbacks are awaited by idling the main looper until an AtomicReference is filled.
 */
package it.brasabex.mobipos.workers.anagrafica.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A customer saved from the till goes to the cloud stand-in and into the till's database, and is
 * then found by its VAT number; an edit changes the same customer in both.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrEditCustomerWorkerTest {

    /**
     * Used only for its setUp and tearDown, which prepare and clear the till and cloud state these
     * workers rely on.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = DBHandler.getInstance(activity);
        // Done after start.setUp() so the till the application hands out comes from the data that
        // setup wrote.
        MobiPOSApplication.resetPc(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Idles the main looper every 20 ms so callbacks posted there run; it only ends on a non-null
     * value, which is why found is reset before the second lookup.
     */
    private <T> T await(AtomicReference<T> result) throws InterruptedException {
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    /**
     * Returns only the result code; the message is dropped.
     */
    private int save(Cliente cliente) throws InterruptedException {
        AtomicReference<Integer> code = new AtomicReference<>();
        new NewOrEditCustomerWorker(activity, new Cassiere(new JSONObject()), cliente, true, (c, m) -> code.set(c)).execute();
        return await(code);
    }

    @Test(timeout = 60000)
    public void customerSavedIsFoundByVatAndEdited() throws Exception {
        Cliente cliente = new Cliente(new JSONObject().put("ragione_sociale", "Verdi Srl").put("piva", "01234567891").put("city", "Roma"));
        assertEquals(200, save(cliente));
        // The check reads cliente.getId() after saving, so it relies on the worker giving the
        // passed Cliente its new id.
        assertEquals("01234567891", db.getClienteById(cliente.getId()).getPiva());

        AtomicReference<JSONObject> found = new AtomicReference<>();
        // The VAT lookup passes its answer as a JSONObject, whose id must be the saved customer's.
        new CheckCustomerByVatWorker(activity, "01234567891", found::set).execute();
        assertEquals(cliente.getId(), await(found).getInt("id"));

        // Same id and VAT number with only the city changed, so this save is an edit of the first
        // customer.
        Cliente edited = new Cliente(new JSONObject().put("id", cliente.getId()).put("ragione_sociale", "Verdi Srl").put("piva", "01234567891").put("city", "Milano"));
        assertEquals(200, save(edited));
        assertEquals("Milano", db.getClienteById(cliente.getId()).getCity());
        found.set(null);
        new CheckCustomerByVatWorker(activity, "01234567891", found::set).execute();
        // The lookup now returns the new city, so the edit reached the same record the VAT search
        // finds.
        assertEquals("Milano", await(found).getString("city"));
    }
}
