/*
 * Robolectric tests that seed the DBHandler with sales, invoices, waste and stock movements, then
 * open each list screen with the cashier in its intent and check rows, filters, detail dialogs, a
 * reprint and the financial report. Every test is wrapped by the setUp and tearDown of a
 * TavoloActivityTest instance, and setUp then reloads the till and looks up the cashier. Work that
 * finishes later is awaited by idling the main looper in 20 ms steps until a condition holds. Each
 * loop ends only when that condition holds or the test's 60 second timeout fails it.
 */
package it.brasabex.mobipos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.guielementlibrary.DataTimePicker;
import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.dialogs.ftpa.ResetContatoreFatturaDialog;
import it.brasabex.mobipos.dialogs.magazzino.NewMovimentoMagazzinoDialog;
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
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.workers.magazzino.SalvaMovimentoMagazzinoWorker;
import it.brasabex.stubs.printers.EscPosPrinterStandIn;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lists a cashier opens show what the till and the cloud store: sales, invoices (found by
 * customer and reprinted; the credits left for e-invoices; the number after a counter reset), waste
 * (filtered by reason, with its detail), stock movements (of the dates chosen, with their products,
 * one deleted), the receipts to put in a summary invoice (those marked for it), and the financial
 * report of the day (a sale of another day left out, its payment forms on their tab).
 */
@RunWith(RobolectricTestRunner.class)
public class ElenchiMovimentiTest {
    /**
     * The Robolectric application, used both for the database instance and for every intent built
     * here.
     */
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    /**
     * Used only for its setUp and tearDown, which run around every test in this class.
     */
    private final TavoloActivityTest start = new TavoloActivityTest();
    /**
     * Both fields are filled in setUp and stay null until it runs.
     */
    private DBHandler db;
    private Cassiere cassiere;

    @After
    public void tearDown() throws Exception {
        start.tearDown();
    }

    /**
     * Builds a stored-ready sale with id 0, number numero and the same totale in its three total
     * positions, all three date fields set to one fixed timestamp; tests that need a sale of today
     * overwrite its date with setData afterwards.
     */
    private static Venban venban(int numero, double totale) {
        String data = "2026-12-17 09:15:00";
        return new Venban(0L, 1, 1, numero, 1, totale, 0, 0, 0, 0, 0, 1, data, data, data, 1, totale, 0, 1, 1, "SC", "", totale, 0, 0, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0);
    }

    @Before
    public void setUp() throws Exception {
        // Delegated first, so the database instance, the till reload and the cashier lookup below
        // all come after the shared preparation.
        start.setUp();
        db = DBHandler.getInstance(context);
        // Tests that edit tb_punti_cassa call this again after their UPDATE, before opening a
        // screen, so the screen reads the changed till.
        MobiPOSApplication.resetPc(context);
        // Cashier 1 looked up with this code; the result travels in every intent through intent().
        cassiere = db.getCassiereSync(1, "1234", false);
    }

    /**
     * Waits until the list has an adapter holding exactly count items, e.g. 2 right after opening
     * and then 1 after a filter; a count that never comes ends only through the test timeout.
     */
    private void await(RecyclerView list, int count) throws InterruptedException {
        // The null check is needed because the adapter is set only once the screen's load
        // finishes.
        while (list.getAdapter() == null || list.getAdapter().getItemCount() != count) {
            // Runs posted main-thread work such as load callbacks, while the sleep gives
            // background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Intent intent(Class<?> activity) {
        // Every screen here reads the cashier from the "SRZ_OBJ_CASSIERE" extra.
        return new Intent(context, activity).putExtra("SRZ_OBJ_CASSIERE", cassiere);
    }

    @Test(timeout = 60000)
    public void storedSalesAreListed() throws Exception {
        db.newVenban(venban(1, 10));
        db.newVenban(venban(2, 22.5));
        MovimentiVenbanActivity activity = Robolectric.buildActivity(MovimentiVenbanActivity.class, intent(MovimentiVenbanActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        // Two stored sales must give exactly two rows.
        await(list, 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Stores a 12.2 sale with one row of the same price, then an invoice with number numero,
     * series "A", the given customer and today's date in the Italian pattern, linked to that sale;
     * returns the sale's id.
     */
    private long fattura(int numero, int idCliente) {
        long id = db.newVenban(venban(numero, 12.2));
        String data = "2026-12-17 09:15:00";
        // Quantity 1 at 12.2, so the row matches the sale total.
        db.newVenbanRowAndUpdateRef(new VenbanRow(0, id, "VE", 1, 2, 0, 1, 0, 1, "", "", data, data, 0, 1, 12.2, 12.2, 12.2,
                "Tagliere di salumi", "TAGLIERE", 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0, false, 0));
        db.newFattura(new Fattura(numero, 1, 1, 1, numero, idCliente, "A", DateController.getItalianPatternData().format(new java.util.Date()), 0, id, 12.2, "", 0, 1, 0,
                "10:00", 0, 0, new FtPaData(new RiferimentoAmministrativo("", "", false), new RiferimentoContratto("", "", "", "", "", "")), "", false));
        return id;
    }

    @Test(timeout = 60000)
    public void invoiceFoundBySearchIsReprinted() throws Exception {
        // Two customers, ids 4 and 5; only id 4 carries a VAT number and company name, and only
        // its description contains the search text used below.
        db.importSyncFile("clienti.json", "[{\"id\": 4, \"descrizione\": \"Verdi Srl\", \"ragione_sociale\": \"Verdi Srl\", \"piva\": \"01234567891\"},"
                + " {\"id\": 5, \"descrizione\": \"Bianchi Snc\"}]");
        db.importSyncFile("pagamenti.json", "[{\"id\": 1, \"descrizione\": \"Rimessa diretta\", \"codice\": \"MP01\"}]");
        // Sets the TERMICA80 invoice model on the till; the resetPc after it makes the screen see
        // the change.
        db.getWritableDatabase().execSQL("UPDATE tb_punti_cassa SET id_modello_fattura = ?", new Object[]{ModelloFattura.TERMICA80.getId()});
        MobiPOSApplication.resetPc(context);
        // Invoice 8 goes to customer 4 and invoice 9 to customer 5, so the search keeps only
        // invoice 8.
        fattura(8, 4);
        fattura(9, 5);
        FattureActivity activity = Robolectric.buildActivity(FattureActivity.class, intent(FattureActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 2);

        // Opens the search dialog; applying it with the customer text should leave one row.
        activity.findViewById(R.id.action_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.txtCliente)).setText("Verdi");
        search.findViewById(R.id.apply).performClick();
        await(list, 1);
        // The reprint acts on the selected invoice, so the remaining row is tapped first.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Try-with-resources closes the printer object even when an assertion fails.
        try (EscPosPrinterStandIn printer = new EscPosPrinterStandIn()) {
            activity.findViewById(R.id.ristampaFattura).performClick();
            // Confirms the reprint question.
            ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
            // Printing finishes later, so the loop waits until the received bytes, read one byte
            // per character in ISO-8859-1, contain "Grazie".
            while (!new String(printer.received(), StandardCharsets.ISO_8859_1).contains("Grazie")) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            String ticket = new String(printer.received(), StandardCharsets.ISO_8859_1);
            // The ticket must show the customer name in capitals and "8/A", built from invoice
            // number 8 and series "A".
            assertTrue(ticket, ticket.contains("VERDI SRL") && ticket.contains("Fattura n. 8/A"));
        }
    }

    @Test(timeout = 60000)
    public void aProformaTillOffersNoCreditNoteForTheInvoiceTapped() throws Exception {
        // Marks every till as proforma; resetPc then reloads it.
        db.getWritableDatabase().execSQL("UPDATE tb_punti_cassa SET fattura_proforma = 1");
        MobiPOSApplication.resetPc(context);
        fattura(8, 4);
        FattureActivity activity = Robolectric.buildActivity(FattureActivity.class, intent(FattureActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // With the proforma flag the credit-note button stays hidden after the tap.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.notaCredito).getVisibility());
    }

    @Test(timeout = 60000)
    public void aDeletedInvoiceLeavesNoneSelectedForTheNextDelete() throws Exception {
        fattura(8, 4);
        fattura(9, 5);
        FattureActivity activity = Robolectric.buildActivity(FattureActivity.class, intent(FattureActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 2);
        // Selecting row 0 makes it the target of the first delete.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.btnDeleteFattura).performClick();
        // The second press must find nothing selected, so the count stays at 1 rather than
        // dropping to 0.
        activity.findViewById(R.id.btnDeleteFattura).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test(timeout = 60000)
    public void theNextInvoiceTakesTheNumberAfterTheResetCounter() throws Exception {
        FattureActivity activity = Robolectric.buildActivity(FattureActivity.class, intent(FattureActivity.class)).setup().get();
        ResetContatoreFatturaDialog reset = new ResetContatoreFatturaDialog(activity, cassiere);
        reset.show();
        ((EditText) reset.findViewById(R.id.contatore)).setText("41");
        reset.findViewById(R.id.apply).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();

        // A new invoice dialog should then offer 41 + 1 = 42 as its number.
        CreaFatturaDialog next = CreaFatturaDialog.instance(null, cassiere, false, false);
        next.show(activity.getSupportFragmentManager());
        // Idling lets the dialog fragment build its view before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", ((EditText) next.getDialog().findViewById(R.id.numeroFattura)).getText().toString());
    }

    @Test(timeout = 60000)
    public void theInvoiceScreenShowsTheCreditsLeftInTheCloud() throws Exception {
        // Build.MODEL is set, along with module type 1 and the credits check, before the screen
        // opens.
        ShadowBuild.setModel("WYCASH 600");
        MobiPOSApplication.getAo(context).setTipoModuloFatt(1);
        MobiPOSApplication.getAo(context).setCheckCreditiFat(true);
        FattureActivity activity = Robolectric.buildActivity(FattureActivity.class, intent(FattureActivity.class)).setup().get();
        TextView crediti = activity.findViewById(R.id.txtCreditiDisponibili);
        // The credits text is filled later, so the loop waits until it is non-empty.
        while (crediti.getText().length() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Expected text is the creditiDisponibili string formatted with 100.
        assertEquals(activity.getString(R.string.creditiDisponibili, 100), crediti.getText().toString());
    }

    @Test(timeout = 60000)
    public void wasteFilteredByReasonShowsItsDetail() throws Exception {
        // Two waste records, reasons 1 and 2, each with one product whose quantity is causale + 1:
        // 2 for reason 1 and 3 for reason 2.
        for (int causale = 1; causale <= 2; causale++) {
            Scarto scarto = new Scarto(0L, 1, DateController.internToday(), 0, "Mario Rossi", new ScartoCausale(causale, ""));
            ArrayList<ScartoRiga> righe = new ArrayList<>();
            righe.add(new ScartoRiga(0L, 1, causale == 1 ? "Cornetto" : "Bicchiere", "PZ", 1, causale + 1, 2.4, "VE"));
            scarto.setRigheScarto(righe);
            db.newScarto(scarto);
        }
        MovimentiScartoActivity activity = Robolectric.buildActivity(MovimentiScartoActivity.class, intent(MovimentiScartoActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        await(list, 2);

        activity.findViewById(R.id.fabFilter).performClick();
        Dialog filtro = ShadowDialog.getLatestDialog();
        ((SpinnerView) filtro.findViewById(R.id.spinnerCausaleScarto)).setSelection(1);
        filtro.findViewById(R.id.apply).performClick();
        await(list, 1);
        // The detail button acts on the selected row, so the only remaining row is tapped first.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.dettaglioScarto).performClick();
        Dialog dettaglio = ShadowDialog.getLatestDialog();
        ListView righe = dettaglio.findViewById(R.id.listView);
        assertEquals("Cornetto", ((TextView) righe.getAdapter().getView(0, null, righe).findViewById(R.id.prodotto)).getText().toString());
        // The total quantity is reason 1's single quantity, 2, in the three-decimal format.
        assertEquals(Utils.threeDecimalFormat(2), ((TextView) dettaglio.findViewById(R.id.qtyTotale)).getText().toString());
    }

    /** Opens the financial report, which works out today's figures at once, and waits for them. */
    private ActivityController<RapportoFinanziarioActivity> openFinancialReport() throws InterruptedException {
        // Cleared first so the loop below waits for this screen's result and not a value left by
        // an earlier test.
        RapportoFinanziarioActivity.itemRapporto = null;
        ActivityController<RapportoFinanziarioActivity> controller = Robolectric.buildActivity(RapportoFinanziarioActivity.class, intent(RapportoFinanziarioActivity.class)).setup();
        // The report is computed after setup returns; a non-null itemRapporto means it is ready.
        while (RapportoFinanziarioActivity.itemRapporto == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return controller;
    }

    @Test(timeout = 60000)
    public void financialReportOfTodaySumsItsSales() throws Exception {
        // The sale of today totals 12.5; the 100 sale of another day must be left out, so the
        // total is 12.5, not 112.5.
        Venban oggi = venban(4, 12.5);
        oggi.setData(DateController.internToday());
        db.newVenban(oggi);
        Venban altroGiorno = venban(5, 100);
        altroGiorno.setData("2026-03-02 10:00:00");
        db.newVenban(altroGiorno);
        RapportoFinanziarioActivity activity = openFinancialReport().get();
        assertEquals(12.5, RapportoFinanziarioActivity.itemRapporto.getItemRFScontrini().getTotaleEuroScontrini(), 0.001);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        String pagamenti = null;
        // The payment-forms list is inflated only on its own page, so each page is shown in turn
        // and findViewById returns null on the others.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView forme = activity.findViewById(R.id.listviewFormePagamento);
            // Only the first page found holding the list with an adapter is read.
            if (pagamenti == null && forme != null && forme.getAdapter() != null) {
                // Row 0 is created and bound by hand, so its text can be read without waiting for
                // a layout pass.
                RecyclerView.ViewHolder holder = forme.getAdapter().createViewHolder(forme, forme.getAdapter().getItemViewType(0));
                ((RecyclerView.Adapter<RecyclerView.ViewHolder>) forme.getAdapter()).bindViewHolder(holder, 0);
                pagamenti = ((TextView) holder.itemView.findViewById(R.id.rf_tipo_pagamento)).getText() + " " + ((TextView) holder.itemView.findViewById(R.id.rf_valore)).getText();
            }
        }
        // The single sale appears under "Contanti" with 12.5 in the app's decimal format.
        assertEquals("Contanti " + Utils.decimalFormat(12.5), pagamenti);
    }

    @Test(timeout = 60000)
    public void theFinancialReportIsWorkedOutAndShownAgainWhenTheScreenIsRecreated() throws Exception {
        Venban oggi = venban(4, 12.5);
        oggi.setData(DateController.internToday());
        db.newVenban(oggi);
        ActivityController<RapportoFinanziarioActivity> controller = openFinancialReport();
        // as after a process restore: the screen is built again from its saved state, and the
        // report it kept in memory is gone
        RapportoFinanziarioActivity.itemRapporto = null;
        // Rebuilds the activity as after a restore, with the static report already cleared.
        controller.recreate();
        TextView totale;
        // The total view exists only once the recreated screen has worked the report out again, so
        // the loop waits for it.
        while ((totale = controller.get().findViewById(R.id.totEuroScontrini)) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Utils.decimalFormat(12.5), totale.getText().toString());
    }

    @Test(timeout = 60000)
    public void stockMovementsListedByDateShowTheirProductsAndOneIsDeleted() throws Exception {
        // One movement dated today and one dated 20 days back; the list's opening range shows only
        // today's, and the filter later widens it.
        for (int giorni : new int[]{0, -20}) {
            ArrayList<ProdottoMovimentoMagazzino> prodotti = new ArrayList<>();
            prodotti.add(new ProdottoMovimentoMagazzino(1, "CAF", "Caffè", "PZ", 1, 10, 0.5, 5, 0));
            String data = DateController.getInternationalPatternData().format(DateController.todayAppendsDay(giorni));
            // The worker runs in the background, so the loop waits until it reports FINISHED
            // before the next movement or the screen.
            AsyncTask<Void, ?, ?> salva = new SalvaMovimentoMagazzinoWorker(context, null, MobiPOSApplication.getPv(context), cassiere,
                    new MovimentoMagazzino(data, new CausaleMagazzino(1, "Carico da fornitore", 1), 1, data, "A", "", 7, prodotti, "Mario"), null, null).execute();
            while (salva.getStatus() != AsyncTask.Status.FINISHED) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        MovimentiMagazzinoActivity activity = Robolectric.buildActivity(MovimentiMagazzinoActivity.class, intent(MovimentiMagazzinoActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listView);
        // Only today's movement is listed at first.
        await(list, 1);

        activity.findViewById(R.id.fabFilter).performClick();
        Dialog filtro = ShadowDialog.getLatestDialog();
        ((DataTimePicker) filtro.findViewById(R.id.daDataScarto)).setData(DateController.todayAppendsDay(-30));
        filtro.findViewById(R.id.apply).performClick();
        await(list, 2);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.dettaglioScarto).performClick();
        // The detail dialog opens later, so the loop waits for a NewMovimentoMagazzinoDialog to
        // become the latest dialog.
        while (!(ShadowDialog.getLatestDialog() instanceof NewMovimentoMagazzinoDialog)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Each movement was saved with one product.
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.listProdotti)).getAdapter().getItemCount());

        activity.findViewById(R.id.btnDeleteMovimento).performClick();
        // Confirms the delete, then waits for the result dialog and dismisses it with OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirmPositive).performClick();
        while (!(ShadowDialog.getLatestDialog() instanceof CustomDialog)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btCustomOk).performClick();
        // After the delete one of the two movements remains.
        await(list, 1);
    }

    @Test(timeout = 60000)
    public void receiptToInvoiceIsListedForTheSummaryInvoice() throws Exception {
        String data = DateController.internToday();
        // A sale of 30 dated today, differing from venban() by a 1 in place of a 0 after the third
        // total and a non-empty string where venban() leaves one empty; it is the only one of the
        // two expected in the summary-invoice list.
        db.newVenban(new Venban(0L, 1, 1, 6, 1, 30, 0, 0, 0, 0, 0, 1, data, data, data, 1, 30, 0, 1, 1, "SC", "", 30, 0, 1, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "RSSMRA80A01H501U", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        db.newVenban(venban(7, 9));
        FatturaRiepilogativaActivity activity = Robolectric.buildActivity(FatturaRiepilogativaActivity.class, intent(FatturaRiepilogativaActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        await(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test(timeout = 60000)
    public void theSummaryInvoiceTotalHidesWhenTheListIsReloaded() throws Exception {
        String data = DateController.internToday();
        db.newVenban(new Venban(0L, 1, 1, 6, 1, 30, 0, 0, 0, 0, 0, 1, data, data, data, 1, 30, 0, 1, 1, "SC", "", 30, 0, 1, 0, 0, 0, 0, 0, 1,
                "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0L, false, 0L, "RSSMRA80A01H501U", "", new VenbanFidelity(0, "", 0, 0), 0L, 0, 0));
        FatturaRiepilogativaActivity activity = Robolectric.buildActivity(FatturaRiepilogativaActivity.class, intent(FatturaRiepilogativaActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.listview);
        await(list, 1);
        // Tapping the row checks it and shows the totals panel ll.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.ll).getVisibility());

        // The reload installs a new adapter, so the current one is kept to detect when the list
        // has been rebuilt.
        RecyclerView.Adapter<?> checked = list.getAdapter();
        activity.findViewById(R.id.action_search).performClick();
        // The filter dialog is found among shown dialogs by type; closing it reloads the list.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof it.brasabex.mobipos.dialogs.ftpa.FatturaRiepilogativaFilterDialog).findFirst().get().findViewById(R.id.close).performClick();
        while (list.getAdapter() == checked) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After the reload nothing is checked, so the totals panel is hidden again.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.ll).getVisibility());
    }
}
