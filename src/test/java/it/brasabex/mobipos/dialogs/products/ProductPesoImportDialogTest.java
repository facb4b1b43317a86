package it.brasabex.mobipos.dialogs.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.mobipos.models.products.Prodotto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A product sold by weight: the weight typed at its price a kilo gives the line's quantity and
 * amount.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductPesoImportDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void theWeightTypedGivesQuantityAndAmount() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        db.importSyncFile("casse.json", JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").get("casse").toString());
        db.importSyncFile("prodotti.json", "[{\"id\":60,\"codice\":\"FOR\",\"descrizione\":\"FORMAGGIO\",\"tipo_di_vendita\":1}]");
        Prodotto formaggio = db.getProductById(60, 0, 1);
        Listino listino = new Listino(1, "Listino base", 0, 0, 0, 0, 1, 2, 1);

        ProductPesoImportDialog dialog = new ProductPesoImportDialog(activity, formaggio, db.getPuntoCassa(1), new PriceListino(listino, 12.0), null, null);
        dialog.show();
        ((TextView) dialog.findViewById(R.id.txtDigit)).setText("0.350");
        dialog.findViewById(R.id.pesoSeleziona).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(0.350, dialog.getQtyTot(), 0.0001);
        assertEquals(4.20, dialog.getPrezzoTot(), 0.001);
    }
}
