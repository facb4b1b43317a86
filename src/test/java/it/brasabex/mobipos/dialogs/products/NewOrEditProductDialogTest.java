package it.brasabex.mobipos.dialogs.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;


import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.TavoloActivityTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * A product added from the sale screen's grid: the cloud stand-in gives it its id and the till
 * keeps it with its price in the list in use and its barcode, so the grid and the scanner find it,
 * and so does the cloud, from which another till's sync brings it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewOrEditProductDialogTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private Activity activity;
    private DBHandler db;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        db = DBHandler.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    @Test(timeout = 60000)
    public void newProductIsKeptWithItsPriceAndBarcode() throws Exception {
        NewOrEditProductDialog dialog = new NewOrEditProductDialog(activity, new Cassiere(new JSONObject().put("id", 1)), null, db.getListinoById(1), null);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.edtCodiceProdotto)).setText("TOR");
        ((EditText) dialog.findViewById(R.id.edtDescrizioneProdotto)).setText("TORTA");
        ((EditText) dialog.findViewById(R.id.edtPrezzoProdotto)).setText("3,50");
        ((EditText) dialog.findViewById(R.id.edtBarcodeProdotto)).setText("8009876543210");
        dialog.findViewById(R.id.btnSalvaProdotto).performClick();

        while (dialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Prodotto prodotto = db.getProductByBarcodeOrCodart("8009876543210", 0, 1, false);
        assertNotNull(prodotto);
        assertEquals("TOR", prodotto.getCodice());
        assertEquals("TORTA", prodotto.getDescrizione());
        assertEquals(3.50, prodotto.getPrice(), 0.001);
        assertEquals(1, prodotto.getIdIva());
        assertFalse(dialog.isShowing());
        // the cloud keeps it with its price: another till's first sync brings it as it was saved
        db.getWritableDatabase().delete(it.brasabex.mobipos.database.prodotti.PrezziTable.TABLE_NAME, null, null);
        TavoloActivityTest.sync(2);
        assertEquals(3.50, db.getProductByBarcodeOrCodart("8009876543210", 0, 1, false).getPrice(), 0.001);
    }
}
