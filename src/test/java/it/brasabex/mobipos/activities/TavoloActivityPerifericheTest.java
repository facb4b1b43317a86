package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.WaageControllerTest;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.services.SyncService;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.stubs.printers.SF20StandIn;
import it.brasabex.stubs.scales.WaageStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * The counter with a scale on the network (the stand-in): a weighed product tapped is priced by the
 * weight on the plate (the customer display shows the weight and the price per kg), or by an
 * amount typed (shown on the scale's display), or by a weight typed in the weight dialog (the
 * customer display shows it with the price per kg), and the scale keys take, clear, lock and
 * unlock the tare and zero the scale.
 * With a second screen, the customer sees the bill being made and its total; with the display of
 * the Axon fiscal printer (the SF20 stand-in), each row added.
 */
@RunWith(RobolectricTestRunner.class)
public class TavoloActivityPerifericheTest {

    private final TavoloActivityTest start = new TavoloActivityTest();
    private WaageStandIn scale;

    @Before
    public void setUp() throws Exception {
        start.setUp();
        scale = new WaageStandIn();
    }

    @After
    public void tearDown() throws Exception {
        scale.close();
        start.tearDown();
    }

    /**
     * The counter with the scale, MELE sold by weight at 3,50/kg, and a customer display that shows
     * the row with the scale's fields; acqPesoDiretto 1 reads the weight straight from the scale
     * when the product is tapped, 0 asks it in the weight dialog.
     */
    private TavoloActivity counterWithScale(int acqPesoDiretto) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        assertEquals(acqPesoDiretto, WaageControllerTest.puntoCassa(context, scale.getPort(), acqPesoDiretto).getTipoAcquisizionePeso());
        MobiPOSApplication.resetPc(context);
        db.importSyncFile("prodotti.json", "[{\"id\":9,\"codice\":\"MEL\",\"descrizione\":\"Mele\",\"descrizione_scontrino\":\"MELE\",\"id_iva\":1,\"tipo_di_vendita\":1}]");
        db.importSyncFile("prezzi.json", "[{\"id\":9,\"id_prodotto\":9,\"id_listino\":1,\"prezzo\":3.5}]");
        // the customer display shows the row with the scale's fields
        db.getWritableDatabase().execSQL("UPDATE tb_punti_cassa SET presentation_display = 1, presentation_display_mode = 2, presentation_display_quadrant = 1");
        MobiPOSApplication.resetPc(context);
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w480dp-h320dp", 2))).setFlags(Display.FLAG_PRESENTATION);
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test(timeout = 120000)
    public void theScaleWeighsTheProductAndItsKeysWork() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = counterWithScale(1);

        scale.setWeight(0.735);
        activity.doOneClick(db.getProductById(9, 0, 1));
        until(() -> !db.getMovimentBy(0, 0, 1).isEmpty());
        MovimentoRisto riga = db.getMovimentBy(0, 0, 1).toValueList().get(0);
        assertEquals(0.735, riga.getQty(), 1e-9);
        assertEquals(2.57, db.getTotaleTavolo(0, 0, 1), 0.001);
        idle();
        assertEquals("0,735", ((TextView) activity.presentationDisplay.findViewById(R.id.peso)).getText().toString());
        assertEquals("3,50", ((TextView) activity.presentationDisplay.findViewById(R.id.prezzoAlKg)).getText().toString());

        scale.setWeight(0.150);
        activity.findViewById(R.id.btnTara).performClick();
        until(() -> activity.getTaraByTaraObj() == 0.150);
        activity.findViewById(R.id.btnClearTara).performClick();
        until(() -> activity.getTaraByTaraObj() == 0 && scale.getTara() == 0);

        scale.setWeight(0.250);
        activity.findViewById(R.id.btnTara).performClick();
        until(() -> activity.getTaraByTaraObj() == 0.250);
        activity.findViewById(R.id.btnBloccaTara).performClick();
        until(() -> activity.getTaraObj().isBloccaTara());
        assertTrue(scale.isTaraBloccata());
        activity.findViewById(R.id.btnBloccaTara).performClick();
        until(() -> !activity.getTaraObj().isBloccaTara() && !scale.isTaraBloccata());

        activity.findViewById(R.id.btnZeroBalance).performClick();
        until(() -> scale.getWeight() == 0);

        // an amount typed before the tap: the weight is worked out from it and shown on the scale's display
        ((TextView) activity.findViewById(R.id.digits)).setText("7");
        activity.doOneClick(db.getProductById(9, 0, 1));
        until(() -> scale.descriptions.size() == 2);
        assertEquals(2.0, db.getMovimentBy(0, 0, 1).toValueList().get(1).getQty(), 1e-9);
        assertEquals("MELE", scale.descriptions.get(1));
    }

    @Test(timeout = 120000)
    public void aLockedTareTheScaleRefusesAtTheStartIsNotShownAsSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 0,250 kg locked at the last sale: the counter sends it back to the scale, which answers an error
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(Parameters.STORED_TARA, Double.doubleToLongBits(0.25))
                .putBoolean(Parameters.STORED_TARA + "_BLOCCATA", true).commit();
        scale.answerNext("E05");
        TavoloActivity activity = counterWithScale(1);
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomProgressDialog && d.isShowing()));
        assertEquals(context.getString(R.string.bil01), ((TextView) activity.findViewById(R.id.btnTara)).getText().toString());
        assertEquals(0, activity.getTaraByTaraObj(), 0);
    }

    @Test(timeout = 120000)
    public void aWeightTypedInTheDialogShowsWithItsPricePerKgOnTheCustomerDisplay() throws Exception {
        DBHandler db = DBHandler.getInstance(RuntimeEnvironment.getApplication());
        TavoloActivity activity = counterWithScale(0);

        activity.doOneClick(db.getProductById(9, 0, 1));
        idle();
        android.app.Dialog peso = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) peso.findViewById(R.id.txtDigit)).setText("1,250");
        peso.findViewById(R.id.pesoSeleziona).performClick();
        until(() -> !db.getMovimentBy(0, 0, 1).isEmpty());
        idle();
        assertEquals(1.250, db.getMovimentBy(0, 0, 1).toValueList().get(0).getQty(), 1e-9);
        assertEquals("1,250", ((TextView) activity.presentationDisplay.findViewById(R.id.peso)).getText().toString());
        assertEquals("3,50", ((TextView) activity.presentationDisplay.findViewById(R.id.prezzoAlKg)).getText().toString());
    }

    @Test(timeout = 120000)
    public void theCustomerDisplayListsTheSale() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        JSONObject cassa = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getJSONObject("tables").getJSONArray("casse").getJSONObject(0);
        db.importSyncFile("casse.json", new JSONArray().put(cassa.put("presentation_display", 1)).toString());
        MobiPOSApplication.resetPc(context);
        // a second screen plugged in (external: type 2)
        int schermo = ShadowDisplayManager.addDisplay("w480dp-h320dp", 2);
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(schermo)).setFlags(Display.FLAG_PRESENTATION);
        Intent intent = new Intent(context, TavoloActivity.class);
        intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
        intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
        TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
        idle();

        activity.doOneClick(db.getProductById(1, 0, 1));
        activity.doOneClick(db.getProductById(2, 0, 1));
        idle();

        RecyclerView righe = activity.presentationDisplay.getListView();
        assertEquals(2, righe.getAdapter().getItemCount());
        assertEquals("2,70", ((TextView) activity.presentationDisplay.findViewById(R.id.totaleVendita)).getText().toString());
    }

    @Test(timeout = 120000)
    public void aRowAddedShowsOnTheAxonDisplay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBHandler db = DBHandler.getInstance(context);
        JSONObject cassa = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8))
                .getJSONObject("tables").getJSONArray("casse").getJSONObject(0);
        db.importSyncFile("casse.json", new JSONArray().put(cassa.put("id_modello_ecr", 13).put("display", 1)).toString());
        MobiPOSApplication.resetPc(context);
        try (SF20StandIn sf20 = new SF20StandIn()) {
            // the service login starts writes the display lines on the printer
            ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
            Intent intent = new Intent(context, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", new Tavolo(0, "Banco", 0, 0, 0, 1, 0, 0, 0, 0, 0));
            intent.putExtra("SRZ_OBJ_CASSIERE", db.getFirstCassiere());
            TavoloActivity activity = Robolectric.buildActivity(TavoloActivity.class, intent).setup().get();
            // the screen loads its keys, categories and products first
            TavoloActivityTest.awaitWorkers();

            activity.doOneClick(db.getProductById(1, 0, 1));
            String riga = "7/0/1/" + db.getProductById(1, 0, 1).getDescrizioneScontrino();
            until(() -> sf20.commands().stream().anyMatch(c -> c.startsWith(riga)));
            sync.destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        while (!done.call()) {
            idle();
            Thread.sleep(20);
        }
    }
}
