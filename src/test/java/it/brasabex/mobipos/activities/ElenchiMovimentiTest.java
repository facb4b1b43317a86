package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import cloudstub.CloudServer;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;
import it.brasabex.mobipos.models.magazzino.CausaleMagazzino;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;

import it.brasabex.mobipos.workers.magazzino.SalvaMovimentoMagazzinoWorker;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lists a cashier opens show what the till and the cloud store: sales, invoices, waste, stock
 * movements, the receipts to put in a summary invoice (those marked for it), and the financial
 * report of the day (a sale of another day left out).
 */
@RunWith(RobolectricTestRunner.class)
public class ElenchiMovimentiTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private DBHandler db;
    private Cassiere cassiere;

    @After
    public void tearDown() {
        cloud.stop();
        SQLiteDatabase sql = db.getWritableDatabase();
        try (Cursor c = sql.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
            while (c.moveToNext())
                sql.delete(c.getString(0), null, null);
        }
        MobiPOSApplication.resetAo(RuntimeEnvironment.getApplication());
    }

    private static Venban venban(int numero, double totale) {
        String data = "2026-12-17 09:15:00";
        return new Venban(0L, 1, 1, numero, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 1, totale, 0, 1, 1, "SC", "", totale, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start(0, Paths.get("stubs/cloud/seed.json"));
        db = DBHandler.getInstance(context);
        db.newActivation(new ActivationObject("Mario", "Rossi", "Bar Centrale S.r.l.", 1, 1, 1, 0, 0, 0, "2099-12-31", "2026-01-01", "demo", 0, 0,
                cloud.getEndpoint(), 0, 0, 0, 0, 0, 0, 0, "", 0, 0, "demo", "", 0, 0, 0), false);
        MobiPOSApplication.resetAo(context);
        File zip = new File(FileManagerController.getInstance(context).getSyncZip(FileManagerController.SyncData.FIRST_TIME));
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(cloud.getEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "1/1/1/full/first-data.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(0, SyncController.syncByFile(MobiPOSApplication.getAo(context), context, FileManagerController.SyncData.FIRST_TIME, null, ""));
        MobiPOSApplication.resetPv(context);
        MobiPOSApplication.resetPc(context);
        cassiere = db.getCassiereSync(1, "1234", false);
    }

    private void await(RecyclerView list, int count) throws InterruptedException {
        while (list.getAdapter() == null || list.getAdapter().getItemCount() < count) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Intent intent(Class<?> activity) {
        return new Intent(context, activity).putExtra("SRZ_OBJ_CASSIERE", cassiere);
    }

    @Test(timeout = 60000)
    public void storedSalesAreListed() throws Exception {
        db.newVenban(venban(1, 10));
        db.newVenban(venban(2, 22.5));
        MovimentiVenbanActivity activity = Robolectric.buildActivity(MovimentiVenbanActivity.class, intent(MovimentiVenbanActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        await(list, 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test(timeout = 60000)
    public void storedInvoiceIsListed() throws Exception {
        db.importSyncFile("clienti.json", "[{\"id\": 4, \"descrizione\": \"Verdi Srl\"}]");
        long id = db.newVenban(venban(3, 50));
        db.newFattura(new Fattura(3, 1, 1, 1, 8, 4, "A", "17/12/2026", 0, id, 50, "", 0, 1, 0, "10:00", 0, 0,
                new FtPaData(new RiferimentoAmministrativo("", "", false), new RiferimentoContratto("", "", "", "", "", "")), "", false));
        FattureActivity activity = Robolectric.buildActivity(FattureActivity.class, intent(FattureActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test(timeout = 60000)
    public void storedWasteIsListed() throws Exception {
        Scarto scarto = new Scarto(0L, 1, DateController.internToday(), 0, "Mario Rossi", new ScartoCausale(1, ""));
        ArrayList<ScartoRiga> righe = new ArrayList<>();
        righe.add(new ScartoRiga(0L, 1, "Cornetto", "PZ", 1, 2, 2.4, "VE"));
        scarto.setRigheScarto(righe);
        db.newScarto(scarto);
        MovimentiScartoActivity activity = Robolectric.buildActivity(MovimentiScartoActivity.class, intent(MovimentiScartoActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test(timeout = 60000)
    public void financialReportOfTodaySumsItsSales() throws Exception {
        RapportoFinanziarioActivity.itemRapporto = null;
        Venban oggi = venban(4, 12.5);
        oggi.setData(DateController.internToday());
        db.newVenban(oggi);
        Venban altroGiorno = venban(5, 100);
        altroGiorno.setData("2026-03-02 10:00:00");
        db.newVenban(altroGiorno);
        RapportoFinanziarioActivity activity = Robolectric.buildActivity(RapportoFinanziarioActivity.class, intent(RapportoFinanziarioActivity.class)).setup().get();
        while (RapportoFinanziarioActivity.itemRapporto == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(12.5, RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotaleEuroScontrini(), 0.001);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, pager.getAdapter().getCount() > 0);
    }

    @Test(timeout = 60000)
    public void stockMovementInTheCloudIsListed() throws Exception {
        ArrayList<ProdottoMovimentoMagazzino> prodotti = new ArrayList<>();
        prodotti.add(new ProdottoMovimentoMagazzino(1, "CAF", "Caffè", "PZ", 1, 10, 0.5, 5, 0));
        AsyncTask<Void, ?, ?> salva = new SalvaMovimentoMagazzinoWorker(context, null, MobiPOSApplication.getPv(context), cassiere,
                new MovimentoMagazzino(DateController.internTodayDate(), new CausaleMagazzino(1, "Carico da fornitore", 1), 1, DateController.internTodayDate(),
                        "A", "", 7, prodotti, "Mario"), null, null).execute();
        while (salva.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        MovimentiMagazzinoActivity activity = Robolectric.buildActivity(MovimentiMagazzinoActivity.class, intent(MovimentiMagazzinoActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test(timeout = 60000)
    public void receiptToInvoiceIsListedForTheSummaryInvoice() throws Exception {
        String data = DateController.internToday();
        db.newVenban(new Venban(0L, 1, 1, 6, 1, 30, 0, 0, 0, 0, 0, 1, data, data, data, 1, 30, 0, 1, 1, "SC", "", 30, 0, 1, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "RSSMRA80A01H501U", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        db.newVenban(venban(7, 9));
        FatturaRiepilogativaActivity activity = Robolectric.buildActivity(FatturaRiepilogativaActivity.class, intent(FatturaRiepilogativaActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        await(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
