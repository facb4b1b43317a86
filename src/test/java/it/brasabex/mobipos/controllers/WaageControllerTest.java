package it.brasabex.mobipos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.mobipos.models.waage.WaageResponse;
import it.brasabex.stubs.scales.WaageStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaageControllerTest {
    /**
     * A new server is made for each test and closed in tearDown, so its recorded lists start
     * empty.
     */
    private WaageStandIn scale;
    private Context context;
    private PuntoCassa pc;
    private WaageController waage;

    @Before
    public void setUp() throws Exception {
        scale = new WaageStandIn();
        context = RuntimeEnvironment.getApplication();
        pc = puntoCassa(context, scale.getPort());
        waage = new WaageController(context);
    }

    @After
    public void tearDown() throws Exception {
        scale.close();
    }

    /**
     * The till of the cloud stand-in's seed, as the sync file brings it, with its scale (and the
     * scale's display) at the stand-in.
     */
    public static PuntoCassa puntoCassa(Context context, int portaBilancia) throws Exception {
        // acqPesoDiretto defaults to 0 here.
        return puntoCassa(context, portaBilancia, 0);
    }

    /** The same, reading the weight straight from the scale when a weighed product is tapped (acqPesoDiretto 1). */
    public static PuntoCassa puntoCassa(Context context, int portaBilancia, int acqPesoDiretto) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud/seed.json")), StandardCharsets.UTF_8));
        JSONObject cassa = seed.getJSONObject("tables").getJSONArray("casse").getJSONObject(0);
        cassa.put("ip_bilancia", "127.0.0.1").put("porta_bilancia", portaBilancia).put("display_bilancia", 1).put("codici_bilancia", 2).put("acq_peso_diretto", acqPesoDiretto);
        DBHandler db = DBHandler.getInstance(context);
        db.importSyncFile("casse.json", new JSONArray().put(cassa).toString());
        // The till is read back by the row's own id, whatever that id is in the seed.
        return db.getPuntoCassa(cassa.getInt("id"));
    }

    public static Prodotto prodottoAPeso(double prezzo) {
        return new Prodotto(9, "MEL", "Mele", "Mele", "MELE", 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0, 0, "", 1,
                null, 0, 0, 0, 1, 1, 0, 1, prezzo, "", 0, 0, 0, 0, "", 0, 0, 0);
    }

    @Test
    public void aWeighedProductIsReadAndItsDiscountedPriceSentToTheScale() {
        scale.setWeight(0.735);
        PromozioneProdotto promo = new PromozioneProdotto(false, PromozioneProdotto.TipoOfferta.OFFERTAPERCENTUALE, 0, 20);
        // With a 20% OFFERTAPERCENTUALE promotion, 3.50 becomes 2.80, which the scale receives as
        // "000280", six digits in hundredths. The weight 0.735 comes back as the received string,
        // and the scale gives one checksum answer, 0.
        WaageResponse response = waage.checkout02(pc, prodottoAPeso(3.50), promo, null);
        assertEquals("COMPLETED", response.getMessage());
        assertEquals("0.735", response.getReceivedString());
        assertEquals(Collections.singletonList(0), scale.checksumAnswers);
        // 3.50 less 20%
        assertEquals(Collections.singletonList("000280"), scale.prices);
        assertEquals(Collections.singletonList("MELE"), scale.descriptions);
    }

    @Test
    public void theTareIsTakenClearedAndPresetAndLocked() {
        scale.setWeight(0.150);
        // setTara returns the weight read as the tare, and the server then holds 0.150, compared
        // within 1e-9.
        assertEquals("0.150", waage.setTara(pc).getReceivedString());
        assertEquals(0.150, scale.getTara(), 1e-9);
        assertEquals("COMPLETED", waage.clearTara(pc).getMessage());
        assertEquals(0, scale.getTara(), 0);

        // Once a preset tare of 0.25 is locked, setTara answers BLOCKED_TARA, which
        // manageWaageError turns into the warning string. setZeroBalance still completes while the
        // tare is locked.
        assertEquals("COMPLETED", waage.setAndBloccaTaraPreimpostata(pc, 0.25).getMessage());
        assertEquals(0.25, scale.getTara(), 1e-9);
        assertTrue(scale.isTaraBloccata());
        WaageResponse blocked = waage.setTara(pc);
        assertEquals("BLOCKED_TARA", blocked.getMessage());
        assertEquals(context.getString(R.string.warning), waage.manageWaageError(blocked));
        assertEquals("COMPLETED", waage.setZeroBalance(pc).getMessage());
    }

    @Test
    public void theScalesErrorsReachTheCashier() throws Exception {
        scale.setWeight(0.735);
        // answerNext makes the scale's next reply "E05", which manageWaageError turns into the
        // bil13 string.
        scale.answerNext("E05");
        WaageResponse unstable = waage.checkout02(pc, prodottoAPeso(3.50), null, null);
        assertEquals(context.getString(R.string.bil13), waage.manageWaageError(unstable));

        // "0.735" checks to F: a reading that does not is refused and nothing is priced
        scale.answerNext("0.7350");
        assertEquals("INVALID_CHECKSUM", waage.checkout02(pc, prodottoAPeso(3.50), null, null).getMessage());
        // The scale records its checksum answer on its own, so the loop waits up to 50 × 20 ms = 1
        // s for it. The answer must then be 1, and no price may have been sent.
        for (int i = 0; i < 50 && scale.checksumAnswers.isEmpty(); i++)
            Thread.sleep(20);
        assertEquals(Collections.singletonList(1), scale.checksumAnswers);
        assertTrue(scale.prices.isEmpty());

        // no scale listens on port 1 (a closed ephemeral port could connect the socket to itself)
        WaageResponse unreachable = waage.setTara(puntoCassa(context, 1));
        // The connection fails, the controller reports EXCEPTION, and manageWaageError turns that
        // into the waage4 string. puntoCassa rewrote the stored till row with port 1, while pc
        // still holds the old port.
        assertEquals("EXCEPTION", unreachable.getMessage());
        assertEquals(context.getString(R.string.waage4), waage.manageWaageError(unreachable));
    }
}
