/*
 * Checks ProductPesoImportDialog for a product sold by weight, first with the weight typed on its
 * keypad and then with the weight read from a scale served on a local port. Both dialogs share one
 * product, one till and a price of 12.0 a kilo. The quantity is therefore the weight, and the
 * amount is the weight times 12.
 */
package it.brasabex.mobipos.dialogs.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.controllers.WaageControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Utils;
import it.brasabex.stubs.scales.WaageStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A product sold by weight: the weight typed on the dialog's keypad, or read from the scale (the
 * stand-in) with its key, at its price a kilo gives the line's quantity and amount.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductPesoImportDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test(timeout = 60000)
    public void theWeightTypedOnTheKeypadOrReadFromTheScaleGivesQuantityAndAmount() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // try-with-resources closes the scale when the test ends, pass or fail; the till from
        // WaageControllerTest.puntoCassa is given its port.
        try (WaageStandIn scale = new WaageStandIn()) {
            PuntoCassa pc = WaageControllerTest.puntoCassa(activity, scale.getPort());
            db.importSyncFile("prodotti.json", "[{\"id\":60,\"codice\":\"FOR\",\"descrizione\":\"FORMAGGIO\",\"tipo_di_vendita\":1}]");
            Prodotto formaggio = db.getProductById(60, 0, 1);
            Listino listino = new Listino(1, "Listino base", 0, 0, 0, 0, 1, 2, 1);

            // The PriceListino sets the price a kilo at 12.0, used again for the second dialog.
            ProductPesoImportDialog dialog = new ProductPesoImportDialog(activity, formaggio, pc, new PriceListino(listino, 12.0), null, null);
            dialog.show();
            shadowOf(Looper.getMainLooper()).idle();
            // Keys 0 . 3 5 0 enter 0.350 kg; at 12.0 a kilo that gives 0.350 × 12.0 = 4.20.
            for (int key : new int[]{R.id.zero, R.id.separetor, R.id.three, R.id.five, R.id.zero})
                dialog.findViewById(R.id.calculatorView).findViewById(key).performClick();
            dialog.findViewById(R.id.pesoSeleziona).performClick();
            // Selecting the weight should close the dialog; if it stays open, the message shows
            // what the display holds.
            assertFalse(((TextView) dialog.findViewById(R.id.txtDigit)).getText().toString(), dialog.isShowing());
            assertEquals(0.350, dialog.getQtyTot(), 0.0001);
            assertEquals(4.20, dialog.getPrezzoTot(), 0.001);

            // The scale will report 0.5 kg, so the second dialog must give 0.5 × 12.0 = 6.00.
            scale.setWeight(0.5);
            ProductPesoImportDialog weighed = new ProductPesoImportDialog(activity, formaggio, pc, new PriceListino(listino, 12.0), null, null);
            weighed.show();
            weighed.findViewById(R.id.bilancia).performClick();
            // Waits until the scale has recorded something in prices and the display shows a
            // non-zero weight, the sign that the reading has come back.
            while (scale.prices.isEmpty() || Utils.zeroIfNullOrEmpty(((TextView) weighed.findViewById(R.id.txtDigit)).getText().toString()) == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            weighed.findViewById(R.id.pesoSeleziona).performClick();
            assertEquals(0.5, weighed.getQtyTot(), 0.0001);
            assertEquals(6.00, weighed.getPrezzoTot(), 0.001);
        }
    }
}
