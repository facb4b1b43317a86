/*
 * Checks what PresentationDisplay, the customer-facing screen on a second display, shows during a
 * weighed sale. The helper show() sets the till's display options on the first row of the seed's
 * casse table, activates the till with it and opens the screen on a display added through
 * ShadowDisplayManager. One test writes a weighed row and the sale totals, then a total with no
 * change. The other sets quadrant 0 and expects the sale in the first quadrant.
 */
package it.brasabex.mobipos.display;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.View;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.TaraObj;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PresentationDisplayTest {

    @Test
    public void theCustomerSeesTheWeighedRowTheTotalAndTheChange() throws Exception {
        // customer display in the first quadrant, with the scale's fields
        PresentationDisplay screen = show(1);

        // A 0.735 kg row at 3.50 a kilo with 0.05 tare; 0.735 × 3.50 = 2.5725, carried as the
        // row's total of 2.57.
        MovimentoRisto riga = new MovimentoRisto(9, 1, 0, 1, 1, 0, 0, 0, 0, 0, "P", "Mele", "MELE", "", "",
                0, 0.735, 3.50, 3.50, 2.57, "", "", "", 1, 0, 0, 0.05, 0, 0, "", 0, "", 0, 0, 0, false, 0);
        screen.WriteLinePresentationDisplay(new PresentationDisplayRow(riga), new TaraObj(0.05, false), 0.735, 3.50);
        screen.WriteTotaleVendita(5.00, 2.43);
        // Runs queued main-looper work so the texts are in place before they are read.
        ShadowLooper.idleMainLooper();

        assertEquals("Mele", text(screen, R.id.descrizione));
        // Numbers are written with a comma, the tare and weight with three decimals and money with
        // two.
        assertEquals("0,050", text(screen, R.id.tara));
        assertEquals("0,735", text(screen, R.id.peso));
        assertEquals("3,50", text(screen, R.id.prezzoAlKg));
        assertEquals("2,57", text(screen, R.id.totale));
        assertEquals("5,00", text(screen, R.id.totaleVendita));
        // The change is the 5.00 paid minus the 2.57 total, which is 2.43.
        assertEquals("2,43", text(screen, R.id.totaleResto));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quadrantOne).getVisibility());

        // no change to give: its row goes
        screen.WriteTotaleVendita(2.57, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.llResto).getVisibility());
        screen.dismiss();
    }

    @Test
    public void aQuadrantOutsideOneToFourShowsTheSaleInTheFirst() throws Exception {
        PresentationDisplay screen = show(0);
        screen.WriteTotaleVendita(5.00, 2.43);
        assertEquals("5,00", text(screen, R.id.totaleVendita));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quadrantOne).getVisibility());
        screen.dismiss();
    }

    /** The till after activation and first sync, its customer display in the given quadrant. */
    private static PresentationDisplay show(int quadrant) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8));
        JSONObject cassa = seed.getJSONObject("tables").getJSONArray("casse").getJSONObject(0);
        // Turns the display on with mode 2 and the quadrant under test, and sets codici_bilancia
        // to 2, on the till row imported next.
        cassa.put("presentation_display", 1).put("presentation_display_mode", 2).put("presentation_display_quadrant", quadrant).put("codici_bilancia", 2);
        DBHandler db = DBHandler.getInstance(context);
        db.importSyncFile("casse.json", new JSONArray().put(cassa).toString());
        // Activates the till with that row's id; the other arguments are fixed values the tests
        // don't read.
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar", 1, 1, cassa.getInt("id"), 0, 1, 0, "", "", "", 0, 0,
                "http://127.0.0.1", 0, 1, 0, 0, 0, 0, 0, "", 0, 0, "", "", 0, 0, 0), false);
        // Resets the application's activation and till objects so the ones built from the new data
        // are used.
        MobiPOSApplication.resetAo(context);
        MobiPOSApplication.resetPc(context);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Adds a second simulated display of 480 by 320 dp for the screen to open on.
        int displayId = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        PresentationDisplay screen = new PresentationDisplay(activity, activity.getSystemService(DisplayManager.class).getDisplay(displayId));
        screen.show();
        return screen;
    }

    private static String text(PresentationDisplay screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
