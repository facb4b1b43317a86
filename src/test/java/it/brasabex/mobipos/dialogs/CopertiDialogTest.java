/*
 * Runs CopertiDialog against a till imported from the seed file and a table whose state is set
 * first. It presses the plus button twice and confirms. The room is built with a cover price of
 * 2.00. The test expects the counted covers to be stored for the table, and one bill line whose
 * quantity and total follow from that price.
 */
package it.brasabex.mobipos.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.SyncControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The covers of a table: the ones the waiter counts are charged on the bill at the room's cover
 * price and kept on the table's bill, so reopening the table does not ask for them again.
 */
@RunWith(RobolectricTestRunner.class)
public class CopertiDialogTest {

    @After
    public void tearDown() throws Exception {
        SyncControllerTest.resetDBHandler();
    }

    @Test
    public void countedCoversAreChargedAndKeptOnTheTablesBill() throws Exception {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DBHandler db = DBHandler.getInstance(activity);
        // The casse rows of the seed JSON are imported the way the sync writes them, so
        // getPuntoCassa(1) finds till 1.
        String seed = new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), "UTF-8");
        db.importSyncFile("casse.json", JsonParser.parseString(seed).getAsJsonObject().getAsJsonObject("tables").get("casse").toString());
        Tavolo tavolo = new Tavolo(5, "Tavolo 5", 0, 0, 0, 1, 0, 0, 0, 0, 0);
        db.updateStatoTavolo(1, tavolo.getId(), tavolo.getnConto());
        Cassiere cassiere = new Cassiere(new JSONObject().put("id", 1).put("nominativo", "Anna"));

        CopertiDialog dialog = new CopertiDialog(activity, db.getPuntoCassa(1), 1, cassiere, tavolo, new Sala("Sala", 2.00, 1, 1, 0));
        dialog.show();
        // Two presses are expected to give 3 covers, so the count starts at 1.
        dialog.findViewById(R.id.btnPiuCoperti).performClick();
        dialog.findViewById(R.id.btnPiuCoperti).performClick();
        dialog.findViewById(R.id.btnConfermaCoperti).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(dialog.isIserted());
        // The room argument is 0 here and in the line query below.
        assertEquals(3, db.getCopertiFromTavoloAndSala(tavolo.getId(), 0, tavolo.getnConto(), false));
        List<MovimentoRisto> rows = db.getMovimentBy(tavolo.getId(), 0, tavolo.getnConto()).toValueList();
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).getQty(), 0.001);
        // 3 covers × 2.00 = 6.00.
        assertEquals(6.00, rows.get(0).getTotale(), 0.001);
    }
}
