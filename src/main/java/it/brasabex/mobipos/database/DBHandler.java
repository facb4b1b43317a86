package it.brasabex.mobipos.database;

import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityCategoryItem;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityItem;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.FasceAsporto;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.AdvertisingSlide;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.serializable.ItemScoresFidelity;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.products.menu.Sezione;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoGrouped;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.TastoFunzione;
import android.database.DatabaseUtils;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import com.google.gson.Gson;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ChiusuraFiscaleCloud;
import it.brasabex.mobipos.models.LastUpdate;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.brasabex.mobipos.database.fidelity.FidelityProfiliItemsCategorieTable;
import it.brasabex.mobipos.database.fidelity.FidelityProfiliItemsTable;
import it.brasabex.mobipos.database.fidelity.FidelityProfiliTable;
import it.brasabex.mobipos.database.vendite.OperazioniCardTable;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.models.cards.payment.ItemStoricoPayedCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.database.fidelity.FidelityCardTable;
import it.brasabex.mobipos.database.fidelity.FidelityProfiliCatexTable;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.models.Country;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.Score;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.tavoli.TavoliTable;
import it.brasabex.mobipos.database.tavoli.TavoloContiTable;
import it.brasabex.mobipos.database.varianti.VariantiPersonalizzateTable;
import it.brasabex.mobipos.database.varianti.VariantiPriceTable;
import it.brasabex.mobipos.database.varianti.VariantiProdottiTable;
import it.brasabex.mobipos.database.varianti.VariantiTable;
import it.brasabex.mobipos.database.vendite.VenbanCouponTable;
import it.brasabex.mobipos.database.vendite.VenbanManceTable;
import it.brasabex.mobipos.database.vendite.VenbanPaymentsTable;
import it.brasabex.mobipos.database.vendite.VenbanRowsTable;
import it.brasabex.mobipos.database.vendite.VenbanTable;
import it.brasabex.mobipos.database.tavoli.MovimentiRistoTable;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.Turno;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.mobipos.models.ContatoreTicket;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAnnulli;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFasciaOraria;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFatture;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFResi;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFRistorazione;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFScontrini;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFTotali;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCassiere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVendutoGiorni;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFPayCardGiorni;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFPayCardOperatori;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCameriere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaMance;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.utilslibrary.Precision;
import java.math.BigDecimal;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.database.prodotti.AliquoteIvaTable;
import it.brasabex.mobipos.database.prodotti.BarcodeTable;
import it.brasabex.mobipos.database.prodotti.PrezziTable;
import it.brasabex.mobipos.database.prodotti.ProdottiTable;
import it.brasabex.mobipos.database.prodotti.RaggruppamentiPulsantiTable;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Causale;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.vendite.VenbanGenerazioneCoupon;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.models.cards.payment.ItemStoricoPayedCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.mobipos.models.Comunicazione;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.products.Prodotto;
import java.util.LinkedList;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.Mancia;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.FasceCondSale;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.CategoriaMerceologica;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineBodyMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineRowVariantiMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineNoteEstore;

/**
 * The till's SQLite database: one instance for the application, its tables made from the table
 * interfaces of this package, filled by the sync files and read by the screens.
 */
public class DBHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mobipos.db";
    private static final int DATABASE_VERSION = 1;
    private static DBHandler instance;

    /**
     * Maps one JSON row of a sync file to the columns of its table.
     */
    private interface RowMapper {
        void map(ContentValues cv, JsonObject row) throws Exception;
    }

    /**
     * Maps the current row of a query to one object.
     */
    private interface CursorMapper<T> {
        T row(Cursor c) throws JSONException;
    }

    /**
     * One object per row of the query, in its order; a row the mapping refuses (JSONException) is
     * printed and ends the list there.
     */
    private <T> ArrayList<T> list(String query, String[] args, CursorMapper<T> mapper) {
        ArrayList<T> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(query, args)) {
            while (c.moveToNext()) {
                list.add(mapper.row(c));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static synchronized DBHandler getInstance(Context context) {
        // One instance for the application: a new application (a restart) opens its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBHandler(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TB_CONFIG + " (" + CL_KEY + " TEXT PRIMARY KEY, " + CL_VALUE + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TB_CHIUSURE_CLOUD + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CL_VALUE + " TEXT NOT NULL)");
        String[] scripts = {
                PuntiCassaTable.createTableScript(),
                TavoliTable.createTableScript(), TavoloContiTable.createTableScript(), ListiniTable.createTableScript(),
                ManceTable.createTableScript(), PianificazioneListiniTable.createTableScript(), ProductsOutOfStocksTable.createTableScript(),
                VariantiTable.createTableScript(), VariantiPersonalizzateTable.createTableScript(), VariantiProdottiTable.createTableScript(),
                VariantiPriceTable.createTableScript(), FidelityProfiliTable.createTableScript(), FidelityProfiliItemsTable.createTableScript(),
                FidelityProfiliItemsCategorieTable.createTableScript(), VenbanCouponTable.createTableScript(),
                VenbanPaymentsTable.createTableScript(), VenbanManceTable.createTableScript(), ContiAnnullatiTable.createTableScript(), FattureTable.createTableScript(),
                SaleTable.createTableScript(), CassieriTable.createTableScript(), CassiereLoggedTable.createTableScript(),
                VenbanTable.createTableScript(), VenbanRowsTable.createTableScript(), MovimentiRistoTable.createTableScript(),
                ProdottiTable.createTableScript(), PrezziTable.createTableScript(), BarcodeTable.createTableScript(),
                RaggruppamentiPulsantiTable.createTableScript(), AliquoteIvaTable.createTableScript(), ComunicazioniTable.createTableScript(), EliminaCodeTable.createTableScript(),
                IntestazioniTable.createTableScript(), ContiPuntoVenditaTable.createTableScript(),
                ClientiTable.createTableScript(), TastiFunzioniTable.createTableScript(), NegoziScontiTable.createTableScript(),
                ScartoCausaliTable.createTableScript(), FasceCondSaleTable.createTableScript(), PromozioniProdottiTable.createTableScript(), MovimentiCassaTable.createTableScript(),
                VenbanAccontiTable.createTableScript(), StpComandeTable.createTableScript(), StpProdottiTable.createTableScript(),
                OrdiniCloudTable.createTableScript(), FormePagamentoOneTable.createTableScript(), FormePagamentoTwoTable.createTableScript(),
                FormePagamentoGroupedTable.createTableScript(),
                UomTable.createTableScript(), CommentiTable.createTableScript(),
                it.brasabex.mobipos.database.prodotti.MenuTable.createTableScript(), it.brasabex.mobipos.database.prodotti.MenuSezioniTable.createTableScript(),
                it.brasabex.mobipos.database.prodotti.MenuProdottiTable.createTableScript(), it.brasabex.mobipos.database.tavoli.FasceAsportoTable.createTableScript(),
                CausaliTable.createTableScript(),
                VociGenericheTable.createTableScript(),
                PagamentiFTPATable.createTableScript(),
                OrdiniOnlineTable.createTableScript(),
                NoteAlVolanteTable.createTableScript(),
                CategorieMerceologicheTable.createTableScript(),
                ScartiTable.createTableScript(),
                ScartiRigheTable.createTableScript()
        };
        for (String script : scripts) {
            db.execSQL(script);
        }
        String[][] indexes = {TavoloContiTable.createIndex(), ListiniTable.createIndex(), VenbanPaymentsTable.createIndex(), VenbanManceTable.createIndex(),
                VenbanTable.createIndex(), VenbanRowsTable.createIndex(), MovimentiRistoTable.createIndex(), PrezziTable.createIndex(),
                BarcodeTable.createIndex()};
        for (String[] group : indexes) {
            for (String index : group) {
                db.execSQL(index);
            }
        }
        db.execSQL(BookingsTable.createTableScript());
        db.execSQL(KitchenMonitorsTable.createTableScript());
        db.execSQL(KitchenMonitorsProductsTable.createTableScript());
        db.execSQL(it.brasabex.mobipos.database.tavoli.AsportiTable.createTableScript());
        db.execSQL(FidelityCardTable.createTableScript());
        db.execSQL(FidelityProfiliCatexTable.createTableScript());
        db.execSQL(OperazioniCardTable.createTableScript());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The table a sync file fills and the mapping of its rows, by the file's name; null for a file
     * this database does not keep.
     */
    private static Object[] syncTarget(String fileName) {
        switch (fileName) {
            case "tavoli.json":
                return new Object[]{TavoliTable.TABLE_NAME, null};
            case "sale.json":
                return new Object[]{SaleTable.TABLE_NAME, (RowMapper) SaleTable::createResyncContentValues};
            case "cassieri.json":
                return new Object[]{CassieriTable.TABLE_NAME, (RowMapper) CassieriTable::createResyncContentValues};
            case "casse.json":
                return new Object[]{PuntiCassaTable.TABLE_NAME, (RowMapper) PuntiCassaTable::createResyncContentValues};
            case "listini.json":
                return new Object[]{ListiniTable.TABLE_NAME, (RowMapper) ListiniTable::createResyncContentValues};
            case "negozi_mance.json":
                return new Object[]{ManceTable.TABLE_NAME, (RowMapper) ManceTable::createResyncContentValues};
            case "varianti.json":
                return new Object[]{VariantiTable.TABLE_NAME, (RowMapper) VariantiTable::createResyncContentValues};
            case "varianti_prezzi.json":
                return new Object[]{VariantiPriceTable.TABLE_NAME, (RowMapper) VariantiPriceTable::createResyncContentValues};
            case "varianti_prodotti.json":
                return new Object[]{VariantiProdottiTable.TABLE_NAME, (RowMapper) VariantiProdottiTable::createResyncContentValues};
            case "prodotti.json":
                return new Object[]{ProdottiTable.TABLE_NAME, (RowMapper) ProdottiTable::createResyncContentValues};
            case "prezzi.json":
                return new Object[]{PrezziTable.TABLE_NAME, (RowMapper) PrezziTable::createResyncContentValues};
            case "barcode.json":
                return new Object[]{BarcodeTable.TABLE_NAME, (RowMapper) BarcodeTable::createResyncContentValues};
            case "raggruppamento_pulsanti.json":
                return new Object[]{RaggruppamentiPulsantiTable.TABLE_NAME, (RowMapper) RaggruppamentiPulsantiTable::createResyncContentValues};
            case "iva.json":
                return new Object[]{AliquoteIvaTable.TABLE_NAME, (RowMapper) AliquoteIvaTable::createResyncContentValues};
            case "intestazioni.json":
                return new Object[]{IntestazioniTable.TABLE_NAME, (RowMapper) IntestazioniTable::createResyncContentValues};
            case "conti.json":
                return new Object[]{ContiPuntoVenditaTable.TABLE_NAME, (RowMapper) ContiPuntoVenditaTable::createResyncContentValues};
            case "clienti.json":
                return new Object[]{ClientiTable.TABLE_NAME, (RowMapper) ClientiTable::createResyncContentValues};
            case "comunicazioni.json":
                return new Object[]{ComunicazioniTable.TABLE_NAME, (RowMapper) ComunicazioniTable::createResyncContentValues};
            case "elimina_code.json":
                return new Object[]{EliminaCodeTable.TABLE_NAME, (RowMapper) EliminaCodeTable::createResyncContentValues};
            case "fidelity.json":
                return new Object[]{FidelityCardTable.TABLE_NAME, (RowMapper) FidelityCardTable::createResyncContentValues};
            case "fidelity_profili_catex.json":
                return new Object[]{FidelityProfiliCatexTable.TABLE_NAME, (RowMapper) FidelityProfiliCatexTable::createResyncContentValues};
            case "fidelity_profili.json":
                return new Object[]{FidelityProfiliTable.TABLE_NAME, (RowMapper) FidelityProfiliTable::createResyncContentValues};
            case "fidelity_profili_items.json":
                return new Object[]{FidelityProfiliItemsTable.TABLE_NAME, (RowMapper) FidelityProfiliItemsTable::createResyncContentValues};
            case "fidelity_profili_items_categorie.json":
                return new Object[]{FidelityProfiliItemsCategorieTable.TABLE_NAME, (RowMapper) FidelityProfiliItemsCategorieTable::createResyncContentValues};
            case "tasti_funzioni.json":
                return new Object[]{TastiFunzioniTable.TABLE_NAME, (RowMapper) TastiFunzioniTable::createResyncContentValues};
            case "negozi_sconti.json":
                return new Object[]{NegoziScontiTable.TABLE_NAME, (RowMapper) NegoziScontiTable::createResyncContentValues};
            case "pagamenti.json":
                return new Object[]{PagamentiFTPATable.TABLE_NAME, (RowMapper) PagamentiFTPATable::createResyncContentValues};
            case "categorie_merceologiche.json":
                return new Object[]{CategorieMerceologicheTable.TABLE_NAME, (RowMapper) CategorieMerceologicheTable::createResyncContentValues};
            case "fasce_condivisione_sale.json":
                return new Object[]{FasceCondSaleTable.TABLE_NAME, (RowMapper) FasceCondSaleTable::createResyncContentValues};
            case "scarto_causali.json":
                return new Object[]{ScartoCausaliTable.TABLE_NAME, (RowMapper) ScartoCausaliTable::createResyncContentValues};
            case "stp_comande.json":
                return new Object[]{StpComandeTable.TABLE_NAME, (RowMapper) StpComandeTable::createResyncContentValues};
            case "kitchen_monitors.json":
                return new Object[]{KitchenMonitorsTable.TABLE_NAME, (RowMapper) KitchenMonitorsTable::createResyncContentValues};
            case "kitchen_monitors_products.json":
                return new Object[]{KitchenMonitorsProductsTable.TABLE_NAME, (RowMapper) KitchenMonitorsProductsTable::createResyncContentValues};
            case "stp_prodotti.json":
                return new Object[]{StpProdottiTable.TABLE_NAME, (RowMapper) StpProdottiTable::createResyncContentValues};
            case "promo_articles.json":
                return new Object[]{PromozioniProdottiTable.TABLE_NAME, (RowMapper) PromozioniProdottiTable::createResyncContentValues};
            case "forme_pagamento_one.json":
                return new Object[]{FormePagamentoOneTable.TABLE_NAME, (RowMapper) FormePagamentoOneTable::createResyncContentValues};
            case "forme_pagamento_two.json":
                return new Object[]{FormePagamentoTwoTable.TABLE_NAME, (RowMapper) FormePagamentoTwoTable::createResyncContentValues};
            case "fasce_asporto.json":
                return new Object[]{it.brasabex.mobipos.database.tavoli.FasceAsportoTable.TABLE_NAME, (RowMapper) it.brasabex.mobipos.database.tavoli.FasceAsportoTable::createResyncContentValues};
            case "prodotti_menu.json":
                return new Object[]{it.brasabex.mobipos.database.prodotti.MenuTable.TABLE_NAME, (RowMapper) it.brasabex.mobipos.database.prodotti.MenuTable::createResyncContentValues};
            case "sezioni_menu.json":
                return new Object[]{it.brasabex.mobipos.database.prodotti.MenuSezioniTable.TABLE_NAME, (RowMapper) it.brasabex.mobipos.database.prodotti.MenuSezioniTable::createResyncContentValues};
            case "sezioni_prodotti_menu.json":
                return new Object[]{it.brasabex.mobipos.database.prodotti.MenuProdottiTable.TABLE_NAME, (RowMapper) it.brasabex.mobipos.database.prodotti.MenuProdottiTable::createResyncContentValues};
            case "commenti.json":
                return new Object[]{CommentiTable.TABLE_NAME, (RowMapper) CommentiTable::createResyncContentValues};
            case "uom.json":
                return new Object[]{UomTable.TABLE_NAME, (RowMapper) UomTable::createResyncContentValues};
            case "forme_pagamento_grouped.json":
                return new Object[]{FormePagamentoGroupedTable.TABLE_NAME, (RowMapper) FormePagamentoGroupedTable::createResyncContentValues};
            default:
                return null;
        }
    }

    /**
     * Loads one file of the sync: a JSON array of rows for one table, each row mapped by the
     * table interface and written over the stored row of the same id. The whole file goes in one
     * transaction, so a row the mapping refuses (a required key missing) leaves the table as it
     * was and the exception reaches the caller. Returns the rows written, or -1 for a file this
     * database does not keep.
     */
    public int importSyncFile(String fileName, String content) throws Exception {
        if (fileName.startsWith("deleted_")) {
            return deleteSyncRows(fileName.substring("deleted_".length()), content);
        }
        Object[] target = syncTarget(fileName);
        if (target == null) {
            return -1;
        }
        String table = (String) target[0];
        RowMapper mapper = (RowMapper) target[1];
        JsonArray rows = JsonParser.parseString(content).getAsJsonArray();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int written = 0;
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                ContentValues cv = new ContentValues();
                if (mapper != null) {
                    mapper.map(cv, row);
                } else {
                    // tables keep the runtime state of the row already stored locally
                    TavoliTable.createResyncContentValues(cv, row, row.has("id") ? getTavoloById(row.get("id").getAsInt()) : null);
                }
                db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                written++;
            }
            db.setTransactionSuccessful();
            return written;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the rows the cloud deleted since the last sync: deleted_<file>.json holds their ids,
     * for the table that <file>.json fills. Returns the rows removed, -1 for a table not kept.
     */
    private int deleteSyncRows(String fileName, String content) {
        Object[] target = syncTarget(fileName);
        if (target == null) {
            return -1;
        }
        SQLiteDatabase db = getWritableDatabase();
        int deleted = 0;
        db.beginTransaction();
        try {
            for (JsonElement id : JsonParser.parseString(content).getAsJsonArray()) {
                deleted += db.delete((String) target[0], BaseColumns._ID + " = ?", new String[]{id.getAsString()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return deleted;
    }

    private ArrayList<ContoTavolo> getContiByTavolo(int idTavolo) {
        String query = TavoloContiTable.select().append(" WHERE ").append(TavoloContiTable.CL_ID_TAVOLO).append(" = ?").toString();
        return list(query, new String[]{String.valueOf(idTavolo)}, TavoloContiTable::cursor);
    }

    private ArrayList<Tavolo> queryTavoli(String where, String... args) {
        ArrayList<Tavolo> tavoli = new ArrayList<>();
        String query = TavoliTable.select().append(" WHERE ").append(where).append(" ORDER BY ").append(TavoliTable.CL_ORDINAMENTO).toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, args)) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow(TavoliTable._ID));
                tavoli.add(TavoliTable.cursor(c, getContiByTavolo(id)));
            }
        }
        return tavoli;
    }

    /**
     * The table with this id with its bills, or null.
     */
    public Tavolo getTavoloById(int id) {
        ArrayList<Tavolo> tavoli = queryTavoli(TavoliTable._ID + " = ?", String.valueOf(id));
        return tavoli.isEmpty() ? null : tavoli.get(0);
    }

    /**
     * The tables of a room in their order.
     */
    public ArrayList<Tavolo> getTavoliByIdSala(int idSala) {
        return queryTavoli(TavoliTable.CL_ID_SALA + " = ?", String.valueOf(idSala));
    }

    /**
     * A cashier by id, or, with id 0, by the PIN typed at login; null when none matches.
     */
    public Cassiere getCassiereSync(int id, String password, boolean sync) {
        String query = CassieriTable.select().append(" WHERE ").append(id != 0 ? CassieriTable._ID : CassieriTable.CL_PASSWORD).append(" = ?").toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{id != 0 ? String.valueOf(id) : String.valueOf(password)})) {
            return c.moveToFirst() ? CassieriTable.cursor(c) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Records the cashier logged in and the table and bill they work on; a null cashier clears it.
     */
    public void updateWriteCassiereLogged(Cassiere cassiere, Tavolo tavolo) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(CassiereLoggedTable.TABLE_NAME, null, null);
        if (cassiere == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(CassiereLoggedTable.CL_ID_CASSIERE, cassiere.getId());
        if (tavolo != null) {
            cv.put(CassiereLoggedTable.CL_ID_TAVOLO, tavolo.getId());
            cv.put(CassiereLoggedTable.CL_ID_SALA, tavolo.getIdSala());
            cv.put(CassiereLoggedTable.CL_N_CONTO, tavolo.getnConto());
        }
        db.insert(CassiereLoggedTable.TABLE_NAME, null, cv);
    }

    /**
     * The rooms of a shop.
     */
    public ArrayList<Sala> getAllSale(int idPuntoVendita) {
        String query = SaleTable.select().append(" WHERE ").append(SaleTable.CL_ID_PUNTO_VENDITA).append(" = ?").toString();
        return list(query, new String[]{String.valueOf(idPuntoVendita)}, SaleTable::cursor);
    }

    /**
     * Unlocks every table bill; a login starts with none held by a till that stopped mid-work.
     */
    public void clearLockedTavoli() {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_LOCKED, 0);
        getWritableDatabase().update(TavoloContiTable.TABLE_NAME, cv, null, null);
    }

    /**
     * Makes sure the bill nConto of a table has its row, opened now, free and unlocked.
     */
    private void ensureConto(SQLiteDatabase db, int idTavolo, int nConto) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM " + TavoloContiTable.TABLE_NAME + " WHERE " + TavoloContiTable.CL_ID_TAVOLO
                + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?", new String[]{String.valueOf(idTavolo), String.valueOf(nConto)})) {
            if (c.moveToFirst()) {
                return;
            }
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date());
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_ID_TAVOLO, idTavolo);
        cv.put(TavoloContiTable.CL_CONTO, nConto);
        cv.put(TavoloContiTable.CL_TOTALE, 0);
        cv.put(TavoloContiTable.CL_TIMESTAMP_ULTIMA_OPERAZIONE, now);
        cv.put(TavoloContiTable.CL_TIMESTAMP_APERTURA, now);
        cv.put(TavoloContiTable.CL_COPERTI, 0);
        cv.put(TavoloContiTable.CL_DESCRIZIONE_CONTO, "");
        cv.put(TavoloContiTable.CL_LOCKED, 0);
        cv.put(TavoloContiTable.CL_STATO, 0);
        cv.put(TavoloContiTable.CL_TOTALE_COPERTI, 0);
        cv.put(TavoloContiTable.CL_NUM_TURNI, 1);
        cv.put(TavoloContiTable.CL_CURRENT_TURNO, 1);
        db.insertOrThrow(TavoloContiTable.TABLE_NAME, null, cv);
    }

    private void updateConto(int idTavolo, int nConto, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        ensureConto(db, idTavolo, nConto);
        db.update(TavoloContiTable.TABLE_NAME, cv, TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?",
                new String[]{String.valueOf(idTavolo), String.valueOf(nConto)});
    }

    /**
     * Sets the state of a table's bill.
     */
    public void updateStatoTavolo(int stato, int idTavolo, int nConto) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_STATO, stato);
        updateConto(idTavolo, nConto, cv);
    }

    /**
     * Stores whether the table's current bill is held by this till.
     */
    public void updateLockedTavolo(Tavolo tavolo) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_LOCKED, tavolo.isLockedCurrentConto() ? 1 : 0);
        updateConto(tavolo.getId(), tavolo.getnConto(), cv);
    }

    /**
     * Writes the description of a bill.
     */
    public void setDescrzioneTavolo(ContoTavolo conto, String descrizione) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_DESCRIZIONE_CONTO, descrizione);
        updateConto(conto.getIdTavolo(), conto.getConto(), cv);
    }

    /**
     * Whether the bill nConto of the table is in use (its state is not free).
     */
    public boolean getOccupatoByTavoloSalaAndConto(int idTavolo, int idSala, int nConto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + TavoloContiTable.CL_STATO + " FROM " + TavoloContiTable.TABLE_NAME
                        + " WHERE " + TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?",
                new String[]{String.valueOf(idTavolo), String.valueOf(nConto)})) {
            return c.moveToFirst() && c.getInt(0) != 0;
        }
    }

    /**
     * Every stored bill, as the till's state sent to the cloud.
     */
    public JSONArray getContiTavoli() throws JSONException {
        JSONArray conti = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(TavoloContiTable.select().toString(), null)) {
            while (c.moveToNext()) {
                conti.put(TavoloContiTable.cursorJson(c));
            }
        }
        return conti;
    }

    /**
     * Writes a table edited on the rooms screen (its bills start over).
     */
    public void updateTavolo(Tavolo tavolo) {
        getWritableDatabase().insertWithOnConflict(TavoliTable.TABLE_NAME, null, TavoliTable.cv(tavolo), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteTavolo(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TavoloContiTable.TABLE_NAME, TavoloContiTable.CL_ID_TAVOLO + " = ?", new String[]{String.valueOf(id)});
        db.delete(TavoliTable.TABLE_NAME, TavoliTable._ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteSala(int id) {
        getWritableDatabase().delete(SaleTable.TABLE_NAME, SaleTable._ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The cashiers of the till whose name contains the text, all of them for null.
     */
    public ArrayList<Cassiere> getCassieri(String nominativo) {
        String query = CassieriTable.select().append(" WHERE ").append(CassieriTable.CL_NOMINATIVO).append(" LIKE ? ORDER BY ")
                .append(CassieriTable.CL_NOMINATIVO).toString();
        return list(query, new String[]{"%" + (nominativo == null ? "" : nominativo) + "%"}, CassieriTable::cursor);
    }

    /**
     * The price lists the sale can change to: all but the one in use.
     */
    public ArrayList<Listino> getListini(int idListinoInUso) {
        String query = ListiniTable.select().append(" WHERE ").append(ListiniTable._ID).append(" <> ?").toString();
        return list(query, new String[]{String.valueOf(idListinoInUso)}, ListiniTable::cursor);
    }

    /**
     * The price list with this id, or null.
     */
    public Listino getListinoById(int id) {
        String query = ListiniTable.select().append(" WHERE ").append(ListiniTable._ID).append(" = ?").toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? ListiniTable.cursor(c) : null;
        }
    }

    /**
     * The tips the shop offers.
     */
    public ArrayList<Mancia> getMance() {
        return list(ManceTable.select().toString(), null, ManceTable::cursor);
    }

    /**
     * Stores the payments of a sale, each under the sale id it carries; returns the row ids.
     */
    public ArrayList<Long> writeVenbanCustomPayments(ArrayList<VenbanPayment> payments) {
        ArrayList<Long> ids = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (VenbanPayment p : payments) {
                ContentValues cv = new ContentValues();
                cv.put(VenbanPaymentsTable.CL_ID_VENBAN, p.getIdVenban());
                cv.put(VenbanPaymentsTable.CL_FORMA_PAGAMENTO, p.getFormaPagamento());
                cv.put(VenbanPaymentsTable.CL_FORMA_PAGAMENTO_PRIMARIA, p.getFormaPagamentoPrimaria());
                cv.put(VenbanPaymentsTable.CL_IMPORTO, p.getImporto());
                cv.put(VenbanPaymentsTable.CL_CODICE_ECR, p.getCodiceEcr());
                cv.put(VenbanPaymentsTable.CL_CORRISPETTIVO_NON_PAGATO, p.getCorrispettivoNonRiscosso());
                cv.put(VenbanPaymentsTable.CL_QTY, p.getQty());
                cv.put(VenbanPaymentsTable.CL_TAGLIO_MINIMO, p.getTaglioMinimo());
                cv.put(VenbanPaymentsTable.CL_TIPO_PAGAMENTO, p.getTipoPagamento());
                ids.add(db.insertOrThrow(VenbanPaymentsTable.TABLE_NAME, null, cv));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * Records a tip line: for a sale row under its sale (tipo_movimento 0), for a table line under
     * the line alone (tipo_movimento 1) until the bill is paid.
     */
    public boolean writeVenbanMance(RigaVenditaAbstract riga) {
        boolean banco = riga instanceof VenbanRow;
        ContentValues cv = new ContentValues();
        cv.put(VenbanManceTable.CL_ID_VENBAN, banco ? ((VenbanRow) riga).getIdVenban() : 0);
        cv.put(VenbanManceTable.CL_ID_VENBAN_ROW, riga.getId());
        cv.put(VenbanManceTable.CL_ID_IVA, riga.getIdIva());
        cv.put(VenbanManceTable.CL_TOTALE, riga.getTotale());
        cv.put(VenbanManceTable.CL_TIPO_MOVIMENTO, banco ? 0 : 1);
        cv.put(VenbanManceTable.CL_DESCRIZIONE, riga.getDescrizioneProdotto() == null ? "" : riga.getDescrizioneProdotto());
        cv.put(VenbanManceTable.CL_DESCRIZIONE_SCONTRINO, riga.getDescrizioneProdottoEcr() == null ? "" : riga.getDescrizioneProdottoEcr());
        return getWritableDatabase().insert(VenbanManceTable.TABLE_NAME, null, cv) != -1;
    }

    /**
     * The tips of a sale as the receipt prints them beside its rows.
     */
    public ArrayList<VenbanExtraPrint> getExtraManceByVenbanId(long idVenban) {
        String query = VenbanManceTable.select().append(" WHERE ").append(VenbanManceTable.CL_ID_VENBAN).append(" = ?").toString();
        return list(query, new String[]{String.valueOf(idVenban)}, VenbanManceTable::cursorExtraPrint);
    }

    /**
     * The tips of a sale as sale lines (type MN).
     */
    public ArrayList<VenbanRow> getVenbanRowsManceByVenbanId(long idVenban) {
        String query = VenbanManceTable.select().append(" WHERE ").append(VenbanManceTable.CL_ID_VENBAN).append(" = ?").toString();
        return list(query, new String[]{String.valueOf(idVenban)}, VenbanManceTable::cursorRow);
    }

    /**
     * The payments stored for a sale, copied under the sale id newId (the same id when the sale
     * is read back as it is).
     */
    public ArrayList<VenbanPayment> getVenbanPaymentsByVenbanId(long idVenban, long newId) {
        String query = VenbanPaymentsTable.select().append(" WHERE ").append(VenbanPaymentsTable.CL_ID_VENBAN).append(" = ?").toString();
        return list(query, new String[]{String.valueOf(idVenban)}, c -> {
            VenbanPayment p = VenbanPaymentsTable.cursor(c);
            p.setIdVenban(newId);
            return p;
        });
    }

    // ******************* VENDITE *********************

    /**
     * Stores a new sale and its custom payments; returns its id, -1 when the insert fails.
     */
    public long newVenban(Venban venban) {
        ContentValues cv = VenbanTable.cv(venban);
        cv.remove(VenbanTable._ID);
        long id = getWritableDatabase().insert(VenbanTable.TABLE_NAME, null, cv);
        if (id != -1 && venban.getPagamentiPersonalizzati() != null && !venban.getPagamentiPersonalizzati().isEmpty()) {
            for (VenbanPayment p : venban.getPagamentiPersonalizzati()) {
                p.setIdVenban(id);
            }
            writeVenbanCustomPayments(venban.getPagamentiPersonalizzati());
        }
        return id;
    }

    /**
     * Writes the sale over the stored one of its id; false when none was there.
     */
    public boolean updateVenbanById(Venban venban) {
        return getWritableDatabase().update(VenbanTable.TABLE_NAME, VenbanTable.cv(venban), VenbanTable._ID + " = ?",
                new String[]{String.valueOf(venban.getId())}) > 0;
    }

    private Venban queryVenban(String where, String... args) {
        String query = VenbanTable.select().append(" WHERE ").append(where).append(" ORDER BY ").append(VenbanTable._ID).append(" DESC LIMIT 1").toString();
        Venban venban = null;
        try (Cursor c = getReadableDatabase().rawQuery(query, args)) {
            if (c.moveToFirst()) {
                venban = VenbanTable.cursor(c);
            }
        }
        if (venban != null) {
            venban.setPagamentiPersonalizzati(getVenbanPaymentsByVenbanId(venban.getId(), venban.getId()));
        }
        return venban;
    }

    /**
     * The sale with this id with its custom payments, or null.
     */
    public Venban getVenbanByIdVenban(long idVenban) {
        return queryVenban(VenbanTable._ID + " = ?", String.valueOf(idVenban));
    }

    /**
     * The last receipt (SC) stored, the one a copy reprints; null when there is none.
     */
    public Venban getLastVenbanPrintable() {
        return queryVenban(VenbanTable.CL_TIPO_MOVIMENTO + " = ?", "SC");
    }

    /**
     * The last sale of a table of a room, or null.
     */
    public Venban getLastVenbanByTavoloAndSalaAndConto(int idTavolo, int idSala) {
        return queryVenban(VenbanTable.CL_ID_TAVOLO + " = ? AND " + VenbanTable.CL_ID_SALA + " = ?", String.valueOf(idTavolo), String.valueOf(idSala));
    }

    /**
     * The id of the last sale of a table of a room not completed yet, 0 when there is none.
     */
    public long getLastVenbanByTavoloAndSalaAndContoNotComplete(int idTavolo, int idSala) {
        Venban venban = queryVenban(VenbanTable.CL_ID_TAVOLO + " = ? AND " + VenbanTable.CL_ID_SALA + " = ? AND " + VenbanTable.CL_COMPLETED + " = 0",
                String.valueOf(idTavolo), String.valueOf(idSala));
        return venban != null ? venban.getId() : 0;
    }

    /**
     * The number the next sale takes: one more than the highest stored, 1 for the first.
     */
    public int getLastVenbanNumber() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(" + VenbanTable.CL_NUMERO + ") FROM " + VenbanTable.TABLE_NAME, null)) {
            return c.moveToFirst() ? c.getInt(0) + 1 : 1;
        }
    }

    /**
     * The id the next sale will take.
     */
    public long getNextVenbanId() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(" + VenbanTable._ID + ") FROM " + VenbanTable.TABLE_NAME, null)) {
            return c.moveToFirst() ? c.getLong(0) + 1 : 1;
        }
    }

    /**
     * Stores a sale row and gives it its new id, so that the rows that modify it can point at it;
     * returns the id, -1 when the insert fails.
     */
    public long newVenbanRowAndUpdateRef(VenbanRow venbanRow) {
        long id = getWritableDatabase().insert(VenbanRowsTable.TABLE_NAME, null, VenbanRowsTable.cv(venbanRow));
        if (id != -1) {
            venbanRow.setId(id);
        }
        return id;
    }

    /**
     * The rows of a sale as a tree: under the root the rows that point at riferimento (0: the
     * rows sold), under each row the rows that modify it. soloNonRimborsati leaves out the rows
     * already refunded. Tips and deposits (MN, AC) are left out: the receipts and the details add
     * them from the sale's own (getExtraManceByVenbanId, getExtraAccontoByVenbanId).
     */
    public TreeNode<VenbanRow> getVenbanRowsBy(long idVenban, long riferimento, boolean soloNonRimborsati) {
        String query = VenbanRowsTable.select().append(" WHERE ").append(VenbanRowsTable.CL_ID_VENBAN).append(" = ? AND ").append(VenbanRowsTable.CL_TIPO)
                .append(" NOT IN (?, ?)").append(soloNonRimborsati ? " AND " + VenbanRowsTable.CL_REFUNDED + " = 0" : "")
                .append(" ORDER BY ").append(VenbanRowsTable._ID).toString();
        ArrayList<VenbanRow> rows = list(query, new String[]{String.valueOf(idVenban), "MN", "AC"}, VenbanRowsTable::cursor);
        TreeNode<VenbanRow> root = new TreeNode<>();
        addRigheFiglie(root, rows, riferimento);
        return root;
    }

    public TreeNode<VenbanRow> getVenbanRowsBy(long idVenban) {
        return getVenbanRowsBy(idVenban, 0L, false);
    }

    /**
     * Hangs under the node the rows that point at riferimento, each with its own modifiers.
     */
    private static <T extends RigaVenditaAbstract> void addRigheFiglie(TreeNode<T> node, ArrayList<T> rows, long riferimento) {
        for (T row : rows) {
            if (row.getRiferimento() == riferimento && row.getId() != riferimento) {
                addRigheFiglie(node.addChild(new TreeNode<>(row, node)), rows, row.getId());
            }
        }
    }

    /**
     * Whether the sale has no row left.
     */
    public boolean checkIfNoRowVenban(long idVenban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + VenbanRowsTable.TABLE_NAME + " WHERE " + VenbanRowsTable.CL_ID_VENBAN + " = ?",
                new String[]{String.valueOf(idVenban)})) {
            return !c.moveToFirst();
        }
    }

    /**
     * The VAT of the last row of a sale, for a line added after them (rounding); 0 for none.
     */
    public int getLastIdIvaFromVenbanRows(long idVenban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + VenbanRowsTable.CL_ID_IVA + " FROM " + VenbanRowsTable.TABLE_NAME + " WHERE "
                + VenbanRowsTable.CL_ID_VENBAN + " = ? ORDER BY " + VenbanRowsTable._ID + " DESC LIMIT 1", new String[]{String.valueOf(idVenban)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void deleteVenbanRowsByIdVenban(long idVenban) {
        getWritableDatabase().delete(VenbanRowsTable.TABLE_NAME, VenbanRowsTable.CL_ID_VENBAN + " = ?", new String[]{String.valueOf(idVenban)});
    }

    /**
     * Deletes a sale with its rows and payments; the caller and the cashier go in the log.
     */
    public void deleteVenbanById(long idVenban, String origine, Cassiere cassiere) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(idVenban)};
        db.beginTransaction();
        try {
            db.delete(VenbanRowsTable.TABLE_NAME, VenbanRowsTable.CL_ID_VENBAN + " = ?", args);
            db.delete(VenbanPaymentsTable.TABLE_NAME, VenbanPaymentsTable.CL_ID_VENBAN + " = ?", args);
            db.delete(VenbanTable.TABLE_NAME, VenbanTable._ID + " = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        MainLogger.getInstance(context).writeLog(cassiere, "Eliminata vendita " + idVenban + " da " + origine);
    }

    public void deleteVenbanById(Venban venban, String origine, Cassiere cassiere) {
        deleteVenbanById(venban.getId(), origine, cassiere);
    }

    public void deleteVenbanById(Venban venban, String origine, Cassiere cassiere, boolean log) {
        deleteVenbanById(venban.getId(), origine, cassiere);
    }

    private static final String PRODOTTI_ESCLUSI = "SELECT " + ProdottiTable._ID + " FROM " + ProdottiTable.TABLE_NAME + " WHERE "
            + ProdottiTable.CL_ESCLUDI_FISCALE + " = 1";

    /**
     * The part of a sale paid for products left out of the receipt (tobacco and the like), which
     * the fiscal printer must not count.
     */
    public double getTotaleTabacchiPagamento(Venban venban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(" + VenbanRowsTable.CL_TOTALE + ") FROM " + VenbanRowsTable.TABLE_NAME + " WHERE "
                + VenbanRowsTable.CL_ID_VENBAN + " = ? AND " + VenbanRowsTable.CL_ID_PRODOTTO + " IN (" + PRODOTTI_ESCLUSI + ")", new String[]{String.valueOf(venban.getId())})) {
            return c.moveToFirst() ? Math.round(c.getDouble(0) * 100) / 100.0 : 0;
        }
    }

    /**
     * Whether a sale has a row for the receipt: one whose product is not left out of it.
     */
    public boolean getNoEscludiFiscale(long idVenban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + VenbanRowsTable.TABLE_NAME + " WHERE " + VenbanRowsTable.CL_ID_VENBAN + " = ? AND "
                + VenbanRowsTable.CL_ID_PRODOTTO + " NOT IN (" + PRODOTTI_ESCLUSI + ") LIMIT 1", new String[]{String.valueOf(idVenban)})) {
            return c.moveToFirst();
        }
    }

    /**
     * Whether one of the products is not left out of the document tipo (Prodotto.ESCLUDI_FISCALE
     * or Prodotto.ESCLUDI_PRECONTO).
     */
    public boolean contaisNotEsclusi(ArrayList<Long> idProdotti, int tipo) {
        for (Long id : idProdotti) {
            if (!getEscludiByProductId(id, tipo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The deposits taken off a sale (its AC rows), as the receipt prints them.
     */
    public ArrayList<VenbanExtraPrint> getExtraAccontoByVenbanId(long idVenban) {
        String query = VenbanRowsTable.select().append(" WHERE ").append(VenbanRowsTable.CL_ID_VENBAN).append(" = ? AND ").append(VenbanRowsTable.CL_TIPO)
                .append(" = 'AC'").toString();
        return list(query, new String[]{String.valueOf(idVenban)}, c -> {
            VenbanRow row = VenbanRowsTable.cursor(c);
            return new VenbanExtraPrint(row.getTotale(), row.getIdIva(), VenbanExtraPrint.TypeExtra.ACCONTO, row.getDescrizioneProdotto());
        });
    }

    /**
     * The extra receipt text of the row's product ("" for none).
     */
    public String getDescrizioneScontrinoAggiuntivaBy(RigaVenditaAbstract riga) {
        Prodotto prodotto = getProductById(riga.getIdProdotto(), 0, riga.getIdListino());
        return prodotto != null && prodotto.getDescrizioneScontrinoAggiuntiva() != null ? prodotto.getDescrizioneScontrinoAggiuntiva() : "";
    }

    /**
     * Marks a sale row as refunded.
     */
    public void setRefundVenbanRows(VenbanRow row) {
        ContentValues cv = new ContentValues();
        cv.put(VenbanRowsTable.CL_REFUNDED, 1);
        getWritableDatabase().update(VenbanRowsTable.TABLE_NAME, cv, VenbanRowsTable._ID + " = ?", new String[]{String.valueOf(row.getId())});
    }

    // ******************* MOVIMENTI DEI TAVOLI *********************

    private static final String WHERE_CONTO = MovimentiRistoTable.CL_ID_TAVOLO + " = ? AND " + MovimentiRistoTable.CL_ID_SALA + " = ? AND "
            + MovimentiRistoTable.CL_N_CONTO + " = ?";
    /** Like WHERE_CONTO, for the table's bills from the one given on: from bill 0, the whole table. */
    private static final String WHERE_TAVOLO = MovimentiRistoTable.CL_ID_TAVOLO + " = ? AND " + MovimentiRistoTable.CL_ID_SALA + " = ? AND "
            + MovimentiRistoTable.CL_N_CONTO + " >= ?";

    private static String[] contoArgs(int idTavolo, int idSala, int nConto, Object... more) {
        String[] args = new String[3 + more.length];
        args[0] = String.valueOf(idTavolo);
        args[1] = String.valueOf(idSala);
        args[2] = String.valueOf(nConto);
        for (int i = 0; i < more.length; i++) {
            args[3 + i] = String.valueOf(more[i]);
        }
        return args;
    }

    /**
     * The rule of a filter on the bill's lines: those in the part being paid, those not, or all.
     */
    private static String filtro(FilterMovTavolo filter) {
        switch (filter) {
            case INCONTO:
                return " AND " + MovimentiRistoTable.CL_IN_CONTO + " = 1";
            case NONINCONTO:
                return " AND " + MovimentiRistoTable.CL_IN_CONTO + " = 0";
            default:
                return "";
        }
    }

    private ArrayList<MovimentoRisto> queryMovimenti(String where, String... args) {
        String query = MovimentiRistoTable.select().append(" WHERE ").append(where).append(" ORDER BY ").append(MovimentiRistoTable._ID).toString();
        return list(query, args, MovimentiRistoTable::cursor);
    }

    private static TreeNode<MovimentoRisto> albero(ArrayList<MovimentoRisto> movimenti) {
        TreeNode<MovimentoRisto> root = new TreeNode<>();
        addRigheFiglie(root, movimenti, 0);
        return root;
    }

    /**
     * Stores a line of a table's bill and gives it its id; returns the id, -1 when the insert fails.
     */
    public long newMovimentoRisto(MovimentoRisto movimentoRisto) {
        ContentValues cv = MovimentiRistoTable.cv(movimentoRisto);
        long id = getWritableDatabase().insert(MovimentiRistoTable.TABLE_NAME, null, cv);
        if (id != -1) {
            movimentoRisto.setId(id);
        }
        return id;
    }

    public boolean updateMovimentoRistoById(MovimentoRisto movimentoRisto) {
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, MovimentiRistoTable.cv(movimentoRisto), MovimentiRistoTable._ID + " = ?",
                new String[]{String.valueOf(movimentoRisto.getId())}) > 0;
    }

    /**
     * Writes the line; with aggiornaData its change date becomes now.
     */
    public boolean updateMovimentoRistoById(MovimentoRisto movimentoRisto, boolean aggiornaData) {
        ContentValues cv = MovimentiRistoTable.cv(movimentoRisto);
        if (aggiornaData) {
            cv.put(MovimentiRistoTable.CL_DATA_VAR, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date()));
        }
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, MovimentiRistoTable._ID + " = ?",
                new String[]{String.valueOf(movimentoRisto.getId())}) > 0;
    }

    /**
     * Deletes a line with the lines that modify it; the caller and the cashier go in the log.
     */
    public boolean deleteMovimentoRistoById(MovimentoRisto movimentoRisto, String origine, Cassiere cassiere) {
        String id = String.valueOf(movimentoRisto.getId());
        int deleted = getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, MovimentiRistoTable._ID + " = ? OR "
                + MovimentiRistoTable.CL_RIFERIMENTO + " = ?", new String[]{id, id});
        MainLogger.getInstance(context).writeLog(cassiere, "Eliminato movimento " + movimentoRisto.getDescrizioneProdotto() + " da " + origine);
        return deleted > 0;
    }

    /**
     * The lines of the table's current bill as a tree (each line with the lines that modify it).
     */
    public TreeNode<MovimentoRisto> getMovimentBy(Tavolo tavolo) {
        return getMovimentBy(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
    }

    /**
     * The lines of the table's current bill that the filter keeps; soloDaStampare keeps those not
     * printed yet.
     */
    public TreeNode<MovimentoRisto> getMovimentBy(Tavolo tavolo, FilterMovTavolo filter, boolean soloDaStampare) {
        return albero(queryMovimenti(WHERE_CONTO + filtro(filter) + (soloDaStampare ? " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0" : ""),
                contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto())));
    }

    public TreeNode<MovimentoRisto> getMovimentBy(int idTavolo, int idSala, int nConto) {
        return getMovimentBy(idTavolo, idSala, nConto, FilterMovTavolo.ALL);
    }

    public TreeNode<MovimentoRisto> getMovimentBy(int idTavolo, int idSala, int nConto, FilterMovTavolo filter) {
        return albero(queryMovimenti(WHERE_CONTO + filtro(filter), contoArgs(idTavolo, idSala, nConto)));
    }

    /**
     * The lines of a course of the bill.
     */
    public TreeNode<MovimentoRisto> getMovimentBy(int idTavolo, int idSala, int nConto, int nTurno) {
        return albero(queryMovimenti(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_N_TURNO + " = ?", contoArgs(idTavolo, idSala, nConto, nTurno)));
    }

    /**
     * The line with this id with the lines that modify it.
     */
    public TreeNode<MovimentoRisto> getMovimentBy(long idMovimento) {
        ArrayList<MovimentoRisto> movimenti = queryMovimenti(MovimentiRistoTable._ID + " = ? OR " + MovimentiRistoTable.CL_RIFERIMENTO + " = ?",
                String.valueOf(idMovimento), String.valueOf(idMovimento));
        TreeNode<MovimentoRisto> root = new TreeNode<>();
        for (MovimentoRisto m : movimenti) {
            if (m.getId() == idMovimento) {
                addRigheFiglie(root.addChild(new TreeNode<>(m, root)), movimenti, idMovimento);
            }
        }
        return root;
    }

    /**
     * The last line added to the table's current bill, or null.
     */
    public MovimentoRisto lastMovimentoRisto(Tavolo tavolo) {
        ArrayList<MovimentoRisto> movimenti = queryMovimenti(WHERE_CONTO, contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()));
        return movimenti.isEmpty() ? null : movimenti.get(movimenti.size() - 1);
    }

    public boolean containsMovements(int idTavolo, int idSala, int nConto) {
        return !queryMovimenti(WHERE_CONTO, contoArgs(idTavolo, idSala, nConto)).isEmpty();
    }

    /**
     * Whether the bill holds a deposit line (AC).
     */
    public boolean containsAcconto(int idTavolo, int idSala, int nConto) {
        return !queryMovimenti(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " = 'AC'", contoArgs(idTavolo, idSala, nConto)).isEmpty();
    }

    /**
     * Whether the lines of the bill that the filter keeps hold the service charge (SRV).
     */
    public boolean containsServizio(Tavolo tavolo, FilterMovTavolo filter) {
        return !queryMovimenti(WHERE_CONTO + filtro(filter) + " AND " + MovimentiRistoTable.CL_TIPO + " = 'SRV'",
                contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto())).isEmpty();
    }

    /**
     * Whether the line, as stored, has been printed on an order ticket.
     */
    public boolean checkMovimentoRistoIsStampato(MovimentoRisto movimentoRisto) {
        return !queryMovimenti(MovimentiRistoTable._ID + " = ? AND " + MovimentiRistoTable.CL_STAMPATO + " = 1", String.valueOf(movimentoRisto.getId())).isEmpty();
    }

    private double somma(String where, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(" + MovimentiRistoTable.CL_TOTALE + ") FROM " + MovimentiRistoTable.TABLE_NAME
                + " WHERE " + where, args)) {
            return c.moveToFirst() ? Math.round(c.getDouble(0) * 100) / 100.0 : 0;
        }
    }

    /**
     * The total of the bill's lines that the filter keeps.
     */
    public double getTotaleTavolo(int idTavolo, int idSala, int nConto, FilterMovTavolo filter) {
        return getTotaleTavolo(idTavolo, idSala, nConto, filter, false);
    }

    /**
     * The total of the bill; menoMance leaves out the tips (lines MN).
     */
    public double getTotaleTavolo(int idTavolo, int idSala, int nConto, boolean menoMance) {
        return getTotaleTavolo(idTavolo, idSala, nConto, FilterMovTavolo.ALL, menoMance);
    }

    public double getTotaleTavolo(int idTavolo, int idSala, int nConto, FilterMovTavolo filter, boolean menoMance) {
        // bill 0 is the whole table (the table's info): all its bills
        return somma((nConto == 0 ? WHERE_TAVOLO : WHERE_CONTO) + filtro(filter) + (menoMance ? " AND " + MovimentiRistoTable.CL_TIPO + " <> 'MN'" : ""), contoArgs(idTavolo, idSala, nConto));
    }

    /**
     * The total of the refund lines (RE) of the bill, a negative amount.
     */
    public double getTotaleReso(int idTavolo, int idSala, int nConto) {
        return somma(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " = 'RE'", contoArgs(idTavolo, idSala, nConto));
    }

    /**
     * The VAT of the last line of the bill (of the part being paid with inConto 1), for a line added
     * after them; 0 for none.
     */
    public int getLastIdIvaFromMovimentiRisto(int idTavolo, int idSala, int nConto, int inConto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MovimentiRistoTable.CL_ID_IVA + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE "
                + WHERE_CONTO + (inConto == 1 ? " AND " + MovimentiRistoTable.CL_IN_CONTO + " = 1" : "") + " ORDER BY " + MovimentiRistoTable._ID
                + " DESC LIMIT 1", contoArgs(idTavolo, idSala, nConto))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Puts all the lines of the bill in (or out of) the part being paid.
     */
    public void updateMovimentiRistoInConto(int idTavolo, int idSala, int nConto, boolean inConto) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_IN_CONTO, inConto ? 1 : 0);
        getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO, contoArgs(idTavolo, idSala, nConto));
    }

    public void updateMovimentiRistoInConto(Tavolo tavolo, boolean inConto) {
        updateMovimentiRistoInConto(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), inConto);
    }

    /**
     * Marks the bill's lines as printed on the order ticket (or not).
     */
    public boolean updateStampatoComandaByTavoloAndSala(int idTavolo, int idSala, int nConto, boolean stampato) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_STAMPATO, stampato ? 1 : 0);
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO, contoArgs(idTavolo, idSala, nConto)) >= 0;
    }

    public boolean deleteAllMovimentiRistoBySalaAndTavolo(int idTavolo, int idSala, int nConto) {
        return getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, WHERE_CONTO, contoArgs(idTavolo, idSala, nConto)) > 0;
    }

    /**
     * Removes the lines a sale has paid: those in the part being paid, or the whole bill when none
     * is; with liberaConto a bill left empty is free again. False on a database error.
     */
    public boolean ereaseMovimentiRistoFromTavoloAndSala(int idTavolo, int idSala, int nConto, boolean liberaConto) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String[] args = contoArgs(idTavolo, idSala, nConto);
            String where = WHERE_CONTO + (queryMovimenti(WHERE_CONTO + filtro(FilterMovTavolo.INCONTO), args).isEmpty() ? "" : filtro(FilterMovTavolo.INCONTO));
            db.delete(MovimentiRistoTable.TABLE_NAME, where, args);
            if (liberaConto && !containsMovements(idTavolo, idSala, nConto) && idTavolo != 0) {
                updateStatoTavolo(0, idTavolo, nConto);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the state of the table's bill from its lines: free when it has none, in use when it has
     * some and was free.
     */
    public void checkStatoTavolo(Tavolo tavolo, boolean aggiornaStato, boolean uscita) {
        boolean vuoto = !containsMovements(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
        boolean occupato = getOccupatoByTavoloSalaAndConto(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
        if (vuoto && occupato) {
            updateStatoTavolo(0, tavolo.getId(), tavolo.getnConto());
        } else if (!vuoto && !occupato) {
            updateStatoTavolo(1, tavolo.getId(), tavolo.getnConto());
        }
    }

    /**
     * Stores what the order tickets of a table's bill refer to; a reference with no transaction
     * id keeps the bill's one, or gets a new one. Returns the reference stored.
     */
    public RiferimentoComanda updateRiferimentoTavolo(RiferimentoComanda riferimento, int idTavolo, int idSala, int nConto) {
        String key = "riferimento_" + idTavolo + "_" + idSala + "_" + nConto;
        if (riferimento.getTransactionId() == null || riferimento.getTransactionId().isEmpty()) {
            RiferimentoComanda stored = getConfig(key, RiferimentoComanda.class);
            riferimento.setTransactionId(stored != null ? stored.getTransactionId() : java.util.UUID.randomUUID().toString());
        }
        putConfig(key, riferimento);
        return riferimento;
    }

    /**
     * Writes the fidelity card the bill's lines are sold to ("" for none).
     */
    public void updateFidelityMovimentiRistoByTavoloAndSala(int idTavolo, int idSala, int nConto, String fidelity) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_FIDELITY, fidelity);
        getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO, contoArgs(idTavolo, idSala, nConto));
    }

    public void updateFidelityMovimentiRistoByTavoloAndSala(Tavolo tavolo, String fidelity) {
        updateFidelityMovimentiRistoByTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), fidelity);
    }

    /**
     * The amount a fidelity card earns points on: the bill's sales, without tips, deposits and
     * card top-ups, and without promotional lines (PR) unless the profile applies to promotions.
     */
    public double getTotaleMovimentiRistoForCalcPunti(int idTavolo, int idSala, int nConto, boolean applicaPromo) {
        return somma(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " NOT IN ('MN', 'AC', 'GC', 'PC'" + (applicaPromo ? "" : ", 'PR'") + ")",
                contoArgs(idTavolo, idSala, nConto));
    }

    // ******************* TURNI *********************

    private int turno(String function, int idTavolo, int idSala, int nConto, String extra, Object... more) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + function + "(" + MovimentiRistoTable.CL_N_TURNO + ") FROM " + MovimentiRistoTable.TABLE_NAME
                + " WHERE " + WHERE_CONTO + extra, contoArgs(idTavolo, idSala, nConto, more))) {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : 0;
        }
    }

    /**
     * The highest course of the bill's lines, 1 for a bill with none.
     */
    public int getMaxTurnoByTavoloAndSalaAndNConto(Tavolo tavolo) {
        return getLastTurnoByTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
    }

    public int getLastTurnoByTavoloAndSala(int idTavolo, int idSala, int nConto) {
        return Math.max(1, turno("MAX", idTavolo, idSala, nConto, ""));
    }

    /**
     * The course after turno among the bill's lines, turno itself when it is the last.
     */
    public int getNextTurnoByTavoloAndSalaAndNConto(Tavolo tavolo, int turno) {
        int next = turno("MIN", tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), " AND " + MovimentiRistoTable.CL_N_TURNO + " > ?", turno);
        return next == 0 ? turno : next;
    }

    /**
     * Whether the bill's lines go in more than one course.
     */
    public boolean haveTurni(Tavolo tavolo) {
        return turno("MAX", tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), "") > 1;
    }

    public boolean updateTurnoMovimentoRisto(MovimentoRisto movimentoRisto) {
        return updateTurnoMovimentoRisto(movimentoRisto, true);
    }

    /**
     * Moves a line, with the lines that modify it (conModificatori), to its course.
     */
    public boolean updateTurnoMovimentoRisto(MovimentoRisto movimentoRisto, boolean conModificatori) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_N_TURNO, movimentoRisto.getnTurno());
        String id = String.valueOf(movimentoRisto.getId());
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, MovimentiRistoTable._ID + " = ?"
                + (conModificatori ? " OR " + MovimentiRistoTable.CL_RIFERIMENTO + " = ?" : ""), conModificatori ? new String[]{id, id} : new String[]{id}) > 0;
    }

    /**
     * Numbers the courses of the bill's lines 1, 2, 3 ... in their order, leaving no gap.
     */
    public void ordinaTurni(Tavolo tavolo) {
        ArrayList<Integer> turni = list("SELECT DISTINCT " + MovimentiRistoTable.CL_N_TURNO + " FROM " + MovimentiRistoTable.TABLE_NAME
                + " WHERE " + WHERE_CONTO + " ORDER BY " + MovimentiRistoTable.CL_N_TURNO,
                contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()), c -> c.getInt(0));
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < turni.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put(MovimentiRistoTable.CL_N_TURNO, i + 1);
            db.update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO + " AND " + MovimentiRistoTable.CL_N_TURNO + " = ?",
                    contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), turni.get(i)));
        }
    }

    private boolean esisteMovimento(Tavolo tavolo, String extra, String... more) {
        return esisteMovimento(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), extra, more);
    }

    private boolean esisteMovimento(int idTavolo, int idSala, int nConto, String extra, String... more) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + WHERE_CONTO + extra + " LIMIT 1",
                contoArgs(idTavolo, idSala, nConto, (Object[]) more))) {
            return c.moveToFirst();
        }
    }

    private static final String RESO = " AND " + MovimentiRistoTable.CL_TIPO + " = 'RE'";
    private static final String ESCLUSO = " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " IN (SELECT " + ProdottiTable._ID + " FROM "
            + ProdottiTable.TABLE_NAME + " WHERE " + ProdottiTable.CL_ESCLUDI_FISCALE + " = 1)";

    public boolean isTavoloHaveReso(Tavolo tavolo) {
        return esisteMovimento(tavolo, RESO);
    }

    /**
     * Whether the bill holds refund lines and nothing else.
     */
    public boolean isTavoloOnlyReso(Tavolo tavolo) {
        return isTavoloHaveReso(tavolo) && !esisteMovimento(tavolo, " AND " + MovimentiRistoTable.CL_TIPO + " <> 'RE'");
    }

    /**
     * Whether the bill holds products left out of the receipt (escludiFiscale) or, with false,
     * products that go on it.
     */
    public boolean thereAreProductsEscludiFiscale(int idTavolo, int idSala, int nConto, boolean escludiFiscale) {
        return esisteMovimento(idTavolo, idSala, nConto, " AND " + MovimentiRistoTable.CL_TIPO + " = 'P'" + (escludiFiscale ? ESCLUSO : ESCLUSO.replace(" IN (", " NOT IN (")));
    }

    /**
     * Whether the bill holds refund lines of products left out of the receipt; inConto keeps
     * those in the part being paid.
     */
    public boolean thereAreProductsResoEscludiFiscale(int idTavolo, int idSala, int nConto, boolean inConto) {
        return esisteMovimento(idTavolo, idSala, nConto, RESO + ESCLUSO + (inConto ? filtro(FilterMovTavolo.INCONTO) : ""));
    }

    public boolean thereAreProductsResoNotEscludiFiscale(int idTavolo, int idSala, int nConto, boolean inConto) {
        return esisteMovimento(idTavolo, idSala, nConto, RESO + ESCLUSO.replace(" IN (", " NOT IN (") + (inConto ? filtro(FilterMovTavolo.INCONTO) : ""));
    }

    /**
     * Whether the bill holds a weighed product (a quantity that is not whole).
     */
    public boolean oneProductAPesoByTavolo(int idTavolo, int idSala, int nConto) {
        return esisteMovimento(idTavolo, idSala, nConto, " AND " + MovimentiRistoTable.CL_QTY + " <> CAST(" + MovimentiRistoTable.CL_QTY + " AS INTEGER)");
    }

    /**
     * Whether some lines of the bill are in the part being paid.
     */
    public boolean getStatusInContoTavolo(int idTavolo, int idSala, int nConto) {
        return esisteMovimento(idTavolo, idSala, nConto, filtro(FilterMovTavolo.INCONTO));
    }

    /**
     * Whether the bill has lines already sent to the kitchen.
     */
    public boolean checkMovimentiRistoIsTrasmit(int idTavolo, int idSala, int nConto) {
        return esisteMovimento(idTavolo, idSala, nConto, " AND " + MovimentiRistoTable.CL_TRASMESSO + " = 1");
    }

    /**
     * Whether any bill of the table has lines already sent to the kitchen.
     */
    public boolean checkMovimentiRistoIsTrasmit(int idTavolo, int idSala) {
        return !queryMovimenti(MovimentiRistoTable.CL_ID_TAVOLO + " = ? AND " + MovimentiRistoTable.CL_ID_SALA + " = ? AND " + MovimentiRistoTable.CL_TRASMESSO
                + " = 1", String.valueOf(idTavolo), String.valueOf(idSala)).isEmpty();
    }

    /**
     * Whether the bill has lines not yet printed on an order ticket.
     */
    public boolean thereAreMovimentiRistoByTavoloAndSalaToPrint(int idTavolo, int idSala, int nConto) {
        return esisteMovimento(idTavolo, idSala, nConto, " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0");
    }

    /**
     * The price list of the bill's last line, 0 for an empty bill.
     */
    public int getLastIdListinoByMovment(int idTavolo, int idSala, int nConto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MovimentiRistoTable.CL_ID_LISTINO + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE "
                + WHERE_CONTO + " ORDER BY " + MovimentiRistoTable._ID + " DESC LIMIT 1", contoArgs(idTavolo, idSala, nConto))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Swaps the bill's lines in and out of the part being paid (paid: the part goes; the rest is
     * the next part).
     */
    public void invertInContoBy(Tavolo tavolo, boolean inverti) {
        if (inverti) {
            getWritableDatabase().execSQL("UPDATE " + MovimentiRistoTable.TABLE_NAME + " SET " + MovimentiRistoTable.CL_IN_CONTO + " = 1 - "
                    + MovimentiRistoTable.CL_IN_CONTO + " WHERE " + WHERE_CONTO, contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()));
        }
    }

    /**
     * The line the new one adds to: same bill, product, kind, price, price list and course, not
     * printed and with no line modifying it; 0 when there is none.
     */
    public long checkNewMovimentoRistoRaggruppa(MovimentoRisto m) {
        ArrayList<MovimentoRisto> uguali = queryMovimenti(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " = ? AND " + MovimentiRistoTable.CL_TIPO
                        + " = ? AND " + MovimentiRistoTable.CL_PREZZO_SCONTATO + " = ? AND " + MovimentiRistoTable.CL_ID_LISTINO + " = ? AND "
                        + MovimentiRistoTable.CL_N_TURNO + " = ? AND " + MovimentiRistoTable.CL_STAMPATO + " = 0 AND " + MovimentiRistoTable.CL_RIFERIMENTO + " = 0 AND "
                        + MovimentiRistoTable._ID + " NOT IN (SELECT " + MovimentiRistoTable.CL_RIFERIMENTO + " FROM " + MovimentiRistoTable.TABLE_NAME + ")",
                contoArgs(m.getIdTavolo(), m.getIdSala(), m.getnConto(), m.getIdProdotto(), m.getTipo(), m.getPrezzoScontato(), m.getIdListino(), m.getnTurno()));
        return uguali.isEmpty() ? 0 : uguali.get(0).getId();
    }

    /**
     * Whether discount lines hang on the line.
     */
    public boolean containsRowScontoRisto(int idTavolo, int idSala, int nConto, long idMovimento) {
        return esisteMovimento(idTavolo, idSala, nConto, " AND " + MovimentiRistoTable.CL_RIFERIMENTO + " = ? AND " + MovimentiRistoTable.CL_TIPO + " IN ('SC', 'SCF', 'SCC')",
                String.valueOf(idMovimento));
    }

    /**
     * Deletes the discount lines that hang on the line.
     */
    public void deleteScontiRisto(MovimentoRisto movimentoRisto) {
        getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, MovimentiRistoTable.CL_RIFERIMENTO + " = ? AND " + MovimentiRistoTable.CL_TIPO
                + " IN ('SC', 'SCF', 'SCC')", new String[]{String.valueOf(movimentoRisto.getId())});
    }

    /**
     * Deletes the fidelity discount lines (SCF) of the bill but the one kept; true when there were
     * some.
     */
    public boolean deleteScontoFind(int idTavolo, int idSala, int nConto, long idTenuto) {
        return getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " = 'SCF' AND "
                + MovimentiRistoTable._ID + " <> ?", contoArgs(idTavolo, idSala, nConto, idTenuto)) > 0;
    }

    /**
     * Marks the line and the lines hanging on it as printed on the order ticket.
     */
    public void updateStampatoComandaByRiferimento(long idMovimento) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_STAMPATO, 1);
        String id = String.valueOf(idMovimento);
        getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, MovimentiRistoTable._ID + " = ? OR " + MovimentiRistoTable.CL_RIFERIMENTO + " = ?",
                new String[]{id, id});
    }

    /**
     * The service charge line (SRV) among the bill's lines that the filter keeps, or null.
     */
    public MovimentoRisto getServizioBy(Tavolo tavolo, FilterMovTavolo filter) {
        ArrayList<MovimentoRisto> servizi = queryMovimenti(WHERE_CONTO + filtro(filter) + " AND " + MovimentiRistoTable.CL_TIPO + " = 'SRV'",
                contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()));
        return servizi.isEmpty() ? null : servizi.get(0);
    }

    /**
     * Holds (or frees) the table's bill for this operator while they work on it.
     */
    public void updateLockedFlagMovimentiRisto(Tavolo tavolo, Cassiere cassiere, boolean locked) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_LOCKED, locked ? 1 : 0);
        updateConto(tavolo.getId(), tavolo.getnConto(), cv);
    }

    /**
     * The course launched last to the kitchen, 1 before any.
     */
    public int getCurrentTurnoByTavoloAndSalaAndNConto(Tavolo tavolo) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + TavoloContiTable.CL_CURRENT_TURNO + " FROM " + TavoloContiTable.TABLE_NAME + " WHERE "
                + TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?", new String[]{String.valueOf(tavolo.getId()), String.valueOf(tavolo.getnConto())})) {
            return c.moveToFirst() ? Math.max(1, c.getInt(0)) : 1;
        }
    }

    /**
     * Starts the courses of the bill over (the first is the current one).
     */
    public void deleteAvanzaTurni(Tavolo tavolo) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_CURRENT_TURNO, 1);
        cv.put(TavoloContiTable.CL_NUM_TURNI, 1);
        updateConto(tavolo.getId(), tavolo.getnConto(), cv);
    }

    /**
     * The courses of the bill's lines in their order (soloDaStampare: only courses with lines not
     * printed yet).
     */
    public ArrayList<Turno> getTurniByTavoloAndSala(int idTavolo, int idSala, int nConto, boolean soloDaStampare) {
        return list("SELECT DISTINCT " + MovimentiRistoTable.CL_N_TURNO + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE "
                + WHERE_CONTO + (soloDaStampare ? " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0" : "") + " ORDER BY " + MovimentiRistoTable.CL_N_TURNO,
                contoArgs(idTavolo, idSala, nConto), c -> new Turno(c.getInt(0), String.valueOf(c.getInt(0))));
    }

    public ArrayList<Turno> getTurniByTavoloAndSala(Tavolo tavolo) {
        return getTurniByTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), false);
    }

    // ******************* SALE, CONTI, OPERATORI *********************

    /**
     * The room with this id, or null.
     */
    public Sala getSalaById(int id) {
        try (Cursor c = getReadableDatabase().rawQuery(SaleTable.select().append(" WHERE ").append(SaleTable._ID).append(" = ?").toString(),
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? SaleTable.cursor(c) : null;
        }
    }

    /**
     * The covers of the table's bill; bill 0 is the whole table (all its bills).
     */
    public int getCopertiFromTavoloAndSala(int idTavolo, int idSala, int nConto, boolean contaPrecedenti) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(" + TavoloContiTable.CL_COPERTI + ") FROM " + TavoloContiTable.TABLE_NAME + " WHERE "
                + TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + (nConto == 0 ? " >= ?" : " = ?"), new String[]{String.valueOf(idTavolo), String.valueOf(nConto)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Whether the table's bill has lines not yet sent to the kitchen.
     */
    public boolean checkMovimentiRistoToTrasmit(Tavolo tavolo) {
        return !queryMovimenti(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TRASMESSO + " = 0",
                contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto())).isEmpty();
    }

    /**
     * Puts a line, with the lines that modify it, in (or out of) the part being paid.
     */
    public void updateInContoMovimentoRistoById(MovimentoRisto movimentoRisto, boolean inConto) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_IN_CONTO, inConto ? 1 : 0);
        String id = String.valueOf(movimentoRisto.getId());
        getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, MovimentiRistoTable._ID + " = ? OR " + MovimentiRistoTable.CL_RIFERIMENTO + " = ?",
                new String[]{id, id});
        movimentoRisto.setInConto(inConto ? 1 : 0);
    }

    /**
     * The price list of the last row of a sale, or null.
     */
    public Listino getLastListinoByVenban(long idVenban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + VenbanRowsTable.CL_ID_LISTINO + " FROM " + VenbanRowsTable.TABLE_NAME + " WHERE "
                + VenbanRowsTable.CL_ID_VENBAN + " = ? ORDER BY " + VenbanRowsTable._ID + " DESC LIMIT 1", new String[]{String.valueOf(idVenban)})) {
            return c.moveToFirst() ? getListinoById(c.getInt(0)) : null;
        }
    }

    private static final String KEY_CONTATORE_TICKET = "contatore_ticket";

    /**
     * The ticket counter that the table receipts print, 0 before the first.
     */
    public ContatoreTicket getNumeroTicket() {
        ContatoreTicket contatore = getConfig(KEY_CONTATORE_TICKET, ContatoreTicket.class);
        return contatore != null ? contatore : new ContatoreTicket(0);
    }

    public boolean incrementNumeroTicket() {
        return putConfig(KEY_CONTATORE_TICKET, new ContatoreTicket(getNumeroTicket().getCounter() + 1));
    }

    /**
     * The tills that the filter keeps.
     */
    public ArrayList<PuntoCassa> getPuntiCassa(FiltroPuntoCassa filtro) {
        ArrayList<PuntoCassa> punti = new ArrayList<>();
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        ArrayList<String> args = new ArrayList<>();
        if (filtro.getIdPuntoVendita() != 0) {
            where.append(" AND ").append(PuntiCassaTable.CL_ID_NEGOZIO).append(" = ?");
            args.add(String.valueOf(filtro.getIdPuntoVendita()));
        }
        if (filtro.getIdPuntoCassa() != 0) {
            where.append(" AND ").append(PuntiCassaTable.TABLE_NAME).append(".").append(BaseColumns._ID).append(" <> ?");
            args.add(String.valueOf(filtro.getIdPuntoCassa()));
        }
        if (filtro.getIpAddress() != null && !filtro.getIpAddress().isEmpty()) {
            where.append(" AND ").append(PuntiCassaTable.CL_IP_ADDRESS).append(" = ?");
            args.add(filtro.getIpAddress());
        }
        try (Cursor c = getReadableDatabase().rawQuery(PuntiCassaTable.select().append(where).toString(), args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                punti.add(PuntiCassaTable.cursor(c));
            }
        } catch (JSONException e) {
            return null;
        }
        return punti;
    }

    private void setLogged(int idCassiere, boolean logged) {
        ContentValues cv = new ContentValues();
        cv.put(CassieriTable.CL_LOGGED_IN, logged ? 1 : 0);
        getWritableDatabase().update(CassieriTable.TABLE_NAME, cv, CassieriTable._ID + " = ?", new String[]{String.valueOf(idCassiere)});
    }

    /**
     * Marks an operator as logged in on this till (several may be, one works at a time).
     */
    public void setLoggedInCassiere(int idCassiere) {
        setLogged(idCassiere, true);
    }

    public void setLoggedOutCassiere(int idCassiere) {
        setLogged(idCassiere, false);
    }

    public boolean getLoggedInCassiere(int idCassiere) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + CassieriTable.TABLE_NAME + " WHERE " + CassieriTable._ID + " = ? AND "
                + CassieriTable.CL_LOGGED_IN + " = 1", new String[]{String.valueOf(idCassiere)})) {
            return c.moveToFirst();
        }
    }

    /**
     * An operator still logged in on this till, or null.
     */
    public Cassiere getFirstLoggedInCassiere() {
        try (Cursor c = getReadableDatabase().rawQuery(CassieriTable.select().append(" WHERE ").append(CassieriTable.CL_LOGGED_IN)
                .append(" = 1 LIMIT 1").toString(), null)) {
            return c.moveToFirst() ? CassieriTable.cursor(c) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The header and footer that a till prints on a kind of document, or null.
     */
    public Intestazione getIntestazione(int idPuntoCassa, int tipo) {
        try (Cursor c = getReadableDatabase().rawQuery(IntestazioniTable.select().append(" WHERE ").append(IntestazioniTable.CL_ID_PUNTO_CASSA)
                .append(" = ? AND ").append(IntestazioniTable.CL_TIPO).append(" = ?").toString(), new String[]{String.valueOf(idPuntoCassa), String.valueOf(tipo)})) {
            return c.moveToFirst() ? IntestazioniTable.cursor(c) : null;
        }
    }

    // ******************* CONTI DEL BANCO *********************

    private ArrayList<ContiPuntoVendita> queryConti(String where, String... args) {
        return list(ContiPuntoVenditaTable.select().append(" WHERE ").append(where).append(" ORDER BY ")
                .append(ContiPuntoVenditaTable._ID).toString(), args, ContiPuntoVenditaTable::cursor);
    }

    private static final String CONTO_LIBERO = " AND " + ContiPuntoVenditaTable._ID + " NOT IN (SELECT " + MovimentiRistoTable.CL_N_CONTO + " FROM "
            + MovimentiRistoTable.TABLE_NAME + " WHERE " + MovimentiRistoTable.CL_ID_TAVOLO + " = 0 AND " + MovimentiRistoTable.CL_ID_SALA + " = 0)";

    private static final String DEL_CASSIERE = ContiPuntoVenditaTable.CL_ID_CASSIERE + " IN (0, ?)";

    public ArrayList<ContiPuntoVendita> getContiByPuntoVendita() {
        return queryConti("1 = 1");
    }

    /**
     * The bills an operator may use: theirs and those of nobody.
     */
    public ArrayList<ContiPuntoVendita> getContiByCassiere(int idCassiere) {
        return queryConti(DEL_CASSIERE, String.valueOf(idCassiere));
    }

    public ContiPuntoVendita getContoById(int id) {
        ArrayList<ContiPuntoVendita> conti = queryConti(ContiPuntoVenditaTable._ID + " = ?", String.valueOf(id));
        return conti.isEmpty() ? null : conti.get(0);
    }

    /**
     * The first bill of the operator with no lines on it, or null.
     */
    public ContiPuntoVendita getFirstContoPVFree(int idCassiere) {
        ArrayList<ContiPuntoVendita> conti = queryConti(DEL_CASSIERE + CONTO_LIBERO, String.valueOf(idCassiere));
        return conti.isEmpty() ? null : conti.get(0);
    }

    /**
     * The first bill of the operator, or null.
     */
    public ContiPuntoVendita getFirstContoBy(int idCassiere) {
        ArrayList<ContiPuntoVendita> conti = getContiByCassiere(idCassiere);
        return conti.isEmpty() ? null : conti.get(0);
    }

    /**
     * Records whether the pre-bill of a counter bill has been printed.
     */
    public void updateContoStampato(int nConto, boolean stampato) {
        ContentValues cv = new ContentValues();
        cv.put(ContiPuntoVenditaTable.CL_STAMPATO, stampato ? 1 : 0);
        getWritableDatabase().update(ContiPuntoVenditaTable.TABLE_NAME, cv, ContiPuntoVenditaTable._ID + " = ?", new String[]{String.valueOf(nConto)});
    }

    /**
     * The customer with this id, or null.
     */
    public Cliente getClienteById(int id) {
        try (Cursor c = getReadableDatabase().rawQuery(ClientiTable.select().append(" WHERE ").append(ClientiTable._ID).append(" = ?").toString(),
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? ClientiTable.cursor(c) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The rows of a query as JSON objects, one key a column.
     */
    private JSONArray righeJson(String query, String... args) throws JSONException {
        JSONArray righe = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(query, args)) {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            o.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            o.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        default:
                            o.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
                    }
                }
                righe.put(o);
            }
        }
        return righe;
    }

    /**
     * The completed sales the cloud has not received yet, each with its rows and payments, as
     * the transfer sends them; null on a read error.
     */
    public JSONArray getVenbanToTransmitt(ActivationObject activationObject) {
        try {
            JSONArray vendite = righeJson(VenbanTable.select().append(" WHERE ").append(VenbanTable.CL_SYNC).append(" = 0 AND ")
                    .append(VenbanTable.CL_COMPLETED).append(" = 1 ORDER BY ").append(VenbanTable._ID).toString());
            for (int i = 0; i < vendite.length(); i++) {
                JSONObject vendita = vendite.getJSONObject(i);
                String id = String.valueOf(vendita.getLong(VenbanTable._ID));
                vendita.put("id", vendita.getLong(VenbanTable._ID));
                vendita.put("rows", righeJson(VenbanRowsTable.select().append(" WHERE ").append(VenbanRowsTable.CL_ID_VENBAN).append(" = ?").toString(), id));
                vendita.put("payments", righeJson(VenbanPaymentsTable.select().append(" WHERE ").append(VenbanPaymentsTable.CL_ID_VENBAN).append(" = ?").toString(), id));
            }
            return vendite;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Marks the sales sent as received by the cloud.
     */
    public boolean updateVenbanJustSyncronized(JSONArray vendite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(VenbanTable.CL_SYNC, 1);
        db.beginTransaction();
        try {
            for (int i = 0; i < vendite.length(); i++) {
                db.update(VenbanTable.TABLE_NAME, cv, VenbanTable._ID + " = ?", new String[]{String.valueOf(vendite.getJSONObject(i).getLong("id"))});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ******************* PRODOTTI E CATEGORIE *********************

    private ArrayList<Prodotto> queryProdotti(int idListino, String where, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = String.valueOf(idListino);
        System.arraycopy(args, 0, all, 1, args.length);
        ArrayList<Prodotto> prodotti = list(ProdottiTable.select().append(" WHERE ").append(where).toString(), all, c -> ProdottiTable.cursor(c, idListino));
        for (Prodotto prodotto : prodotti) {
            if (prodotto.isMenu()) {
                prodotto.setMenu(getMenu(prodotto.getId()));
            }
        }
        return prodotti;
    }

    /**
     * The product with its price in the list idListino, or null.
     */
    public Prodotto getProductById(long id, int countryId, int idListino) {
        ArrayList<Prodotto> prodotti = queryProdotti(idListino, "p." + ProdottiTable._ID + " = ?", String.valueOf(id));
        return prodotti.isEmpty() ? null : prodotti.get(0);
    }

    /**
     * The enabled product whose barcode or code is the one read, with its price in the list.
     */
    public Prodotto getProductByBarcodeOrCodart(String codice, int countryId, int idListino, boolean soloCodice) {
        ArrayList<Prodotto> prodotti = queryProdotti(idListino, "p." + ProdottiTable.CL_ABILITATO + " = 1 AND (p." + ProdottiTable.CL_CODICE + " = ?"
                + (soloCodice ? ")" : " OR p." + ProdottiTable._ID + " IN (SELECT " + BarcodeTable.CL_ID_PRODOTTO + " FROM "
                + BarcodeTable.TABLE_NAME + " WHERE " + BarcodeTable.CL_BARCODE + " = ?))"), soloCodice ? new String[]{codice} : new String[]{codice, codice});
        return prodotti.isEmpty() ? null : prodotti.get(0);
    }

    /**
     * The buttons of a category: its enabled products shown as buttons, in their order; for the
     * favourites (RaggruppamentoPulsante.ID_PREFERITI) the products most often chosen.
     */
    public ArrayList<Prodotto> getProductsByCategory(int idRaggruppamento, int countryId, String buttonTemplate, int idListino) {
        String where = "p." + ProdottiTable.CL_ABILITATO + " = 1 AND p." + ProdottiTable.CL_SHOW_AS_BUTTON + " = 1 AND ";
        if (idRaggruppamento == RaggruppamentoPulsante.ID_PREFERITI) {
            return queryProdotti(idListino, where + "p." + ProdottiTable.CL_BOOKMARK + " > 0 ORDER BY p." + ProdottiTable.CL_BOOKMARK + " DESC LIMIT 30");
        }
        String id = String.valueOf(idRaggruppamento);
        return queryProdotti(idListino, where + "CAST(? AS INTEGER) IN (p." + ProdottiTable.CL_ID_RAGGRUPPAMENTO_PULSANTE + ", p.id_rag_p1, p.id_rag_p2, p.id_rag_p3, p.id_rag_p4, p.id_rag_p5) ORDER BY p."
                + ProdottiTable.CL_ORDINAMENTO + ", p." + ProdottiTable.CL_DESCRIZIONE, id);
    }

    /**
     * Counts a product chosen, for the favourites.
     */
    public void incrementBookmarkButtonByProductId(long idProdotto) {
        getWritableDatabase().execSQL("UPDATE " + ProdottiTable.TABLE_NAME + " SET " + ProdottiTable.CL_BOOKMARK + " = " + ProdottiTable.CL_BOOKMARK
                + " + 1 WHERE " + ProdottiTable._ID + " = ?", new Object[]{idProdotto});
    }

    /**
     * Whether the product is left out of the receipt (tipo Prodotto.ESCLUDI_FISCALE) or of the
     * pre-bill (Prodotto.ESCLUDI_PRECONTO).
     */
    public boolean getEscludiByProductId(long idProdotto, int tipo) {
        String column = tipo == Prodotto.ESCLUDI_PRECONTO ? ProdottiTable.CL_ESCLUDI_PRECONTO : ProdottiTable.CL_ESCLUDI_FISCALE;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + column + " FROM " + ProdottiTable.TABLE_NAME + " WHERE " + ProdottiTable._ID + " = ?",
                new String[]{String.valueOf(idProdotto)})) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    /**
     * The first barcode of a product, "" when it has none (or, with vuotoSeNessuno false, its code).
     */
    public String getBarcodeByProductId(long idProdotto, boolean vuotoSeNessuno) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + BarcodeTable.CL_BARCODE + " FROM " + BarcodeTable.TABLE_NAME + " WHERE "
                + BarcodeTable.CL_ID_PRODOTTO + " = ? ORDER BY " + BarcodeTable._ID + " LIMIT 1", new String[]{String.valueOf(idProdotto)})) {
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        }
        Prodotto prodotto = vuotoSeNessuno ? null : getProductById(idProdotto, 0, 0);
        return prodotto != null ? prodotto.getCodice() : "";
    }

    /**
     * The categories of the buttons as a tree: under the root those with no parent, under each
     * the ones it holds.
     */
    public TreeNode<RaggruppamentoPulsante> getRaggruppamenti(int idListino) {
        ArrayList<RaggruppamentoPulsante> all = list(RaggruppamentiPulsantiTable.select().toString(), null, RaggruppamentiPulsantiTable::cursor);
        TreeNode<RaggruppamentoPulsante> root = new TreeNode<>();
        addRaggruppamenti(root, all, 0);
        return root;
    }

    private static void addRaggruppamenti(TreeNode<RaggruppamentoPulsante> node, ArrayList<RaggruppamentoPulsante> all, int idPadre) {
        for (RaggruppamentoPulsante r : all) {
            if (r.getIdPadre() == idPadre && r.getId() != idPadre) {
                addRaggruppamenti(node.addChild(new TreeNode<>(r, node)), all, r.getId());
            }
        }
    }

    /**
     * The VAT rate with this id, or null.
     */
    public AliquotaIva getAliquotaIvaById(int id) {
        try (Cursor c = getReadableDatabase().rawQuery(AliquoteIvaTable.select().append(" WHERE ").append(AliquoteIvaTable._ID).append(" = ?").toString(),
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? AliquoteIvaTable.cursor(c) : null;
        }
    }

    /**
     * The messages for a cashier, and those for all cashiers, oldest first.
     */
    public LinkedList<Comunicazione> getComunicazioniByIdCassiere(int idCassiere) {
        LinkedList<Comunicazione> comunicazioni = new LinkedList<>();
        String query = ComunicazioniTable.select().append(" WHERE ").append(ComunicazioniTable.CL_ID_CASSIERE).append(" IN (0, ?) ORDER BY ")
                .append(ComunicazioniTable._ID).toString();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(idCassiere)})) {
            while (c.moveToNext()) {
                comunicazioni.add(ComunicazioniTable.cursor(c));
            }
        }
        return comunicazioni;
    }

    // ******************* ATTIVAZIONE E POSTAZIONE *********************

    /**
     * Attivazione e punto vendita: una riga JSON ciascuno nella tabella di configurazione.
     */
    private static final String TB_CONFIG = "tb_config";
    private static final String CL_KEY = "chiave";
    private static final String CL_VALUE = "valore";
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_PUNTO_VENDITA = "punto_vendita";

    private <T> T getConfig(String key, Class<T> type) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + CL_VALUE + " FROM " + TB_CONFIG + " WHERE " + CL_KEY + " = ?", new String[]{key})) {
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), type) : null;
        }
    }

    private boolean putConfig(String key, Object value) {
        ContentValues cv = new ContentValues();
        cv.put(CL_KEY, key);
        cv.put(CL_VALUE, new Gson().toJson(value));
        return getWritableDatabase().insertWithOnConflict(TB_CONFIG, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public ActivationObject getActivation() {
        return getConfig(KEY_ACTIVATION, ActivationObject.class);
    }

    /**
     * Salva l'attivazione ricevuta dal gestore licenze (update: sostituisce quella presente).
     */
    public boolean newActivation(ActivationObject activationObject, boolean update) {
        return putConfig(KEY_ACTIVATION, activationObject);
    }

    public void deleteActivation() {
        getWritableDatabase().delete(TB_CONFIG, CL_KEY + " = ?", new String[]{KEY_ACTIVATION});
    }

    public PuntoVendita getPuntoVendita() {
        return getConfig(KEY_PUNTO_VENDITA, PuntoVendita.class);
    }

    /**
     * La postazione attivata su questo dispositivo.
     */
    public PuntoCassa getPuntoCassa() {
        return getPuntoCassa(0);
    }

    /**
     * La postazione con quell'id; 0 indica la postazione attivata su questo dispositivo.
     */
    public PuntoCassa getPuntoCassa(int idPuntoCassa) {
        if (idPuntoCassa <= 0) {
            ActivationObject activation = getActivation();
            if (activation == null) {
                return null;
            }
            idPuntoCassa = activation.getIdPuntoCassa();
        }
        try (Cursor c = getReadableDatabase().rawQuery(PuntiCassaTable.select().append(" WHERE ").append(PuntiCassaTable.TABLE_NAME).append(".").append(BaseColumns._ID).append(" = ?").toString(), new String[]{String.valueOf(idPuntoCassa)})) {
            return c.moveToFirst() ? PuntiCassaTable.cursor(c) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    // ******************* function keys, discounts, waste reasons, offers, cash movements *********************

    /**
     * The function keys of the cashier, in the order the cloud gives them.
     */
    public ArrayList<TastoFunzione> getTastiFunzioniCassiere(int idCassiere) {
        String query = TastiFunzioniTable.select().append(" WHERE ").append(TastiFunzioniTable.CL_ID_CASSIERE).append(" = ? ORDER BY ")
                .append(BaseColumns._ID).toString();
        return list(query, new String[]{String.valueOf(idCassiere)}, TastiFunzioniTable::cursor);
    }

    /**
     * Whether the cashier has the function key of the operation.
     */
    public boolean checkCassiereHaveTasto(TastoFunzione.Operazione operazione, int idCassiere) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TastiFunzioniTable.TABLE_NAME, TastiFunzioniTable.CL_ID_CASSIERE + " = ? AND "
                + TastiFunzioniTable.CL_OPERAZIONE + " = ?", new String[]{String.valueOf(idCassiere), operazione.name()}) > 0;
    }

    /**
     * Whether the shop has discount buttons to offer.
     */
    public boolean havePulsantiSconti() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), NegoziScontiTable.TABLE_NAME) > 0;
    }

    public ArrayList<ScartoCausale> getCausaliScarto() {
        return list(ScartoCausaliTable.select().append(" ORDER BY ").append(ScartoCausaliTable.CL_DESCRIZIONE).toString(), null, ScartoCausaliTable::cursor);
    }

    /**
     * The main forms of payment in their order, each with its secondary forms (in their order).
     */
    public ArrayList<FormaPagamentoOne> getFormePagamentoPrimarie() {
        ArrayList<FormaPagamentoOne> forme = new ArrayList<>();
        String secondarieQuery = FormePagamentoTwoTable.select().append(" WHERE ").append(FormePagamentoTwoTable.CL_ID_FORMA_PAGAMENTO_PRIMARIA)
                .append(" = ? ORDER BY ").append(FormePagamentoTwoTable.CL_ORDINAMENTO).append(", ").append(FormePagamentoTwoTable._ID).toString();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(FormePagamentoOneTable.select().append(" ORDER BY ").append(FormePagamentoOneTable.CL_ORDINAMENTO)
                .append(", ").append(FormePagamentoOneTable._ID).toString(), null)) {
            while (c.moveToNext()) {
                String descrizione = c.getString(c.getColumnIndexOrThrow(FormePagamentoOneTable.CL_DESCRIZIONE));
                ArrayList<FormaPagamentoTwo> secondarie = new ArrayList<>();
                try (Cursor s = db.rawQuery(secondarieQuery, new String[]{c.getString(c.getColumnIndexOrThrow(FormePagamentoOneTable._ID))})) {
                    while (s.moveToNext()) {
                        secondarie.add(FormePagamentoTwoTable.cursor(s, descrizione));
                    }
                }
                forme.add(FormePagamentoOneTable.cursor(c, secondarie));
            }
        }
        return forme;
    }

    /**
     * The groups under which the reports add up the takings of their forms of payment.
     */
    public ArrayList<FormaPagamentoGrouped> getFormePagamentoGrouped() {
        return list(FormePagamentoGroupedTable.select().append(" ORDER BY ").append(FormePagamentoGroupedTable._ID).toString(), null, FormePagamentoGroupedTable::cursor);
    }

    /**
     * Whether a form of payment (main or secondary) with this ECR code has its POS payment disabled.
     */
    public boolean isPamentoPosDisabled(int codiceEcr) {
        String where = " WHERE " + FormePagamentoOneTable.CL_CODICE_ECR + " = ? AND " + FormePagamentoOneTable.CL_POS_DISABILITATO + " = 1";
        String codice = String.valueOf(codiceEcr);
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT (SELECT COUNT(*) FROM " + FormePagamentoOneTable.TABLE_NAME + where
                + ") + (SELECT COUNT(*) FROM " + FormePagamentoTwoTable.TABLE_NAME + where + ")", new String[]{codice, codice}) > 0;
    }

    /**
     * The offer on the product, null when it has none.
     */
    public PromozioneProdotto getPromozioniByIdProdotto(long idProdotto) {
        try (Cursor c = getReadableDatabase().query(PromozioniProdottiTable.TABLE_NAME, null, PromozioniProdottiTable.CL_ID_PRODOTTO + " = ?",
                new String[]{String.valueOf(idProdotto)}, null, null, BaseColumns._ID + " DESC", "1")) {
            return c.moveToFirst() ? PromozioniProdottiTable.cursor(c) : null;
        }
    }

    /**
     * Saves a cash movement; sync tells whether it goes to the cloud on its own (a withdrawal paid
     * on a bill goes with the sale). Returns its id, -1 when it was not saved.
     */
    public int newMovimentoCassa(MovimentiCassa movimento, boolean sync) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiCassaTable.CL_OPERAZIONE, movimento.getOperazione());
        cv.put(MovimentiCassaTable.CL_DATA, movimento.getData());
        cv.put(MovimentiCassaTable.CL_ORA, movimento.getOra());
        cv.put(MovimentiCassaTable.CL_TIPO, movimento.getTipo());
        cv.put(MovimentiCassaTable.CL_ID_CASSIERE, movimento.getIdCassiere());
        cv.put(MovimentiCassaTable.CL_VALORE, movimento.getValore());
        cv.put(MovimentiCassaTable.CL_SYNC, sync ? 0 : 1);
        return (int) getWritableDatabase().insert(MovimentiCassaTable.TABLE_NAME, null, cv);
    }

    /**
     * Links a withdrawal paid on the bill to the row (PVP) that carries it.
     */
    public boolean writeVenbanOpCassa(RigaVenditaAbstract riga, int idMovimentoCassa) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiCassaTable.CL_ID_VENBAN_ROW, riga.getId());
        return getWritableDatabase().update(MovimentiCassaTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(idMovimentoCassa)}) > 0;
    }

    /**
     * Records a deposit line, as writeVenbanMance records a tip.
     */
    public boolean writeVenbanAcconto(RigaVenditaAbstract riga) {
        boolean banco = riga instanceof VenbanRow;
        ContentValues cv = new ContentValues();
        cv.put(VenbanAccontiTable.CL_ID_VENBAN, banco ? ((VenbanRow) riga).getIdVenban() : 0);
        cv.put(VenbanAccontiTable.CL_ID_VENBAN_ROW, riga.getId());
        cv.put(VenbanAccontiTable.CL_ID_IVA, riga.getIdIva());
        cv.put(VenbanAccontiTable.CL_TOTALE, riga.getTotale());
        cv.put(VenbanAccontiTable.CL_TIPO_MOVIMENTO, banco ? 0 : 1);
        cv.put(VenbanAccontiTable.CL_DESCRIZIONE, riga.getDescrizioneProdotto() == null ? "" : riga.getDescrizioneProdotto());
        return getWritableDatabase().insert(VenbanAccontiTable.TABLE_NAME, null, cv) != -1;
    }

    /**
     * The total of the whole bill.
     */
    public double getTotaleTavolo(int idTavolo, int idSala, int nConto) {
        return getTotaleTavolo(idTavolo, idSala, nConto, FilterMovTavolo.ALL, false);
    }

    /**
     * The cash withdrawn through the bill (its PVP lines, kept negative), as a positive amount.
     */
    public double getTotalePagamentoPrelievo(int idTavolo, int idSala, int nConto) {
        return -somma(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " = ?", contoArgs(idTavolo, idSala, nConto, "PVP"));
    }

    public double getTotalePagamentoPrelievo(Tavolo tavolo) {
        return getTotalePagamentoPrelievo(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
    }

    /**
     * Moves the lines of a counter bill (table 0, room 0) onto the bill nConto of the table or
     * take-away; false when there was nothing to move.
     */
    public boolean spostaContoBancoNelTavolo(int nContoBanco, Tavolo tavolo, int nConto) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_ID_TAVOLO, tavolo.getId());
        cv.put(MovimentiRistoTable.CL_ID_SALA, tavolo.getIdSala());
        cv.put(MovimentiRistoTable.CL_N_CONTO, nConto);
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO, contoArgs(0, 0, nContoBanco)) > 0;
    }

    /**
     * Passes the menu line's percentage discount on to its items (its MR lines).
     */
    public boolean addScontoMenu(MovimentoRisto menu) {
        double fattore = 1 - menu.getSconto() / 100;
        getWritableDatabase().execSQL("UPDATE " + MovimentiRistoTable.TABLE_NAME + " SET " + MovimentiRistoTable.CL_SCONTO + " = ?, "
                + MovimentiRistoTable.CL_PREZZO_SCONTATO + " = " + MovimentiRistoTable.CL_PREZZO + " * ?, " + MovimentiRistoTable.CL_TOTALE + " = ROUND("
                + MovimentiRistoTable.CL_PREZZO + " * ? * " + MovimentiRistoTable.CL_QTY + ", 2) WHERE " + MovimentiRistoTable.CL_RIFERIMENTO + " = ? AND "
                + MovimentiRistoTable.CL_TIPO + " = ?", new Object[]{menu.getSconto(), fattore, fattore, menu.getId(), "MR"});
        return true;
    }

    /**
     * The products already chosen in a menu line (its MR lines), each with the lines tied to it;
     * null when one of them is no longer among the products.
     */
    public ArrayList<SezioneProdotto> getMenuItemsRow(MovimentoRisto menu, int countryId, int idListino, PuntoCassa pc) {
        ArrayList<SezioneProdotto> items = new ArrayList<>();
        for (MovimentoRisto row : queryMovimenti(MovimentiRistoTable.CL_RIFERIMENTO + " = ? AND " + MovimentiRistoTable.CL_TIPO + " = ?",
                String.valueOf(menu.getId()), "MR")) {
            Prodotto prodotto = getProductById(row.getIdProdotto(), countryId, idListino);
            if (prodotto == null) {
                return null;
            }
            SezioneProdotto item = new SezioneProdotto(prodotto, new Sezione(row.getIdSezioneMenu(), "", 0), row.getPrezzo(), row.getQty(), row.getnTurno());
            item.setStampato(row.getStampato());
            item.setIdVenbanRow(row.getId());
            item.getMovimentiAssociati().addAll(queryMovimenti(MovimentiRistoTable.CL_RIFERIMENTO + " = ?", String.valueOf(row.getId())));
            items.add(item);
        }
        return items;
    }

    // ******************* order-ticket printers *********************

    private ArrayList<StpComanda> queryStpComande(String where, String... args) {
        return list(StpComandeTable.select().append(" WHERE ").append(where).append(" ORDER BY ")
                .append(BaseColumns._ID).toString(), args, StpComandeTable::cursor);
    }

    /**
     * The order-ticket printers of the till.
     */
    public ArrayList<StpComanda> getStpComande(int idPuntoCassa) {
        return queryStpComande(StpComandeTable.CL_ID_PUNTO_CASSA + " = ?", String.valueOf(idPuntoCassa));
    }

    /**
     * The printers of the till among the ids given (as getIdSTPComande finds them).
     */
    public ArrayList<StpComanda> getStpComande(ArrayList<Integer> ids, int idPuntoCassa) {
        ArrayList<StpComanda> stampanti = new ArrayList<>();
        for (StpComanda stp : getStpComande(idPuntoCassa)) {
            if (ids.contains((int) stp.getId())) {
                stampanti.add(stp);
            }
        }
        return stampanti;
    }

    /**
     * The printers of the products on the bill that are still to print.
     */
    public ArrayList<Integer> getIdSTPComande(int idTavolo, int idSala, int nConto) {
        return getIdSTPComande(idTavolo, idSala, nConto, false);
    }

    /**
     * The printers of the products on the bill: all its lines, or only those still to print.
     */
    public ArrayList<Integer> getIdSTPComande(int idTavolo, int idSala, int nConto, boolean tutte) {
        String query = "SELECT DISTINCT " + StpProdottiTable.CL_ID_STP + " FROM " + StpProdottiTable.TABLE_NAME + " WHERE " + StpProdottiTable.CL_ID_PRODOTTO
                + " IN (SELECT " + MovimentiRistoTable.CL_ID_PRODOTTO + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + WHERE_CONTO
                + (tutte ? "" : " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0") + ")";
        return list(query, contoArgs(idTavolo, idSala, nConto), c -> c.getInt(0));
    }

    /**
     * The printers of the room's zone, which print every line of the tables in it.
     */
    public ArrayList<StpComanda> getStpComandeByIdZona(int idTavolo, int idSala, int nConto, int idZona, boolean avanzaTurno) {
        return idZona == 0 ? new ArrayList<>() : queryStpComande(StpComandeTable.CL_ID_ZONA + " = ?", String.valueOf(idZona));
    }

    public ArrayList<StpComanda> getStpComandeByIdZona(int idTavolo, int idSala, int nConto, int idZona, boolean avanzaTurno, int nTurno) {
        return getStpComandeByIdZona(idTavolo, idSala, nConto, idZona, avanzaTurno);
    }

    /**
     * Sets the printed lines of the bill to print again on the printers chosen: with ids null the
     * zone's printers (every line), else the products' printers, leaving out the ids already
     * done. Returns 0 when lines were unlocked, -4 when there were none, -2 on a database error.
     */
    public int sbloccaComanda(int idTavolo, int idSala, int nConto, ArrayList<StpComanda> stps, ArrayList<Long> ids, int idZona) {
        ArrayList<String> args = new ArrayList<>(java.util.Arrays.asList(contoArgs(idTavolo, idSala, nConto, 1)));
        StringBuilder where = new StringBuilder(WHERE_CONTO).append(" AND ").append(MovimentiRistoTable.CL_STAMPATO).append(" = ?");
        StringBuilder stampanti = new StringBuilder();
        for (StpComanda stp : stps) {
            if (ids == null || !ids.contains(stp.getId())) {
                stampanti.append(stampanti.length() == 0 ? "?" : ",?");
                args.add(String.valueOf(stp.getId()));
            }
        }
        if (stampanti.length() == 0) {
            return -4;
        }
        if (ids == null) {
            args.subList(4, args.size()).clear();
        } else {
            where.append(" AND ").append(MovimentiRistoTable.CL_ID_PRODOTTO).append(" IN (SELECT ").append(StpProdottiTable.CL_ID_PRODOTTO).append(" FROM ")
                    .append(StpProdottiTable.TABLE_NAME).append(" WHERE ").append(StpProdottiTable.CL_ID_STP).append(" IN (").append(stampanti).append("))");
        }
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_STAMPATO, 0);
        try {
            return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, where.toString(), args.toArray(new String[0])) > 0 ? 0 : -4;
        } catch (android.database.SQLException e) {
            return -2;
        }
    }

    // ******************* online orders brought onto a bill *********************

    private static final String WHERE_ORDINE_CONTO = OrdiniCloudTable.CL_ID_TAVOLO + " = ? AND " + OrdiniCloudTable.CL_N_CONTO + " = ?";

    /**
     * The online order the bill was opened from, null for none.
     */
    public CloudOrdini getCloudOrdini(int idTavolo, int nConto) {
        try (Cursor c = getReadableDatabase().query(OrdiniCloudTable.TABLE_NAME, new String[]{OrdiniCloudTable.CL_ORDINE}, WHERE_ORDINE_CONTO,
                new String[]{String.valueOf(idTavolo), String.valueOf(nConto)}, null, null, null)) {
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), CloudOrdini.class) : null;
        }
    }

    /**
     * Keeps the order of its bill, over the one kept before; a bill with no order (null) keeps
     * nothing.
     */
    public boolean updateOrdiniCloud(CloudOrdini ordine) {
        if (ordine == null)
            return false;
        ContentValues cv = new ContentValues();
        cv.put(OrdiniCloudTable.CL_ID_TAVOLO, ordine.getIdTavolo());
        cv.put(OrdiniCloudTable.CL_N_CONTO, ordine.getnConto());
        cv.put(OrdiniCloudTable.CL_ID_ORDINE, ordine.getIdOrdine());
        cv.put(OrdiniCloudTable.CL_ORDINE, new Gson().toJson(ordine));
        return getWritableDatabase().insertWithOnConflict(OrdiniCloudTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public void deleteOrdiniCloud(int idTavolo, int nConto) {
        getWritableDatabase().delete(OrdiniCloudTable.TABLE_NAME, WHERE_ORDINE_CONTO, new String[]{String.valueOf(idTavolo), String.valueOf(nConto)});
    }

    public void deleteOrdiniCloud(CloudOrdini ordine) {
        if (ordine != null) {
            deleteOrdiniCloud(ordine.getIdTavolo(), ordine.getnConto());
        }
    }

    /**
     * Whether the printer prints the product: a printer of the table's zone every product (in the
     * zone's pass, without printers done), another only its products and not when the zone's
     * pass has already served it.
     */
    public boolean canPrintProduct(long idProdotto, long idStp, ArrayList<Long> stampantiServite, int idZona) {
        return canPrintProduct(new ArrayList<>(Collections.singletonList(idProdotto)), idStp, stampantiServite, idZona);
    }

    /**
     * The same for a menu line, through the products of its items: true when the printer prints
     * one of them.
     */
    public boolean canPrintProduct(ArrayList<Long> idProdotti, long idStp, ArrayList<Long> stampantiServite, int idZona) {
        if (stampantiServite == null && idZona != 0) {
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), StpComandeTable.TABLE_NAME, BaseColumns._ID + " = ? AND " + StpComandeTable.CL_ID_ZONA + " = ?",
                    new String[]{String.valueOf(idStp), String.valueOf(idZona)}) > 0;
        }
        if (stampantiServite != null && stampantiServite.contains(idStp)) {
            return false;
        }
        for (Long idProdotto : idProdotti) {
            if (DatabaseUtils.queryNumEntries(getReadableDatabase(), StpProdottiTable.TABLE_NAME, StpProdottiTable.CL_ID_PRODOTTO + " = ? AND "
                    + StpProdottiTable.CL_ID_STP + " = ?", new String[]{String.valueOf(idProdotto), String.valueOf(idStp)}) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fidelity profile with its prizes (each prize product priced in the price list given)
     * and its points by product category; null when the profile is not kept.
     */
    public ProfiloFidelity getFidelityProfileById(int idProfilo, int idListino) {
        String[] args = {String.valueOf(idProfilo)};
        ArrayList<ProfiloFidelityItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(FidelityProfiliItemsTable.select().append(" WHERE ").append(FidelityProfiliItemsTable.CL_ID_PROFILO_FIDELITY)
                .append(" = ?").toString(), args)) {
            while (c.moveToNext()) {
                items.add(new ProfiloFidelityItem(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)), c.getInt(c.getColumnIndexOrThrow(FidelityProfiliItemsTable.CL_PUNTI_ASSEGNATI)),
                        c.getDouble(c.getColumnIndexOrThrow(FidelityProfiliItemsTable.CL_SCONTO)),
                        getProductById(c.getLong(c.getColumnIndexOrThrow(FidelityProfiliItemsTable.CL_PREMIO)), 0, idListino), idProfilo));
            }
        }
        ArrayList<ProfiloFidelityCategoryItem> categorie = list(FidelityProfiliItemsCategorieTable.select().append(" WHERE ")
                .append(FidelityProfiliItemsCategorieTable.CL_ID_PROFILO_FIDELITY).append(" = ?").toString(), args, FidelityProfiliItemsCategorieTable::cursor);
        try (Cursor c = getReadableDatabase().rawQuery(FidelityProfiliTable.select().append(" WHERE ").append(FidelityProfiliTable.TABLE_NAME).append(".")
                .append(BaseColumns._ID).append(" = ?").toString(), args)) {
            return c.moveToFirst() ? FidelityProfiliTable.cursor(c, items, categorie) : null;
        }
    }

    /**
     * Brings the total kept on each bill of the table in line with its lines.
     */
    public void checkValueConti(int idTavolo, int idSala, long idBooking) {
        getWritableDatabase().execSQL("UPDATE " + TavoloContiTable.TABLE_NAME + " SET " + TavoloContiTable.CL_TOTALE + " = (SELECT ROUND(TOTAL("
                + MovimentiRistoTable.CL_TOTALE + "), 2) FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + MovimentiRistoTable.CL_ID_TAVOLO + " = ? AND "
                + MovimentiRistoTable.CL_ID_SALA + " = ? AND " + MovimentiRistoTable.CL_N_CONTO + " = " + TavoloContiTable.TABLE_NAME + "." + TavoloContiTable.CL_CONTO
                + ") WHERE " + TavoloContiTable.CL_ID_TAVOLO + " = ?", new Object[]{idTavolo, idSala, idTavolo});
    }

    /**
     * Links a coupon to the table line it was used on (tipo_movimento 1, no sale yet), as a
     * sale's coupons are linked to its rows.
     */
    public boolean writeVenbanCouponRisto(Coupon coupon, long idMovimentoRisto) {
        ContentValues cv = new ContentValues();
        cv.put(VenbanCouponTable.CL_ID_VENBAN, 0);
        cv.put(VenbanCouponTable.CL_ID_VENBAN_ROW, idMovimentoRisto);
        cv.put(VenbanCouponTable.CL_COUPON, coupon.getCoupon());
        cv.put(VenbanCouponTable.CL_TIPO, coupon.getUseType());
        cv.put(VenbanCouponTable.CL_VALORE, coupon.getValore());
        cv.put(VenbanCouponTable.CL_SPESA_MINIMA, coupon.getSpesaMinima());
        cv.put(VenbanCouponTable.CL_FIDELIZZATO, coupon.getFidelizzati());
        cv.put(VenbanCouponTable.CL_TIPO_MOVIMENTO, 1);
        return getWritableDatabase().insert(VenbanCouponTable.TABLE_NAME, null, cv) != -1;
    }

    private static final String KEY_CONTENITORE = "contenitore_";

    /**
     * Keeps the preparation state a container reached (moved into a sale, or back).
     */
    public boolean updateContenitore(Contenitore contenitore) {
        return putConfig(KEY_CONTENITORE + contenitore.getBarcode(), contenitore.getStato());
    }

    /**
     * Whether the shop has a single preparation point among those its queue displays call: then
     * the receipts print the queue number without the point's name.
     */
    public boolean haveOnlyOnePuntoPreparazione() {
        int punti = 0;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + EliminaCodeTable.CL_PREPARAZIONI + " FROM " + EliminaCodeTable.TABLE_NAME, null)) {
            while (c.moveToNext()) {
                punti += JsonParser.parseString(c.getString(0)).getAsJsonArray().size();
            }
        }
        return punti == 1;
    }

    // ******************* sale screen *********************

    /**
     * Removes a product the cloud has deleted, with its prices and barcodes.
     */
    public void deleteProdotto(Prodotto prodotto) {
        String[] id = new String[]{String.valueOf(prodotto.getId())};
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(PrezziTable.TABLE_NAME, PrezziTable.CL_ID_PRODOTTO + " = ?", id);
            db.delete(BarcodeTable.TABLE_NAME, BarcodeTable.CL_ID_PRODOTTO + " = ?", id);
            db.delete(ProdottiTable.TABLE_NAME, BaseColumns._ID + " = ?", id);
            db.setTransactionSuccessful();
            // the sale screen's product buttons are read again
            it.brasabex.mobipos.activities.MobiPOSApplication.getProductsCache().clear();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records on a table's bill the covers just added and what they cost, which
     * getCopertiFromTavoloAndSala then reads.
     */
    public void updateCopertiTavolo(int idTavolo, int nConto, int coperti, double totaleCoperti) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_COPERTI, coperti);
        cv.put(TavoloContiTable.CL_TOTALE_COPERTI, totaleCoperti);
        getWritableDatabase().update(TavoloContiTable.TABLE_NAME, cv, TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?",
                new String[]{String.valueOf(idTavolo), String.valueOf(nConto)});
    }

    /**
     * True when the counter bill (table 0, room 0) with this number holds sale rows.
     */
    public boolean checkOpenedSalesByConto(int nConto) {
        return containsMovements(0, 0, nConto);
    }

    /**
     * Moves a sale row, and the variant rows that refer to it, to the bill the row now names.
     */
    public boolean updateContoMovimentoRisto(MovimentoRisto movimentoRisto) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_N_CONTO, movimentoRisto.getnConto());
        String id = String.valueOf(movimentoRisto.getId());
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, MovimentiRistoTable._ID + " = ? OR "
                + MovimentiRistoTable.CL_RIFERIMENTO + " = ?", new String[]{id, id}) > 0;
    }

    /**
     * The variants and ingredients of a product, as its links in tb_varianti_prodotti give them
     * (the link's tipo: variant, ingredient or both), each at its price in this price list when it
     * has one, else at its own.
     */
    public ArrayList<it.brasabex.mobipos.models.extra.VariantiIngredienti> getVariantiIngredienti(long idProdotto, int idListino) {
        String sql = "SELECT v." + BaseColumns._ID + ", v." + VariantiTable.CL_DESCRIZIONE + ", v." + VariantiTable.CL_NEGATIVO
                + ", COALESCE((SELECT p." + VariantiPriceTable.CL_IMPORTO + " FROM " + VariantiPriceTable.TABLE_NAME + " p WHERE p." + VariantiPriceTable.CL_ID_VARIANTE
                + " = v." + BaseColumns._ID + " AND p." + VariantiPriceTable.CL_ID_LISTINO + " = ? LIMIT 1), v." + VariantiTable.CL_IMPORTO + "), vp." + VariantiProdottiTable.CL_TIPO
                + " FROM " + VariantiProdottiTable.TABLE_NAME + " vp JOIN " + VariantiTable.TABLE_NAME + " v ON v." + BaseColumns._ID + " = vp." + VariantiProdottiTable.CL_ID_VARIANTE
                + " WHERE vp." + VariantiProdottiTable.CL_ID_PRODOTTO + " = ? ORDER BY v." + VariantiTable.CL_DESCRIZIONE;
        return list(sql, new String[]{String.valueOf(idListino), String.valueOf(idProdotto)}, c -> new it.brasabex.mobipos.models.extra.VariantiIngredienti(
                new it.brasabex.mobipos.models.extra.Variante(c.getLong(0), c.getString(1), c.getDouble(3), 0), c.getInt(2), c.getInt(4)));
    }

    /**
     * Deletes one of the till's custom variants; true when it was there.
     */
    public boolean deleteVariantiPersonalizzata(long id) {
        return getWritableDatabase().delete(VariantiPersonalizzateTable.TABLE_NAME, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * The last line written or changed on any bill of the table: its time and what it is, or a
     * plain text when the table has none.
     */
    public String getLastOperationFromTavoloAndSala(int idTavolo, int idSala) {
        String query = "SELECT COALESCE(NULLIF(" + MovimentiRistoTable.CL_DATA_VAR + ", ''), " + MovimentiRistoTable.CL_DATA_INS + ") AS ultima, "
                + MovimentiRistoTable.CL_DESCRIZIONE_PRODOTTO + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + MovimentiRistoTable.CL_ID_TAVOLO
                + " = ? AND " + MovimentiRistoTable.CL_ID_SALA + " = ? ORDER BY ultima DESC, " + MovimentiRistoTable._ID + " DESC LIMIT 1";
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(idTavolo), String.valueOf(idSala)})) {
            if (c.moveToFirst()) {
                return c.getString(0) + " " + c.getString(1);
            }
        }
        return context.getString(R.string.ultimaOperazioneNessuna);
    }

    /**
     * The shop's discount buttons (negozi_sconti.json).
     */
    public ArrayList<it.brasabex.mobipos.models.PulsantiSconti> getPulsantiSconti() {
        ArrayList<it.brasabex.mobipos.models.PulsantiSconti> pulsanti = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(NegoziScontiTable.TABLE_NAME, null, null, null, null, null, BaseColumns._ID)) {
            while (c.moveToNext()) {
                pulsanti.add(new it.brasabex.mobipos.models.PulsantiSconti(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)),
                        c.getString(c.getColumnIndexOrThrow(NegoziScontiTable.CL_DESCRIZIONE)), c.getInt(c.getColumnIndexOrThrow(NegoziScontiTable.CL_TIPO_SCONTO)),
                        c.getDouble(c.getColumnIndexOrThrow(NegoziScontiTable.CL_SCONTO))));
            }
        }
        return pulsanti;
    }

    /**
     * The order-ticket printers of the till that print the product.
     */
    public ArrayList<StpComanda> getStpComandeByProduct(long idProdotto, int idPuntoCassa) {
        return queryStpComande(StpComandeTable.CL_ID_PUNTO_CASSA + " = ? AND " + BaseColumns._ID + " IN (SELECT " + StpProdottiTable.CL_ID_STP + " FROM "
                + StpProdottiTable.TABLE_NAME + " WHERE " + StpProdottiTable.CL_ID_PRODOTTO + " = ?)", String.valueOf(idPuntoCassa), String.valueOf(idProdotto));
    }

    /**
     * The till's printer whose layout is the one of this kind of ticket (the pre-bill's for
     * PRECONTO), null when it has none.
     */
    public StpComanda getLayoutStampanteByTipo(StpComanda.TypeComanda tipo) {
        ArrayList<StpComanda> stampanti = queryStpComande(StpComandeTable.CL_TIPO + " = ?", String.valueOf(tipo.ordinal()));
        return stampanti.isEmpty() ? null : stampanti.get(0);
    }

    /**
     * The lines that hang under a line (the items and comments of a menu), in the order written.
     */
    public ArrayList<MovimentoRisto> getMovimentiRistoByRiferimento(long riferimento) {
        return queryMovimenti(MovimentiRistoTable.CL_RIFERIMENTO + " = ?", String.valueOf(riferimento));
    }

    /**
     * Deletes the lines that hang under a line, keeping the line itself.
     */
    public boolean deleteMovimentiRistoOnlyRiferimento(MovimentoRisto movimentoRisto, String origine, Cassiere cassiere) {
        int deleted = getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, MovimentiRistoTable.CL_RIFERIMENTO + " = ?",
                new String[]{String.valueOf(movimentoRisto.getId())});
        MainLogger.getInstance(context).writeLog(cassiere, "Eliminate righe del menu " + movimentoRisto.getDescrizioneProdotto() + " da " + origine);
        return deleted > 0;
    }

    /**
     * Stores a line; with aggiornaTavolo (the menu's own line) the time of the bill's last
     * operation becomes now.
     */
    public long newMovimentoRisto(MovimentoRisto movimentoRisto, boolean aggiornaTavolo) {
        long id = newMovimentoRisto(movimentoRisto);
        if (id != -1 && aggiornaTavolo) {
            ContentValues cv = new ContentValues();
            cv.put(TavoloContiTable.CL_TIMESTAMP_ULTIMA_OPERAZIONE, System.currentTimeMillis());
            getWritableDatabase().update(TavoloContiTable.TABLE_NAME, cv, TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?",
                    new String[]{String.valueOf(movimentoRisto.getIdTavolo()), String.valueOf(movimentoRisto.getnConto())});
        }
        return id;
    }

    /**
     * The unit of measure of a product, null when it has none.
     */
    public it.brasabex.mobipos.models.products.Uom getUomFromProductId(long idProdotto) {
        String query = "SELECT u." + BaseColumns._ID + ", u." + UomTable.CL_CODICE + " FROM " + UomTable.TABLE_NAME + " u JOIN " + ProdottiTable.TABLE_NAME
                + " p ON p.id_um = u." + BaseColumns._ID + " WHERE p." + BaseColumns._ID + " = ?";
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{String.valueOf(idProdotto)})) {
            return c.moveToFirst() ? new it.brasabex.mobipos.models.products.Uom(c.getInt(0), c.getString(1)) : null;
        }
    }

    /**
     * True when the bill has lines still to send to the kitchen monitors: lines not transmitted
     * of products that a kitchen monitor shows.
     */
    public boolean checkMovimentiRistoToTrasmitAtKitchen(Tavolo tavolo) {
        String query = "SELECT 1 FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TRASMESSO + " = 0 AND "
                + MovimentiRistoTable.CL_ID_PRODOTTO + " IN (SELECT " + KitchenMonitorsProductsTable.CL_ID_PRODOTTO + " FROM " + KitchenMonitorsProductsTable.TABLE_NAME + ") LIMIT 1";
        try (Cursor c = getReadableDatabase().rawQuery(query, contoArgs(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto()))) {
            return c.moveToFirst();
        }
    }

    /**
     * The VAT rates (iva.json), in the order of their ids.
     */
    public ArrayList<AliquotaIva> getAliquoteIva() {
        return list(AliquoteIvaTable.select().append(" ORDER BY ").append(BaseColumns._ID).toString(), null, AliquoteIvaTable::cursor);
    }

    /**
     * A product's prices, one {id_listino, importo} a price list, as newOrEditProduct takes them.
     */
    public JSONArray getPrezziByProductId(long idProdotto) throws JSONException {
        JSONArray prezzi = new JSONArray();
        try (Cursor c = getReadableDatabase().query(PrezziTable.TABLE_NAME, new String[]{PrezziTable.CL_ID_LISTINO, PrezziTable.CL_PREZZO},
                PrezziTable.CL_ID_PRODOTTO + " = ?", new String[]{String.valueOf(idProdotto)}, null, null, null)) {
            while (c.moveToNext()) {
                prezzi.put(new JSONObject().put("id_listino", c.getInt(0)).put("importo", c.getDouble(1)));
            }
        }
        return prezzi;
    }

    /**
     * Deletes the rounding line of the bill (product -1, a discount or a surcharge); true when
     * there was one.
     */
    public boolean checkAndDeleteMovimentoRistoArrotondamento(int idTavolo, int idSala, int nConto) {
        return getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, WHERE_CONTO + " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " = -1 AND "
                + MovimentiRistoTable.CL_TIPO + " IN ('SC', 'MG')", contoArgs(idTavolo, idSala, nConto)) > 0;
    }

    /**
     * True when a product line of the bill is priced in another price list than this one.
     */
    public boolean checkDifferentListinoMovRisto(int idTavolo, int idSala, int nConto, int idListino) {
        return esisteMovimento(idTavolo, idSala, nConto, " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " > 0 AND " + MovimentiRistoTable.CL_ID_LISTINO
                + " <> ?", String.valueOf(idListino));
    }

    /**
     * Prices the product lines of the bill again in this price list: each line whose product has
     * a price there takes it, and its total follows (quantity by price, less the line's discount).
     */
    public void updateListinoMovimenti(int idTavolo, int idSala, int nConto, int idListino) {
        String prezzo = "(SELECT p." + PrezziTable.CL_PREZZO + " FROM " + PrezziTable.TABLE_NAME + " p WHERE p." + PrezziTable.CL_ID_PRODOTTO + " = "
                + MovimentiRistoTable.TABLE_NAME + "." + MovimentiRistoTable.CL_ID_PRODOTTO + " AND p." + PrezziTable.CL_ID_LISTINO + " = ?)";
        getWritableDatabase().execSQL("UPDATE " + MovimentiRistoTable.TABLE_NAME + " SET " + MovimentiRistoTable.CL_ID_LISTINO + " = ?, "
                + MovimentiRistoTable.CL_PREZZO + " = " + prezzo + ", " + MovimentiRistoTable.CL_PREZZO_SCONTATO + " = " + prezzo + " * (1 - "
                + MovimentiRistoTable.CL_SCONTO + " / 100.0), " + MovimentiRistoTable.CL_TOTALE + " = ROUND(" + prezzo + " * (1 - " + MovimentiRistoTable.CL_SCONTO
                + " / 100.0) * " + MovimentiRistoTable.CL_QTY + ", 2) WHERE " + WHERE_CONTO + " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " > 0 AND "
                + MovimentiRistoTable.CL_TIPO + " = 'P' AND EXISTS " + prezzo,
                new Object[]{idListino, idListino, idListino, idListino, idTavolo, idSala, nConto, idListino});
    }

    /**
     * Deletes the lines of a menu that are not among the ids kept (the menu's line itself stays).
     */
    public void deleteRigheMenuRistoNotIn(ArrayList<Long> idsTenuti, long idMenu) {
        StringBuilder where = new StringBuilder(MovimentiRistoTable.CL_RIFERIMENTO + " = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(idMenu));
        if (!idsTenuti.isEmpty()) {
            where.append(" AND ").append(MovimentiRistoTable._ID).append(" NOT IN (");
            for (int i = 0; i < idsTenuti.size(); i++) {
                where.append(i == 0 ? "?" : ",?");
                args.add(String.valueOf(idsTenuti.get(i)));
            }
            where.append(")");
        }
        getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, where.toString(), args.toArray(new String[0]));
    }

    /**
     * Takes the gift and prepaid card lines (GC, PC) off the bill.
     */
    public void removePrepagateTavolo(int idTavolo, int idSala, int nConto) {
        getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " IN ('GC', 'PC')",
                contoArgs(idTavolo, idSala, nConto));
    }

    /**
     * Gives the take-away VAT rate of the till to the bill's lines of the categories it names;
     * false when the till has none or no line changed.
     */
    public boolean updateIvaAsportoMovimenti(int idTavolo, int idSala, int nConto, PuntoCassa pc) {
        JSONArray categorie = pc.getCategorieIvaAsporto();
        if (pc.getIdIvaAsporto() == 0 || categorie == null || categorie.length() == 0) {
            return false;
        }
        ArrayList<String> args = new ArrayList<>(java.util.Arrays.asList(contoArgs(idTavolo, idSala, nConto)));
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < categorie.length(); i++) {
            in.append(i == 0 ? "?" : ",?");
            args.add(categorie.optString(i));
        }
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_ID_IVA, pc.getIdIvaAsporto());
        return getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO + " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " IN (SELECT "
                + BaseColumns._ID + " FROM " + ProdottiTable.TABLE_NAME + " WHERE id_categoria_merceologica IN (" + in + "))", args.toArray(new String[0])) > 0;
    }

    private static final String COUPON_DEL_CONTO = " FROM " + VenbanCouponTable.TABLE_NAME + " WHERE " + VenbanCouponTable.CL_ID_VENBAN + " = 0 AND "
            + VenbanCouponTable.CL_ID_VENBAN_ROW + " IN (SELECT " + BaseColumns._ID + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + WHERE_CONTO + ")";

    /**
     * The line of the bill that holds a coupon, -1 when the bill has none.
     */
    public long containsCouponRisto(int idTavolo, int idSala, int nConto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + VenbanCouponTable.CL_ID_VENBAN_ROW + COUPON_DEL_CONTO + " LIMIT 1", contoArgs(idTavolo, idSala, nConto))) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    public boolean isPresentCouponByVenbanRisto(int idTavolo, int idSala, int nConto) {
        return containsCouponRisto(idTavolo, idSala, nConto) != -1;
    }

    /**
     * Takes off the bill the coupons that need a fidelity card, with their lines; true when there
     * were some.
     */
    public boolean deleteCouponFidelizzatoByVenban(int idTavolo, int idSala, int nConto) {
        ArrayList<Long> righe = list("SELECT " + VenbanCouponTable.CL_ID_VENBAN_ROW + COUPON_DEL_CONTO + " AND "
                + VenbanCouponTable.CL_FIDELIZZATO + " = 1", contoArgs(idTavolo, idSala, nConto), c -> c.getLong(0));
        for (Long riga : righe) {
            getWritableDatabase().delete(VenbanCouponTable.TABLE_NAME, VenbanCouponTable.CL_ID_VENBAN + " = 0 AND " + VenbanCouponTable.CL_ID_VENBAN_ROW + " = ?",
                    new String[]{String.valueOf(riga)});
            getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, MovimentiRistoTable._ID + " = ?", new String[]{String.valueOf(riga)});
        }
        return !righe.isEmpty();
    }

    /**
     * Takes the fidelity card's discount lines (SCF) off the bill and the card off its lines; true
     * when there were such lines.
     */
    public boolean deleteVenbanRowFidelity(int idTavolo, int idSala, int nConto) {
        boolean deleted = getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, WHERE_CONTO + " AND " + MovimentiRistoTable.CL_TIPO + " = 'SCF'",
                contoArgs(idTavolo, idSala, nConto)) > 0;
        updateFidelityMovimentiRistoByTavoloAndSala(idTavolo, idSala, nConto, "");
        return deleted;
    }

    /**
     * The fidelity card the bill's lines were sold with, "" when none.
     */
    public String retryLastFidelityCardByTavoloAndSala(int idTavolo, int idSala, int nConto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MovimentiRistoTable.CL_FIDELITY + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE "
                + WHERE_CONTO + " AND " + MovimentiRistoTable.CL_FIDELITY + " <> '' ORDER BY " + MovimentiRistoTable._ID + " DESC LIMIT 1", contoArgs(idTavolo, idSala, nConto))) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * The fidelity cards that another till hands over with the counter bills it shares: each
     * bill's lines take the card.
     */
    public void updateTrasferScoresFidelity(ArrayList<ItemScoresFidelity> scores) {
        if (scores == null) {
            return;
        }
        for (ItemScoresFidelity score : scores) {
            updateFidelityMovimentiRistoByTavoloAndSala(0, 0, score.getIdConto(), score.getFidelity());
        }
    }

    /**
     * Whether the kitchen lines have somewhere to go: kitchen monitors or the till's order-ticket
     * printers.
     */
    public boolean haveKitchenOrStpComande(int idPuntoCassa) {
        return !getKitchenMonitors().isEmpty() || !getStpComande(idPuntoCassa).isEmpty();
    }

    private static final String PRODUZIONE_DA_STAMPARE = " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0 AND " + MovimentiRistoTable.CL_ID_PRODOTTO
            + " IN (SELECT " + StpProdottiTable.CL_ID_PRODOTTO + " FROM " + StpProdottiTable.TABLE_NAME + ")";

    /**
     * True when the take-away order has lines of products made in the kitchen (products with an
     * order-ticket printer) not yet sent.
     */
    public boolean haveProductProductionToPrintBy(int idTavolo) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + MovimentiRistoTable.CL_ID_TAVOLO
                + " = ?" + PRODUZIONE_DA_STAMPARE + " LIMIT 1", new String[]{String.valueOf(idTavolo)})) {
            return c.moveToFirst();
        }
    }

    /**
     * How many pieces of kitchen-made products the order holds still to send.
     */
    public int getQtaProductProductionBy(int idTavolo, int idSala) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(" + MovimentiRistoTable.CL_QTY + "), 0) FROM " + MovimentiRistoTable.TABLE_NAME
                + " WHERE " + MovimentiRistoTable.CL_ID_TAVOLO + " = ? AND " + MovimentiRistoTable.CL_ID_SALA + " = ?" + PRODUZIONE_DA_STAMPARE,
                new String[]{String.valueOf(idTavolo), String.valueOf(idSala)})) {
            return c.moveToFirst() ? (int) Math.ceil(c.getDouble(0)) : 0;
        }
    }

    /**
     * Marks each counter bill as printed or not, as another till shares them.
     */
    public void updateContiStampato(ArrayList<ContiPuntoVendita> conti) {
        if (conti == null) {
            return;
        }
        for (ContiPuntoVendita conto : conti) {
            updateContoStampato(conto.getId(), conto.isStampato());
        }
    }

    private ArrayList<it.brasabex.mobipos.models.PianificazioneListini> getPianificazioniBySala(long idSala) {
        return list(PianificazioneListiniTable.select().append(" WHERE ',' || ").append(PianificazioneListiniTable.CL_ID_SALE)
                .append(" || ',' LIKE ? ORDER BY ").append(BaseColumns._ID).toString(), new String[]{"%," + idSala + ",%"}, PianificazioneListiniTable::cursor);
    }

    /**
     * Whether a price-list schedule applies to the room (0 the counter, -1 take-away); the
     * schedules this table keeps hold no hours, so one that names the room applies all day.
     */
    public boolean todayAfterNowIsPresentPianificazione(long idSala) {
        return !getPianificazioniBySala(idSala).isEmpty();
    }

    /**
     * The price-list schedule of the counter in force now, null when none.
     */
    public it.brasabex.mobipos.models.PianificazioneListini getPianificazioneCurrent(long now) {
        ArrayList<it.brasabex.mobipos.models.PianificazioneListini> pianificazioni = getPianificazioniBySala(0);
        return pianificazioni.isEmpty() ? null : pianificazioni.get(0);
    }

    /**
     * The reward of the profile that the card's points reach: the one asking the most points not
     * above them (for a value discount, also not above the discountable total); null when none.
     */
    public ProfiloFidelityItem getProfiloFidelityItemByPuntiGuadagnati(int punti, ProfiloFidelity profilo, PFidelityType tipo,
                                                                        double totale, int idListino) {
        ProfiloFidelityItem scelto = null;
        if (profilo == null || profilo.getProfiloFidelityItems() == null) {
            return null;
        }
        for (ProfiloFidelityItem item : profilo.getProfiloFidelityItems()) {
            if (item.getPuntiAssegnati() > punti || (tipo == PFidelityType.ACCUMULO_PUNTI_VALORE && item.getSconto() > totale)) {
                continue;
            }
            if (scelto == null || item.getPuntiAssegnati() > scelto.getPuntiAssegnati()) {
                scelto = item;
            }
        }
        return scelto;
    }

    /**
     * A product of a menu's section as a container's line names it: an extra at its own price,
     * an item of the menu at none (the menu's line holds the price); null when the product is
     * unknown.
     */
    public SezioneProdotto getSezioneProdottoByIdSezione(long idSezione, long idProdotto, int countryId, int idListino, int extra) {
        Prodotto prodotto = getProductById(idProdotto, countryId, idListino);
        return prodotto == null ? null : new SezioneProdotto(prodotto, new Sezione(idSezione, "", 0), extra == 1 ? prodotto.getPrice() : 0, 1, 0);
    }

    /**
     * The kitchen comments (commenti.json), in the order of their descriptions.
     */
    public ArrayList<it.brasabex.mobipos.models.Commento> getCommenti() {
        ArrayList<it.brasabex.mobipos.models.Commento> commenti = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(CommentiTable.TABLE_NAME, null, null, null, null, null, CommentiTable.CL_DESCRIZIONE)) {
            while (c.moveToNext()) {
                commenti.add(new it.brasabex.mobipos.models.Commento(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)),
                        c.getString(c.getColumnIndexOrThrow(CommentiTable.CL_DESCRIZIONE)), false));
            }
        }
        return commenti;
    }

    /**
     * Moves the coupon, the tip and the deposit of a bill's line onto the line of the sale written from it.
     */
    public void moveCouponRistoToVenban(long idMovimentoRisto, long idVenban, long idVenbanRow) {
        ContentValues cv = new ContentValues();
        cv.put(VenbanCouponTable.CL_ID_VENBAN, idVenban);
        cv.put(VenbanCouponTable.CL_ID_VENBAN_ROW, idVenbanRow);
        for (String table : new String[]{VenbanCouponTable.TABLE_NAME, VenbanManceTable.TABLE_NAME, VenbanAccontiTable.TABLE_NAME})
            getWritableDatabase().update(table, cv, VenbanCouponTable.CL_ID_VENBAN + " = 0 AND " + VenbanCouponTable.CL_ID_VENBAN_ROW + " = ?",
                    new String[]{String.valueOf(idMovimentoRisto)});
    }

    /**
     * Keeps the online orders that another till hands over with the counter bills it shares.
     */
    public void updateOrdiniCloud(ArrayList<CloudOrdini> ordini) {
        if (ordini == null) {
            return;
        }
        for (CloudOrdini ordine : ordini) {
            updateOrdiniCloud(ordine);
        }
    }

    /**
     * Once a bill split into parts (alla romana) is paid, the lines left on the table go back
     * out of the part being paid.
     */
    public void deleteOnCompleteContoRomana(Tavolo tavolo) {
        updateMovimentiRistoInConto(tavolo, false);
    }

    /**
     * The same for one bill of the table (a bill cancelled).
     */
    public void deleteOnCompleteContoRomana(Tavolo tavolo, int nConto) {
        updateMovimentiRistoInConto(tavolo.getId(), tavolo.getIdSala(), nConto, false);
    }

    /**
     * True when the card has sales of this till not yet sent to the cloud, whose points the cloud
     * does not know yet.
     */
    public boolean fidelityHasSalesNotSynchronized(int idFidelity) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), VenbanTable.TABLE_NAME, VenbanTable.CL_ID_FIDELITY + " = ? AND "
                + VenbanTable.CL_SYNC + " = 0", new String[]{String.valueOf(idFidelity)}) > 0;
    }

    /**
     * Marks the online order whose lines went on the bill as sent to the kitchen printers.
     */
    public boolean updateOrderPrintedComanda(long idOrdine, TipoOrdineCloud tipo) {
        ContentValues cv = new ContentValues();
        cv.put(OrdiniOnlineTable.CL_PRINTED_COMANDA, 1);
        return getWritableDatabase().update(OrdiniOnlineTable.TABLE_NAME, cv, OrdiniOnlineTable.CL_ID_ORDINE + " = ? AND " + OrdiniOnlineTable.CL_TIPO + " = ?",
                new String[]{String.valueOf(idOrdine), String.valueOf(tipo.ordinal())}) > 0;
    }

    /**
     * The queue displays, each with the preparation points it calls; with idProdotti only the
     * points that prepare one of those products, and only the displays left with some.
     */
    private ArrayList<it.brasabex.mobipos.models.eliminacode.EliminaCode> getEliminaCodes(java.util.Set<Long> idProdotti) {
        ArrayList<it.brasabex.mobipos.models.eliminacode.EliminaCode> displays = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(EliminaCodeTable.TABLE_NAME, null, null, null, null, null, BaseColumns._ID)) {
            while (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID));
                ArrayList<it.brasabex.mobipos.models.eliminacode.PreparazioneCode> punti = new ArrayList<>();
                for (JsonElement punto : JsonParser.parseString(c.getString(c.getColumnIndexOrThrow(EliminaCodeTable.CL_PREPARAZIONI))).getAsJsonArray()) {
                    JsonObject p = punto.getAsJsonObject();
                    boolean serve = idProdotti == null;
                    if (!serve && p.has("prodotti")) {
                        for (JsonElement idProdotto : p.getAsJsonArray("prodotti")) {
                            serve |= idProdotti.contains(idProdotto.getAsLong());
                        }
                    }
                    if (serve) {
                        punti.add(new it.brasabex.mobipos.models.eliminacode.PreparazioneCode(p.get("id").getAsLong(), id,
                                p.has("descrizione") ? p.get("descrizione").getAsString() : ""));
                    }
                }
                if (idProdotti == null || !punti.isEmpty()) {
                    it.brasabex.mobipos.models.eliminacode.EliminaCode display = new it.brasabex.mobipos.models.eliminacode.EliminaCode(id,
                            c.getString(c.getColumnIndexOrThrow(EliminaCodeTable.CL_DESCRIZIONE)), c.getString(c.getColumnIndexOrThrow(EliminaCodeTable.CL_IP)),
                            c.getInt(c.getColumnIndexOrThrow(EliminaCodeTable.CL_PORT)), punti);
                    for (it.brasabex.mobipos.models.eliminacode.PreparazioneCode punto : punti) {
                        punto.setEliminaCode(display);
                    }
                    displays.add(display);
                }
            }
        }
        return displays;
    }

    /**
     * The queue displays that call the numbers of a sale: those whose preparation points prepare
     * its products, each with those points.
     */
    public ArrayList<it.brasabex.mobipos.models.eliminacode.EliminaCode> getEliminaCodeWithPunti(long idVenban) {
        return getEliminaCodeWithPunti(getVenbanRowsBy(idVenban));
    }

    public ArrayList<it.brasabex.mobipos.models.eliminacode.EliminaCode> getEliminaCodeWithPunti(TreeNode<? extends RigaVenditaAbstract> righe) {
        java.util.Set<Long> idProdotti = new HashSet<>();
        for (RigaVenditaAbstract riga : righe.toValueList()) {
            idProdotti.add(riga.getIdProdotto());
        }
        return getEliminaCodes(idProdotti);
    }

    /**
     * The preparation points of all the queue displays.
     */
    public ArrayList<it.brasabex.mobipos.models.eliminacode.PreparazioneCode> getPreparazioneCode() {
        ArrayList<it.brasabex.mobipos.models.eliminacode.PreparazioneCode> punti = new ArrayList<>();
        for (it.brasabex.mobipos.models.eliminacode.EliminaCode display : getEliminaCodes(null)) {
            punti.addAll(display.getPreparazioneCodes());
        }
        return punti;
    }

    private static final String MENU_PRODOTTI = "SELECT " + it.brasabex.mobipos.database.prodotti.MenuProdottiTable.CL_ID_PRODOTTO + ", "
            + it.brasabex.mobipos.database.prodotti.MenuProdottiTable.CL_PREZZO + ", " + it.brasabex.mobipos.database.prodotti.MenuProdottiTable.CL_EXTRA + ", "
            + it.brasabex.mobipos.database.prodotti.MenuProdottiTable.CL_ID_SEZIONE + " FROM " + it.brasabex.mobipos.database.prodotti.MenuProdottiTable.TABLE_NAME
            + " WHERE " + it.brasabex.mobipos.database.prodotti.MenuProdottiTable.CL_ID_MENU + " = ? ORDER BY " + BaseColumns._ID;

    /**
     * The menu a product is sold as (menu.json): exploded (type 0), composed section by section
     * (1 to 3) or a mix (4, and any other type); null when the product has no menu kept.
     */
    private it.brasabex.mobipos.models.products.menu.MenuAbstract getMenu(long idProdotto) {
        try (Cursor c = getReadableDatabase().query(it.brasabex.mobipos.database.prodotti.MenuTable.TABLE_NAME, null, BaseColumns._ID + " = ?",
                new String[]{String.valueOf(idProdotto)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            int tipo = c.getInt(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.prodotti.MenuTable.CL_TIPO_MENU));
            if (tipo == 0) {
                return new it.brasabex.mobipos.models.products.menu.MenuEsplosioneComposizione(idProdotto);
            }
            return new it.brasabex.mobipos.models.products.menu.MenuComposizioneGuidata(idProdotto, tipo,
                    c.getInt(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.prodotti.MenuTable.CL_MULTIMAX)) == 1);
        }
    }

    private ArrayList<Prodotto> getProdottiMenu(long idMenu, int idListino) {
        ArrayList<Prodotto> prodotti = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(MENU_PRODOTTI, new String[]{String.valueOf(idMenu)})) {
            while (c.moveToNext()) {
                Prodotto prodotto = getProductById(c.getLong(0), 0, idListino);
                if (prodotto != null) {
                    prodotti.add(prodotto);
                }
            }
        }
        return prodotti;
    }

    /**
     * The products an exploded menu is made of.
     */
    public ArrayList<Prodotto> getProdottiMenuEsplosione(long idMenu) {
        return getProdottiMenu(idMenu, 0);
    }

    /**
     * The products a mix menu is made from, at their price in the price list.
     */
    public ArrayList<Prodotto> getProdottiMenuMix(long idMenu, int idListino) {
        return getProdottiMenu(idMenu, idListino);
    }

    /**
     * The product lines of a menu on the bill.
     */
    public ArrayList<MovimentoRisto> getRigheMenuRisto(long idMenuRow) {
        return queryMovimenti(MovimentiRistoTable.CL_RIFERIMENTO + " = ? AND " + MovimentiRistoTable.CL_TIPO + " = ?", String.valueOf(idMenuRow), "MR");
    }

    /**
     * The sections of a composed menu in their order, each with its products to choose from and
     * its extras, at the price they add to the menu.
     */
    public ArrayList<Sezione> getSezioniMenu(long idMenu, int idListino) {
        ArrayList<Sezione> sezioni = new ArrayList<>();
        HashMap<Long, Sezione> byId = new HashMap<>();
        try (Cursor c = getReadableDatabase().query(it.brasabex.mobipos.database.prodotti.MenuSezioniTable.TABLE_NAME, null,
                it.brasabex.mobipos.database.prodotti.MenuSezioniTable.CL_ID_MENU + " = ?", new String[]{String.valueOf(idMenu)}, null, null,
                it.brasabex.mobipos.database.prodotti.MenuSezioniTable.CL_ORDINAMENTO + ", " + BaseColumns._ID)) {
            while (c.moveToNext()) {
                Sezione sezione = new Sezione(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)),
                        c.getString(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.prodotti.MenuSezioniTable.CL_DESCRIZIONE)),
                        c.getInt(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.prodotti.MenuSezioniTable.CL_ORDINAMENTO)));
                sezioni.add(sezione);
                byId.put(sezione.getId(), sezione);
            }
        }
        try (Cursor c = getReadableDatabase().rawQuery(MENU_PRODOTTI, new String[]{String.valueOf(idMenu)})) {
            while (c.moveToNext()) {
                Sezione sezione = byId.get(c.getLong(3));
                Prodotto prodotto = sezione == null ? null : getProductById(c.getLong(0), 0, idListino);
                if (prodotto != null) {
                    SezioneProdotto item = new SezioneProdotto(prodotto, sezione, c.getDouble(1), 1, 0);
                    (c.getInt(2) == 1 ? sezione.getProdottiExtra() : sezione.getProdotti()).add(item);
                }
            }
        }
        return sezioni;
    }

    /**
     * The containers the preparation points wrote (their files) that are in this state; the sale
     * reads each one's rows from its file when it takes it.
     */
    public ArrayList<Contenitore> getContenitoriByStato(it.brasabex.mobipos.evalue.StatoPreparazioneType stato) {
        ArrayList<Contenitore> contenitori = new ArrayList<>();
        FileManagerController fm = FileManagerController.getInstance(context);
        java.io.File[] files = new java.io.File(fm.getContenitoriDir()).listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return contenitori;
        }
        java.util.Arrays.sort(files);
        for (java.io.File file : files) {
            String barcode = file.getName().substring(0, file.getName().length() - ".json".length());
            if (getStatoContenitore(barcode) != stato) {
                continue;
            }
            try {
                JSONObject dati = fm.getJSon(file.getPath());
                contenitori.add(new Contenitore(0, barcode, dati.optString("Descrizione"), stato));
            } catch (JSONException e) {
                MainLogger.getInstance(context).writeLog("CONTENITORE " + barcode + " ILLEGGIBILE " + e.getMessage());
            }
        }
        return contenitori;
    }

    /**
     * On leaving a take-away's bill: its total becomes the bill's, its state stays; one that its
     * receipt has closed meanwhile (the closing runs in a worker) keeps the receipt's total.
     */
    public boolean updateStatoAsporto(Tavolo tavolo) {
        if (!(tavolo instanceof it.brasabex.mobipos.models.tavoli.Asporto)) {
            return false;
        }
        it.brasabex.mobipos.models.tavoli.Asporto asporto = (it.brasabex.mobipos.models.tavoli.Asporto) tavolo;
        ContentValues cv = new ContentValues();
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STATO, asporto.getStatoAsporto().ordinal());
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_TOTALE, getTotaleTavolo(asporto.getId(), asporto.getIdSala(), asporto.getnConto()));
        return getWritableDatabase().update(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, cv, BaseColumns._ID + " = ? AND "
                + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STATO + " <> ?", new String[]{String.valueOf(asporto.getId()),
                String.valueOf(it.brasabex.mobipos.models.tavoli.Asporto.Stato.SCONTRINATO.ordinal())}) == 1;
    }

    private static ArrayList<FasceAsporto> fasce(Cursor c) {
        ArrayList<FasceAsporto> fasce = new ArrayList<>();
        while (c.moveToNext()) {
            fasce.add(new FasceAsporto(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)),
                    c.getString(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_ORA_INIZIO)),
                    c.getString(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_ORA_FINE)),
                    c.getInt(c.getColumnIndexOrThrow(it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_QTY))));
        }
        return fasce;
    }

    /**
     * The take-away time slots, by their start.
     */
    public ArrayList<FasceAsporto> getFasceAsporto() {
        try (Cursor c = getReadableDatabase().query(it.brasabex.mobipos.database.tavoli.FasceAsportoTable.TABLE_NAME, null, null, null, null, null,
                it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_ORA_INIZIO)) {
            return fasce(c);
        }
    }

    private static String oraConsegna(it.brasabex.mobipos.models.tavoli.Asporto asporto) {
        String[] dataOra = asporto.getDataOraConsegna() == null ? new String[0] : asporto.getDataOraConsegna().trim().split(" ");
        return dataOra.length > 1 ? dataOra[1].substring(0, Math.min(5, dataOra[1].length())) : "";
    }

    /**
     * The time slot of the take-away's delivery hour, null when none holds it.
     */
    public FasceAsporto getFasciaAsportoBy(it.brasabex.mobipos.models.tavoli.Asporto asporto) {
        String ora = oraConsegna(asporto);
        try (Cursor c = getReadableDatabase().query(it.brasabex.mobipos.database.tavoli.FasceAsportoTable.TABLE_NAME, null,
                "? >= " + it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_ORA_INIZIO + " AND ? < " + it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_ORA_FINE,
                new String[]{ora, ora}, null, null, it.brasabex.mobipos.database.tavoli.FasceAsportoTable.CL_ORA_INIZIO)) {
            ArrayList<FasceAsporto> fasce = fasce(c);
            return fasce.isEmpty() ? null : fasce.get(0);
        }
    }

    /**
     * The pieces of kitchen-made products already sent for the other take-aways delivered that
     * day within the slot.
     */
    public int getQtaProdottoProduzioneBy(FasceAsporto fascia, String data, int idAsporto) {
        String asporti = "SELECT " + BaseColumns._ID + " FROM " + it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME + " WHERE " + BaseColumns._ID
                + " <> ? AND substr(" + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 1, 10) = ? AND substr("
                + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 12, 5) >= ? AND substr("
                + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 12, 5) < ?";
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(" + MovimentiRistoTable.CL_QTY + "), 0) FROM " + MovimentiRistoTable.TABLE_NAME
                + " WHERE " + MovimentiRistoTable.CL_ID_SALA + " = 0 AND " + MovimentiRistoTable.CL_ID_TAVOLO + " IN (" + asporti + ") AND "
                + MovimentiRistoTable.CL_STAMPATO + " = 1 AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " IN (SELECT " + StpProdottiTable.CL_ID_PRODOTTO + " FROM "
                + StpProdottiTable.TABLE_NAME + ")", new String[]{String.valueOf(idAsporto), data, fascia.getOraInizio(), fascia.getOraFine()})) {
            return c.moveToFirst() ? (int) Math.ceil(c.getDouble(0)) : 0;
        }
    }

    /**
     * Moves the take-away's delivery to the start of another slot of its day; the take-away as
     * stored, null when it could not be saved.
     */
    public it.brasabex.mobipos.models.tavoli.Asporto updateFasciaAsporto(it.brasabex.mobipos.models.tavoli.Asporto asporto, FasceAsporto fascia) {
        it.brasabex.mobipos.models.tavoli.Asporto spostato = new it.brasabex.mobipos.models.tavoli.Asporto(asporto, asporto.getDataConsegna() + " " + fascia.getOraInizio(),
                asporto.getNote(), asporto.getIndirizzo(), asporto.getDescRider(), asporto.getTipo().ordinal(), asporto.getRestoCosegnato(), asporto.getPagatoCon(),
                asporto.getTipoPagamentoInt());
        return newUpdateAsporto(spostato, null) ? spostato : null;
    }

    // ******************* payments and receipts *********************

    private static final String WHERE_VENBAN_TIPO = VenbanRowsTable.CL_ID_VENBAN + " = ? AND " + VenbanRowsTable.CL_TIPO + " = ?";

    /**
     * The cash withdrawals paid on a sale (its PVP rows, negative amounts), which the receipt
     * leaves out and the sale's total takes back once printed.
     */
    public double getTotalePagamentoPrelievo(long idVenban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(" + VenbanRowsTable.CL_TOTALE + ") FROM " + VenbanRowsTable.TABLE_NAME
                + " WHERE " + WHERE_VENBAN_TIPO, new String[]{String.valueOf(idVenban), "PVP"})) {
            return c.moveToFirst() ? Math.round(c.getDouble(0) * 100) / 100.0 : 0;
        }
    }

    /**
     * Drops the payment rows of the gift (GF) and prepaid (PP) cards used to pay a sale, when its
     * receipt could not be printed.
     */
    public void deleteVenbanRowPayedUsed(Venban venban) {
        getWritableDatabase().delete(VenbanRowsTable.TABLE_NAME, VenbanRowsTable.CL_ID_VENBAN + " = ? AND " + VenbanRowsTable.CL_TIPO + " IN (?, ?)",
                new String[]{String.valueOf(venban.getId()), "GF", "PP"});
    }

    /**
     * Drops the withdrawal rows of a sale once the withdrawal is done.
     */
    public void removePrelievoFromRow(long idVenban) {
        getWritableDatabase().delete(VenbanRowsTable.TABLE_NAME, WHERE_VENBAN_TIPO, new String[]{String.valueOf(idVenban), "PVP"});
    }

    /**
     * Sets the in-bill flag of the comment lines of a bill line.
     */
    public void updateCommentoInContoByRif(int inConto, long riferimento) {
        ContentValues cv = new ContentValues();
        cv.put(MovimentiRistoTable.CL_IN_CONTO, inConto);
        getWritableDatabase().update(MovimentiRistoTable.TABLE_NAME, cv, MovimentiRistoTable.CL_RIFERIMENTO + " = ? AND "
                + MovimentiRistoTable.CL_TIPO + " = ?", new String[]{String.valueOf(riferimento), "C"}); // C: comment line
    }

    /**
     * Splits qta pieces off a bill line: a copy of the line (and of its modifiers) with that
     * quantity goes in the bill with the given in-bill flag, and the line keeps the rest. Totals
     * follow the quantity.
     */
    public void copyMovRistoAndRemoveqta(long idMovimento, double qta, int inConto) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ArrayList<MovimentoRisto> righe = queryMovimenti(MovimentiRistoTable._ID + " = ? OR " + MovimentiRistoTable.CL_RIFERIMENTO + " = ?",
                    String.valueOf(idMovimento), String.valueOf(idMovimento));
            MovimentoRisto riga = null;
            for (MovimentoRisto m : righe) {
                if (m.getId() == idMovimento)
                    riga = m;
            }
            if (riga == null || riga.getQty() <= qta)
                return;
            double parte = qta / riga.getQty();
            long idCopia = 0;
            for (MovimentoRisto m : righe) {
                if (m.getId() != idMovimento && !m.isModifierType())
                    continue;
                double qtaCopia = m.getQty() * parte, totaleCopia = Math.round(m.getTotale() * parte * 100) / 100.0;
                ContentValues resto = new ContentValues();
                resto.put(MovimentiRistoTable.CL_QTY, m.getQty() - qtaCopia);
                resto.put(MovimentiRistoTable.CL_TOTALE, m.getTotale() - totaleCopia);
                db.update(MovimentiRistoTable.TABLE_NAME, resto, MovimentiRistoTable._ID + " = ?", new String[]{String.valueOf(m.getId())});
                m.setQty(qtaCopia);
                m.setTotale(totaleCopia);
                m.setInConto(inConto);
                if (m.getId() != idMovimento)
                    m.setRiferimento(idCopia);
                ContentValues cv = MovimentiRistoTable.cv(m);
                cv.remove(MovimentiRistoTable._ID);
                long id = db.insert(MovimentiRistoTable.TABLE_NAME, null, cv);
                if (m.getId() == idMovimento)
                    idCopia = id;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The till's reasons of the cash operations, by type and description.
     */
    public ArrayList<Causale> getCausali() {
        return list("SELECT * FROM " + CausaliTable.TABLE_NAME + " ORDER BY " + CausaliTable.CL_TIPO + ", "
                + CausaliTable.CL_DESCRIZIONE, null, CausaliTable::cursor);
    }

    /**
     * Whether another reason of the same type has the same description.
     */
    public boolean existsCausale(Causale causale) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + CausaliTable.TABLE_NAME + " WHERE " + CausaliTable.CL_TIPO + " = ? AND "
                + CausaliTable.CL_DESCRIZIONE + " = ? AND " + CausaliTable._ID + " <> ?", new String[]{causale.getType(), causale.getDescrizione(), String.valueOf(causale.getId())})) {
            return c.moveToFirst();
        }
    }

    /**
     * Writes a new reason (id 0) or updates the given one.
     */
    public boolean newOrUpdateCausale(Causale causale) {
        if (causale.getId() == 0)
            return getWritableDatabase().insert(CausaliTable.TABLE_NAME, null, CausaliTable.cv(causale)) > 0;
        return getWritableDatabase().update(CausaliTable.TABLE_NAME, CausaliTable.cv(causale), CausaliTable._ID + " = ?", new String[]{String.valueOf(causale.getId())}) > 0;
    }

    public boolean deleteCausale(Causale causale) {
        return getWritableDatabase().delete(CausaliTable.TABLE_NAME, CausaliTable._ID + " = ?", new String[]{String.valueOf(causale.getId())}) > 0;
    }

    /**
     * The customers with the given phone number (that of an incoming call), in name order.
     */
    public ArrayList<Cliente> getClientiByPhone(String phone) throws JSONException {
        ArrayList<Cliente> clienti = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(ClientiTable.select().append(" WHERE phone = ? ORDER BY ").append(ClientiTable.CL_DESCRIZIONE).toString(),
                new String[]{phone})) {
            while (c.moveToNext())
                clienti.add(ClientiTable.cursor(c));
        }
        return clienti;
    }

    /**
     * The generic voices, by description, each with its VAT.
     */
    public ArrayList<VenditaVoceGenerica> getVoceGeneriche() {
        ArrayList<VenditaVoceGenerica> voci = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + VociGenericheTable.TABLE_NAME + " ORDER BY " + VociGenericheTable.CL_DESCRIZIONE, null)) {
            while (c.moveToNext())
                voci.add(new VenditaVoceGenerica(c.getInt(c.getColumnIndexOrThrow(VociGenericheTable._ID)), c.getDouble(c.getColumnIndexOrThrow(VociGenericheTable.CL_QTA)),
                        getAliquotaIvaById(c.getInt(c.getColumnIndexOrThrow(VociGenericheTable.CL_ID_IVA))), c.getString(c.getColumnIndexOrThrow(VociGenericheTable.CL_DESCRIZIONE))));
        }
        return voci;
    }

    /**
     * Writes a new generic voice (id 0) or updates the given one; the voice's id, or -1 when
     * nothing was written.
     */
    public long newOrUpdateVoceGenerica(VenditaVoceGenerica voce) {
        if (voce.getId() == 0)
            return getWritableDatabase().insert(VociGenericheTable.TABLE_NAME, null, VociGenericheTable.cv(voce));
        return getWritableDatabase().update(VociGenericheTable.TABLE_NAME, VociGenericheTable.cv(voce), VociGenericheTable._ID + " = ?",
                new String[]{String.valueOf(voce.getId())}) > 0 ? voce.getId() : -1;
    }

    public boolean deleteVoceGenerica(int id) {
        return getWritableDatabase().delete(VociGenericheTable.TABLE_NAME, VociGenericheTable._ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Records an issue or top-up of a card made with a sale (the amount loaded), or a payment with
     * it (stored negative).
     */
    public void insertOperazioneCard(PayedCardBasic card, double importo, CardOperazioneType tipo, long idVenban) {
        ContentValues cv = new ContentValues();
        cv.put(OperazioniCardTable.CL_ID_CARD, card.getId());
        cv.put(OperazioniCardTable.CL_NUM_CARD, card.getNumCard());
        cv.put(OperazioniCardTable.CL_TIPO, tipo.ordinal());
        cv.put(OperazioniCardTable.CL_IMPORTO, tipo == CardOperazioneType.PAGAMENTO ? -importo : importo);
        cv.put(OperazioniCardTable.CL_ID_VENBAN, idVenban);
        cv.put(OperazioniCardTable.CL_DATA, DateController.internToday());
        cv.put(OperazioniCardTable.CL_DESCRIZIONE, card.getDescRigo(context));
        cv.put(OperazioniCardTable.CL_DESCRIZIONE_ECR, card.getDescScontrino());
        getWritableDatabase().insert(OperazioniCardTable.TABLE_NAME, null, cv);
    }

    /**
     * Records the payment of a sale with each card used (the amount taken from it).
     */
    public void insertVenbanPaymentCard(ArrayList<PayedCardBasic> cards, long idVenban) {
        if (cards == null)
            return;
        for (PayedCardBasic card : cards) {
            if (card.getSaldoInConto() > 0)
                insertOperazioneCard(card, card.getSaldoInConto(), CardOperazioneType.PAGAMENTO, idVenban);
        }
    }

    /**
     * The card lines (GC, PC) of a sale take the card of the issue or top-up recorded with it.
     */
    public void updateRowGiftPrepgateByVenban(Venban venban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + OperazioniCardTable.CL_DESCRIZIONE + ", " + OperazioniCardTable.CL_DESCRIZIONE_ECR + " FROM "
                + OperazioniCardTable.TABLE_NAME + " WHERE " + OperazioniCardTable.CL_ID_VENBAN + " = ? AND " + OperazioniCardTable.CL_TIPO + " <> ?",
                new String[]{String.valueOf(venban.getId()), String.valueOf(CardOperazioneType.PAGAMENTO.ordinal())})) {
            if (c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put(VenbanRowsTable.CL_DESCRIZIONE_PRODOTTO, c.getString(0));
                cv.put(VenbanRowsTable.CL_DESCRIZIONE_PRODOTTO_ECR, c.getString(1));
                getWritableDatabase().update(VenbanRowsTable.TABLE_NAME, cv, VenbanRowsTable.CL_ID_VENBAN + " = ? AND " + VenbanRowsTable.CL_TIPO + " IN (?, ?) AND "
                        + VenbanRowsTable.CL_TOTALE + " > 0", new String[]{String.valueOf(venban.getId()), "GC", "PC"});
            }
        }
    }

    /**
     * The operations of a card made here with sales not yet sent to the cloud (which the card's
     * balance on the cloud does not count yet).
     */
    public ArrayList<ItemStoricoPayedCard> getOperationiCard(long idCard) {
        return list("SELECT o." + OperazioniCardTable.CL_IMPORTO + " FROM " + OperazioniCardTable.TABLE_NAME + " o JOIN "
                + VenbanTable.TABLE_NAME + " v ON v." + VenbanTable._ID + " = o." + OperazioniCardTable.CL_ID_VENBAN + " WHERE o." + OperazioniCardTable.CL_ID_CARD
                + " = ? AND v." + VenbanTable.CL_SYNC + " = 0", new String[]{String.valueOf(idCard)}, c -> new ItemStoricoPayedCard(c.getDouble(0)));
    }

    private static final String KEY_COUPON_GENERATO = "coupon_generato_";
    private static final String KEY_SCONTRINO_DIGITALE = "scontrino_digitale_";

    /**
     * Keeps the coupon that a sale generated, with the sale.
     */
    public void writeVenbanGenerazioneCoupon(VenbanGenerazioneCoupon coupon) {
        if (coupon != null)
            putConfig(KEY_COUPON_GENERATO + coupon.getIdVenban(), coupon);
    }

    /**
     * Keeps the digital receipt of a sale: the address it goes to and its number.
     */
    public boolean saveDigitalVenban(String email, long idVenban, String uniqueId) {
        return putConfig(KEY_SCONTRINO_DIGITALE + idVenban, new ItemDigitalVenban(idVenban, uniqueId, email));
    }

    /**
     * Drops the sales (rows and payments with them) older than 60 days already sent to the cloud;
     * with preconti also the pre-bills never printed (PR), whatever their date.
     */
    public void elimina60GiorniVenduto(boolean preconti) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "(" + VenbanTable.CL_SYNC + " = 1 AND " + VenbanTable.CL_DATA + " < ?)" + (preconti ? " OR " + VenbanTable.CL_TIPO_MOVIMENTO + " = ?" : "");
        String[] args = preconti ? new String[]{DateController.formatToInternationalData(DateController.todayAppendsDay(-60)), "PR"}
                : new String[]{DateController.formatToInternationalData(DateController.todayAppendsDay(-60))};
        String ids = "SELECT " + VenbanTable._ID + " FROM " + VenbanTable.TABLE_NAME + " WHERE " + where;
        db.beginTransaction();
        try {
            db.delete(VenbanRowsTable.TABLE_NAME, VenbanRowsTable.CL_ID_VENBAN + " IN (" + ids + ")", args);
            db.delete(VenbanPaymentsTable.TABLE_NAME, VenbanPaymentsTable.CL_ID_VENBAN + " IN (" + ids + ")", args);
            db.delete(VenbanTable.TABLE_NAME, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The ticket counter starts again (at the fiscal closure of the given day).
     */
    public boolean resetNumeroTicket(String data, boolean reset) {
        return !reset || putConfig(KEY_CONTATORE_TICKET, new ContatoreTicket(0));
    }

    // ******************* printers *********************

    /**
     * The lines of a table's bill already sent to the order printers (only those can be cancelled).
     */
    public TreeNode<MovimentoRisto> getMovimentiRistoByTavoloAndSalaPrinted(int idTavolo, int idSala, int nConto) {
        return albero(queryMovimenti(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_STAMPATO + " = 1", contoArgs(idTavolo, idSala, nConto)));
    }

    /**
     * The printed lines of one course of the bill.
     */
    public TreeNode<MovimentoRisto> getMovimentiRistoByTavoloAndSalaPrinted(int idTavolo, int idSala, int nConto, int nTurno) {
        return albero(queryMovimenti(WHERE_CONTO + " AND " + MovimentiRistoTable.CL_STAMPATO + " = 1 AND " + MovimentiRistoTable.CL_N_TURNO + " = ?",
                contoArgs(idTavolo, idSala, nConto, nTurno)));
    }

    /**
     * The lines of the bill an order ticket prints: those not printed yet, or all of them on a reprint.
     */
    public TreeNode<MovimentoRisto> getMovimentiRistoByTavoloAndSalaToPrint(int idTavolo, int idSala, int nConto, boolean rePrint) {
        return albero(queryMovimenti(WHERE_CONTO + (rePrint ? "" : " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0"), contoArgs(idTavolo, idSala, nConto)));
    }

    /**
     * The sales of a period, dates in the international pattern (yyyy-MM-dd), in order.
     */
    public ArrayList<Venban> getAllVenbansInPeriod(String dataInizio, String dataFine) {
        String query = VenbanTable.select().append(" WHERE substr(").append(VenbanTable.CL_DATA).append(", 1, 10) BETWEEN ? AND ? ORDER BY ")
                .append(VenbanTable._ID).toString();
        return list(query, new String[]{dataInizio.substring(0, Math.min(10, dataInizio.length())), dataFine.substring(0, Math.min(10, dataFine.length()))}, VenbanTable::cursor);
    }

    // ******************* rooms, tables and bookings *********************

    /**
     * The number of separate bills a table is split into.
     */
    public void updateNumContiTavolo(int idTavolo, int numConti) {
        ContentValues cv = new ContentValues();
        cv.put(TavoliTable.CL_NUM_CONTI, numConti);
        getWritableDatabase().update(TavoliTable.TABLE_NAME, cv, TavoliTable._ID + " = ?", new String[]{String.valueOf(idTavolo)});
    }

    /**
     * Records the date of the room layout's last backup to the cloud.
     */
    public void updateBackupDataMapSala(int idSala, String dataBackup) {
        ContentValues cv = new ContentValues();
        cv.put(SaleTable.CL_DATA_BACKUP, dataBackup);
        getWritableDatabase().update(SaleTable.TABLE_NAME, cv, SaleTable._ID + " = ?", new String[]{String.valueOf(idSala)});
    }

    /**
     * The room's layout is no longer backed up on the cloud.
     */
    public void resetBackupSala(int idSala) {
        updateBackupDataMapSala(idSala, "");
    }

    private ArrayList<BookingOnline> queryBookings(String where, String... args) {
        String query = BookingsTable.select().append(where == null ? "" : " WHERE " + where).append(" ORDER BY ")
                .append(BookingsTable.CL_DATA_INIZIO).append(", ").append(BookingsTable.CL_ORA_INIZIO).toString();
        return list(query, args, BookingsTable::cursor);
    }

    /**
     * The stored booking with this id, or null.
     */
    public BookingOnline getBooking(long id) {
        ArrayList<BookingOnline> bookings = queryBookings(BookingsTable._ID + " = ?", String.valueOf(id));
        if (bookings.isEmpty()) {
            return null;
        }
        Cliente cliente = getClienteById(bookings.get(0).getIdCliente());
        bookings.get(0).setCliente(cliente != null ? cliente : new Cliente());
        return bookings.get(0);
    }

    /**
     * The stored bookings of a table, by day and hour.
     */
    public ArrayList<BookingOnline> getBookings(int idTavolo) {
        ArrayList<BookingOnline> bookings = queryBookings(null);
        bookings.removeIf(b -> !b.getIdTavoli().contains((long) idTavolo));
        return bookings;
    }

    /**
     * Stores a booking, or replaces the one with its id.
     */
    public void newOrEditBooking(BookingOnline booking) {
        try {
            getWritableDatabase().insertWithOnConflict(BookingsTable.TABLE_NAME, null, BookingsTable.cv(booking), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteBookingById(long id) {
        getWritableDatabase().delete(BookingsTable.TABLE_NAME, BookingsTable._ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Replaces the stored bookings with the cloud's list; false when one of them can't be read
     * (then nothing changes).
     */
    public boolean resyncBookings(JSONArray bookings) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(BookingsTable.TABLE_NAME, null, null);
            for (int i = 0; i < bookings.length(); i++) {
                db.insertOrThrow(BookingsTable.TABLE_NAME, null, BookingsTable.cv(new BookingOnline(bookings.getJSONObject(i))));
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues salaValues(Sala sala) {
        ContentValues cv = new ContentValues();
        cv.put(SaleTable._ID, sala.getId());
        cv.put(SaleTable.CL_DESCRIZIONE, sala.getDescrizione());
        cv.put(SaleTable.CL_COPERTO, sala.getCoperto());
        cv.put(SaleTable.CL_ID_LISTINO, sala.getIdListino());
        cv.put(SaleTable.CL_COPERTO_OBBLIGATORIO, sala.getCopertoObbligatorio() ? 1 : 0);
        cv.put(SaleTable.CL_SERVIZIO, sala.getServizioPerc());
        cv.put(SaleTable.CL_SERVIZIO_AUTOMATICO, sala.isServizioAutomatico() ? 1 : 0);
        cv.put(SaleTable.CL_ID_PUNTO_VENDITA, sala.getIdPuntoVendita());
        return cv;
    }

    /**
     * Stores a room created on the cloud, under the id the cloud gave it.
     */
    public void newSala(Sala sala) {
        getWritableDatabase().insertOrThrow(SaleTable.TABLE_NAME, null, salaValues(sala));
    }

    /**
     * Writes a room edited on the rooms screen; its shop stays the stored one.
     */
    public void updateSala(Sala sala) {
        ContentValues cv = salaValues(sala);
        cv.remove(SaleTable.CL_ID_PUNTO_VENDITA);
        getWritableDatabase().update(SaleTable.TABLE_NAME, cv, SaleTable._ID + " = ?", new String[]{String.valueOf(sala.getId())});
    }

    /**
     * Stores a table created on the cloud, under the id the cloud gave it.
     */
    public void newTavolo(Tavolo tavolo) {
        getWritableDatabase().insertOrThrow(TavoliTable.TABLE_NAME, null, TavoliTable.cv(tavolo));
    }

    /**
     * The tables with these ids (a booking's tables), in their order.
     */
    public ArrayList<Tavolo> getTavoliById(ArrayList<Long> ids) {
        if (ids.isEmpty())
            return new ArrayList<>();
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = String.valueOf(ids.get(i));
        return queryTavoli(TavoliTable._ID + " IN (" + String.join(",", Collections.nCopies(args.length, "?")) + ")", args);
    }

    /**
     * Whether the table's current bill holds sale lines.
     */
    public boolean containMovimentiTavolo(Tavolo tavolo) {
        return containsMovements(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto());
    }

    /**
     * Whether a table's bill holds the booking (the customer is seated).
     */
    public boolean checkBookingIsOnTavolo(long idBooking) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TavoloContiTable.TABLE_NAME + " WHERE " + TavoloContiTable.CL_ID_BOOKING + " = ?",
                new String[]{String.valueOf(idBooking)})) {
            return c.moveToFirst();
        }
    }

    /**
     * Seats a booking on the bill nConto of a table.
     */
    public void insertConti(int idTavolo, int nConto, long idBooking) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_ID_BOOKING, idBooking);
        updateConto(idTavolo, nConto, cv);
    }

    /**
     * Joins the source table to the destination (the rooms map then opens the destination for
     * both) and seats the booking, if any, on the bills of both.
     */
    public boolean unisciTavoli(Tavolo sorgente, Tavolo destinazione, long idBooking) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Both tables hold the pair: the rooms map opens the destination for either.
            ContentValues cv = new ContentValues();
            cv.put(TavoliTable.CL_ID_UNITO_SORGENTE, sorgente.getId());
            cv.put(TavoliTable.CL_ID_UNITO_DESTINATARIO, destinazione.getId());
            db.update(TavoliTable.TABLE_NAME, cv, TavoliTable._ID + " IN (?, ?)", new String[]{String.valueOf(sorgente.getId()), String.valueOf(destinazione.getId())});
            if (idBooking > 0) {
                insertConti(sorgente.getId(), Math.max(1, sorgente.getnConto()), idBooking);
                insertConti(destinazione.getId(), Math.max(1, destinazione.getnConto()), idBooking);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public Tavolo getTavoloById(long id) {
        return getTavoloById((int) id);
    }

    /**
     * The tables of the rooms map in the state given (a negative state: all of them). A table's
     * state is that of its first bill in use (its bills' states are what the sale screen writes).
     */
    public ArrayList<Tavolo> getTavoliByIdSala(int idSala, int stato) {
        ArrayList<Tavolo> tavoli = getTavoliByIdSala(idSala);
        for (Tavolo t : tavoli) {
            t.setStato(0);
            for (ContoTavolo conto : t.getConti())
                if (conto.getStato() != 0) {
                    t.setStato(conto.getStato());
                    break;
                }
        }
        if (stato >= 0)
            tavoli.removeIf(t -> t.getStato() != stato);
        return tavoli;
    }

    /**
     * Holds or releases every bill of a room's tables.
     */
    public void setLockForSala(int idSala, boolean lock) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_LOCKED, lock ? 1 : 0);
        getWritableDatabase().update(TavoloContiTable.TABLE_NAME, cv, TavoloContiTable.CL_ID_TAVOLO + " IN (SELECT " + TavoliTable._ID + " FROM "
                + TavoliTable.TABLE_NAME + " WHERE " + TavoliTable.CL_ID_SALA + " = ?)", new String[]{String.valueOf(idSala)});
    }

    /**
     * The covers (rows of type O) of today's sales made on the room's tables.
     */
    public int getCopertiChiusyTodayBySala(int idSala) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(r." + VenbanRowsTable.CL_QTY + ") FROM " + VenbanRowsTable.TABLE_NAME + " r JOIN "
                + VenbanTable.TABLE_NAME + " v ON v." + VenbanTable._ID + " = r." + VenbanRowsTable.CL_ID_VENBAN + " WHERE r." + VenbanRowsTable.CL_TIPO
                + " = 'O' AND v." + VenbanTable.CL_ID_SALA + " = ? AND substr(v." + VenbanTable.CL_DATA + ", 1, 10) = ?",
                new String[]{String.valueOf(idSala), DateController.internTodayDate()})) {
            return c.moveToFirst() ? (int) c.getDouble(0) : 0;
        }
    }

    /**
     * Empties a table: its lines and bills go, it is free again with numConti bills, its join
     * undone.
     */
    public boolean svuotaTavoloAndSetLibero(int idTavolo, int idSala, boolean sciogli, int numConti) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String[] args = {String.valueOf(idTavolo), String.valueOf(idSala)};
            db.delete(MovimentiRistoTable.TABLE_NAME, MovimentiRistoTable.CL_ID_TAVOLO + " = ? AND " + MovimentiRistoTable.CL_ID_SALA + " = ?", args);
            db.delete(TavoloContiTable.TABLE_NAME, TavoloContiTable.CL_ID_TAVOLO + " = ?", new String[]{args[0]});
            ContentValues cv = new ContentValues();
            cv.put(TavoliTable.CL_NUM_CONTI, numConti);
            cv.put(TavoliTable.CL_STATO, 0);
            if (sciogli) {
                cv.put(TavoliTable.CL_ID_UNITO_SORGENTE, 0);
                cv.put(TavoliTable.CL_ID_UNITO_DESTINATARIO, 0);
            }
            db.update(TavoliTable.TABLE_NAME, cv, TavoliTable._ID + " = ?", new String[]{args[0]});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties two joined tables and undoes their join.
     */
    public boolean svuotaTavoloAndSetLiberoUnito(int idDestinatario, int idSorgente, int idSala, boolean sciogli) {
        Tavolo sorgente = getTavoloById(idSorgente);
        return svuotaTavoloAndSetLibero(idDestinatario, idSala, sciogli, 1)
                && (sorgente == null || svuotaTavoloAndSetLibero(idSorgente, sorgente.getIdSala(), sciogli, 1));
    }

    public void deleteOrdiniCloudByTavolo(int idTavolo) {
        getWritableDatabase().delete(OrdiniCloudTable.TABLE_NAME, OrdiniCloudTable.CL_ID_TAVOLO + " = ?", new String[]{String.valueOf(idTavolo)});
    }

    /**
     * Moves the open bill of a table onto the destination's bill: its lines, covers, total,
     * booking and description; the source bill is free again.
     */
    public boolean spostaTavolo(Tavolo sorgente, Tavolo destinazione) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int nContoDest = Math.max(1, destinazione.getnConto());
            ContentValues cv = new ContentValues();
            cv.put(MovimentiRistoTable.CL_ID_TAVOLO, destinazione.getId());
            cv.put(MovimentiRistoTable.CL_ID_SALA, destinazione.getIdSala());
            cv.put(MovimentiRistoTable.CL_N_CONTO, nContoDest);
            db.update(MovimentiRistoTable.TABLE_NAME, cv, WHERE_CONTO, contoArgs(sorgente.getId(), sorgente.getIdSala(), Math.max(1, sorgente.getnConto())));
            ContoTavolo conto = sorgente.getContoSelected();
            cv = new ContentValues();
            cv.put(TavoloContiTable.CL_STATO, 1);
            // a source bill not stored yet leaves the destination's covers, booking and description as they are
            if (sorgente.getConti().contains(conto)) {
                cv.put(TavoloContiTable.CL_COPERTI, conto.getCoperti());
                cv.put(TavoloContiTable.CL_TOTALE_COPERTI, conto.getTotaleCoperti());
                cv.put(TavoloContiTable.CL_ID_BOOKING, conto.getIdBooking());
                cv.put(TavoloContiTable.CL_DESCRIZIONE_CONTO, conto.getDescrizioneConto() == null ? "" : conto.getDescrizioneConto());
            }
            updateConto(destinazione.getId(), nContoDest, cv);
            db.delete(TavoloContiTable.TABLE_NAME, TavoloContiTable.CL_ID_TAVOLO + " = ? AND " + TavoloContiTable.CL_CONTO + " = ?",
                    new String[]{String.valueOf(sorgente.getId()), String.valueOf(Math.max(1, sorgente.getnConto()))});
            checkValueConti(destinazione.getId(), destinazione.getIdSala(), 0L);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ---- rooms shared between the tills (SaleController, SaleService)

    /**
     * The till of the shop that keeps the shared rooms (the recovery node), or null.
     */
    public PuntoCassa getPuntoCassaRecovery() {
        for (PuntoCassa pc : getPuntiCassa(new FiltroPuntoCassa(0, 0, "")))
            if (pc.isNodeRecovery())
                return pc;
        return null;
    }

    private static final String WHERE_CONTI_SALA = TavoloContiTable.CL_ID_TAVOLO + " IN (SELECT " + TavoliTable._ID + " FROM " + TavoliTable.TABLE_NAME
            + " WHERE " + TavoliTable.CL_ID_SALA + " = ? OR ? = 0)";
    private static final String WHERE_MOVIMENTI_SALA = "(" + MovimentiRistoTable.CL_ID_SALA + " = ? OR ? = 0) AND " + MovimentiRistoTable.CL_ID_TAVOLO + " <> 0";

    private static String[] salaArgs(int idSala) {
        return new String[]{String.valueOf(idSala), String.valueOf(idSala)};
    }

    /**
     * Whether a bill of the room's tables (idSala 0: of any room) is held on this till.
     */
    public boolean hasContiLocked(int idSala) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TavoloContiTable.TABLE_NAME + " WHERE " + TavoloContiTable.CL_LOCKED + " = 1 AND "
                + WHERE_CONTI_SALA, salaArgs(idSala))) {
            return c.moveToFirst();
        }
    }

    /**
     * Whether the bill of a take-away is held on this till.
     */
    public boolean hasAsportoLocked() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + TavoloContiTable.TABLE_NAME + " WHERE " + TavoloContiTable.CL_LOCKED + " = 1 AND "
                + TavoloContiTable.CL_ID_TAVOLO + " IN (SELECT " + BaseColumns._ID + " FROM " + it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME + ")", null)) {
            return c.moveToFirst();
        }
    }

    /**
     * Whether a table has a bill with lines still open.
     */
    public boolean hasTableNotClose() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + MovimentiRistoTable.CL_ID_TAVOLO + " <> 0", null)) {
            return c.moveToFirst();
        }
    }

    private JSONArray righe(String table, String where, String[] args) throws JSONException {
        JSONArray rows = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + where, args)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(c.getColumnName(i), c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(c.getColumnName(i), c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(c.getColumnName(i), c.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                rows.put(row);
            }
        }
        return rows;
    }

    private void sostituisciRighe(String table, String where, String[] args, JSONArray rows) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(table, where, args);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues cv = new ContentValues();
                for (java.util.Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = row.get(key);
                    if (value instanceof Integer || value instanceof Long)
                        cv.put(key, ((Number) value).longValue());
                    else if (value instanceof Number)
                        cv.put(key, ((Number) value).doubleValue());
                    else
                        cv.put(key, String.valueOf(value));
                }
                db.insertOrThrow(table, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The bills of the room's tables (idSala 0: of every table), as rows.
     */
    public JSONArray getContiTavoliSala(int idSala) throws JSONException {
        return righe(TavoloContiTable.TABLE_NAME, WHERE_CONTI_SALA, salaArgs(idSala));
    }

    /**
     * The lines of the room's tables (idSala 0: of every table), as rows.
     */
    public JSONArray getMovimentiTavoliSala(int idSala) throws JSONException {
        return righe(MovimentiRistoTable.TABLE_NAME, WHERE_MOVIMENTI_SALA, salaArgs(idSala));
    }

    /**
     * The bills of the room's tables become the rows received from another till.
     */
    public void replaceContiTavoliSala(int idSala, JSONArray conti) throws JSONException {
        // a till may send the bills of every room: only those of this room's tables are taken; a
        // bill comes without the lock (cursorJson leaves it out): here none is held
        JSONArray sala = new JSONArray();
        HashSet<Long> tavoli = new HashSet<>();
        for (Tavolo t : idSala == 0 ? queryTavoli("1 = 1") : getTavoliByIdSala(idSala))
            tavoli.add((long) t.getId());
        for (int i = 0; i < conti.length(); i++)
            if (tavoli.contains(conti.getJSONObject(i).getLong(TavoloContiTable.CL_ID_TAVOLO)))
                sala.put(conti.getJSONObject(i).put(TavoloContiTable.CL_LOCKED, conti.getJSONObject(i).optInt(TavoloContiTable.CL_LOCKED)));
        sostituisciRighe(TavoloContiTable.TABLE_NAME, WHERE_CONTI_SALA, salaArgs(idSala), sala);
    }

    /**
     * The lines of the room's tables become the rows received from another till.
     */
    public void replaceMovimentiTavoliSala(int idSala, JSONArray movimenti) throws JSONException {
        sostituisciRighe(MovimentiRistoTable.TABLE_NAME, WHERE_MOVIMENTI_SALA, salaArgs(idSala), movimenti);
    }

    /**
     * Today's sharing bands of a till, by start; a band ending before it starts ends the next day.
     */
    public ArrayList<FasceCondSale> getFasceCondSale(int idPuntoCassa) {
        ArrayList<FasceCondSale> fasce = new ArrayList<>();
        String oggi = DateController.internTodayDate();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + FasceCondSaleTable.CL_ORA_INIZIO + ", " + FasceCondSaleTable.CL_ORA_FINE + " FROM "
                + FasceCondSaleTable.TABLE_NAME + " WHERE " + FasceCondSaleTable.CL_ID_PUNTO_CASSA + " = ? ORDER BY " + FasceCondSaleTable.CL_ORA_INIZIO,
                new String[]{String.valueOf(idPuntoCassa)})) {
            while (c.moveToNext()) {
                Date inizio = DateController.getInternationalPatterNoSec().parse(oggi + " " + c.getString(0));
                Date fine = DateController.getInternationalPatterNoSec().parse(oggi + " " + c.getString(1));
                fasce.add(new FasceCondSale(inizio, fine.after(inizio) ? fine : DateController.appendsDay(fine, 1)));
            }
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return fasce;
    }

    private static final String KEY_STATO_CASSE_SALE = "stato_casse_sale";

    @SuppressWarnings("unchecked")
    private HashMap<String, Boolean> statoCasseSale() {
        HashMap<String, Boolean> stato = getConfig(KEY_STATO_CASSE_SALE, HashMap.class);
        return stato == null ? new HashMap<>() : stato;
    }

    /**
     * A till set in (online) or out of the sharing by hand, whatever its time bands say.
     */
    public boolean updateCassaStatus(int idPuntoCassa, boolean online) {
        HashMap<String, Boolean> stato = statoCasseSale();
        stato.put(String.valueOf(idPuntoCassa), online);
        return putConfig(KEY_STATO_CASSE_SALE, stato);
    }

    /**
     * The till goes back to the sharing its time bands give.
     */
    public boolean removeCassaStatus(int idPuntoCassa) {
        HashMap<String, Boolean> stato = statoCasseSale();
        stato.remove(String.valueOf(idPuntoCassa));
        return putConfig(KEY_STATO_CASSE_SALE, stato);
    }

    /**
     * False when the till was set out of the sharing.
     */
    public boolean checkCassaActiveSala(int idPuntoCassa) {
        return !Boolean.FALSE.equals(statoCasseSale().get(String.valueOf(idPuntoCassa)));
    }

    /**
     * True when the till was set into the sharing by hand.
     */
    public boolean checkIsForcedOnline(int idPuntoCassa) {
        return Boolean.TRUE.equals(statoCasseSale().get(String.valueOf(idPuntoCassa)));
    }

    /**
     * Empties a bill of the table: free, no total, no covers, unlocked, its courses from the first.
     */
    public void svuotaContoTavolo(int idTavolo, int nConto) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_STATO, 0);
        cv.put(TavoloContiTable.CL_TOTALE, 0);
        cv.put(TavoloContiTable.CL_COPERTI, 0);
        cv.put(TavoloContiTable.CL_TOTALE_COPERTI, 0);
        cv.put(TavoloContiTable.CL_LOCKED, 0);
        cv.put(TavoloContiTable.CL_NUM_TURNI, 1);
        cv.put(TavoloContiTable.CL_CURRENT_TURNO, 1);
        updateConto(idTavolo, nConto, cv);
    }

    /**
     * Records a cancelled bill, to send to the cloud (sync 0), with its lines.
     */
    public boolean newAnnulloConto(it.brasabex.mobipos.models.AnnulloConto annulloConto) {
        ContentValues cv = new ContentValues();
        cv.put(ContiAnnullatiTable.CL_ID_PUNTO_VENDITA, annulloConto.getIdPuntoVendita());
        cv.put(ContiAnnullatiTable.CL_ID_PUNTO_CASSA, annulloConto.getIdPuntoCassa());
        cv.put(ContiAnnullatiTable.CL_ID_CASSIERE, annulloConto.getIdCassiere());
        cv.put(ContiAnnullatiTable.CL_CREATED, annulloConto.getCreated());
        cv.put(ContiAnnullatiTable.CL_NUMERO_CONTO, annulloConto.getNumeroConto());
        cv.put(ContiAnnullatiTable.CL_SYNC, 0);
        cv.put(ContiAnnullatiTable.CL_TYPE, annulloConto.getType());
        long id = getWritableDatabase().insert(ContiAnnullatiTable.TABLE_NAME, null, cv);
        return id != -1 && putConfig("annullo_conto_righe_" + id, annulloConto.getAnnulloContoRighe());
    }

    // ******************* take-away *********************

    /**
     * Saves a take-away: a new one takes the next id (the tills' take-aways are synchronised just
     * before) and the next number of its delivery day, open; an edited one its new data. The
     * order is updated with what it got.
     */
    public boolean newUpdateAsporto(it.brasabex.mobipos.models.tavoli.Asporto asporto, PuntoCassa pc) {
        ContentValues cv = it.brasabex.mobipos.database.tavoli.AsportiTable.values(asporto);
        SQLiteDatabase db = getWritableDatabase();
        if (asporto.getId() != 0)
            return db.update(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(asporto.getId())}) == 1;
        int numero = (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_NUMERO + "), 0) + 1 FROM " + it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME
                + " WHERE substr(" + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 1, 10) = substr(?, 1, 10)", new String[]{asporto.getDataOraConsegna()});
        cv.put(BaseColumns._ID, DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(" + BaseColumns._ID + "), 0) + 1 FROM " + it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, null));
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_NUMERO, numero);
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STATO, it.brasabex.mobipos.models.tavoli.Asporto.Stato.APERTO.ordinal());
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_ID_PUNTO_CASSA, pc.getId());
        long id = db.insert(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, null, cv);
        if (id == -1)
            return false;
        asporto.setId((int) id);
        asporto.setIdSala(0);
        asporto.setnConto(1);
        asporto.setNumero(numero);
        return true;
    }

    /**
     * Deletes a take-away with the lines of its bill.
     */
    public boolean deleteAsporto(int idAsporto) {
        deleteAllMovimentiRistoBySalaAndTavolo(idAsporto, 0, 1);
        return getWritableDatabase().delete(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, BaseColumns._ID + " = ?", new String[]{String.valueOf(idAsporto)}) == 1;
    }

    /**
     * The take-aways to deliver in the filter's days (bounds included), by delivery time: of the
     * customer and rider whose names hold the filter's, of its number (0 any), state (0 open, 1
     * with receipt, another value any) and kind (1 pick-up, 2 delivery, 0 any). An open one's total
     * is its bill's.
     */
    public ArrayList<it.brasabex.mobipos.models.tavoli.Asporto> getAsporto(it.brasabex.mobipos.models.filters.FilterAsporto filter) {
        ArrayList<String> args = new ArrayList<>(java.util.Arrays.asList(filter.getConsegnatoDa().substring(0, 10), filter.getConsegnatoA().substring(0, 10),
                "%" + filter.getCliente() + "%", "%" + filter.getRider() + "%"));
        StringBuilder where = new StringBuilder("substr(" + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 1, 10) BETWEEN ? AND ? AND " + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DESCRIZIONE
                + " LIKE ? AND " + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DESC_RIDER + " LIKE ?");
        if (filter.getNum() > 0) {
            where.append(" AND ").append(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_NUMERO).append(" = ?");
            args.add(String.valueOf(filter.getNum()));
        }
        if (filter.getStato() == 0 || filter.getStato() == 1) {
            where.append(" AND ").append(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STATO).append(" = ?");
            args.add(String.valueOf(filter.getStato()));
        }
        if (filter.getTipo() > 0) {
            where.append(" AND ").append(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_TIPO).append(" = ?");
            args.add(String.valueOf(filter.getTipo() - 1));
        }
        ArrayList<it.brasabex.mobipos.models.tavoli.Asporto> asporti = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME + " WHERE " + where + " ORDER BY "
                + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", " + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_NUMERO, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                it.brasabex.mobipos.models.tavoli.Asporto a = it.brasabex.mobipos.database.tavoli.AsportiTable.cursor(c);
                if (a.getStatoAsporto() == it.brasabex.mobipos.models.tavoli.Asporto.Stato.APERTO)
                    a.setTotale(getTotaleTavolo(a.getId(), 0, 1));
                asporti.add(a);
            }
        }
        return asporti;
    }

    /**
     * The take-aways of the filter as rows, as the other tills receive them.
     */
    public JSONArray getAsportiJson(it.brasabex.mobipos.models.filters.FilterAsporto filter) throws JSONException {
        JSONArray rows = new JSONArray();
        for (it.brasabex.mobipos.models.tavoli.Asporto a : getAsporto(filter)) {
            JSONObject row = new JSONObject();
            row.put("id", a.getId());
            ContentValues cv = it.brasabex.mobipos.database.tavoli.AsportiTable.values(a);
            for (String key : cv.keySet())
                row.put(key, cv.get(key));
            row.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_TOTALE, a.getTotale());
            row.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_NUMERO, a.getNumero());
            row.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STATO, a.getStatoAsporto().ordinal());
            rows.put(row);
        }
        return rows;
    }

    /**
     * Writes the take-aways another till sent over the stored ones of the same id.
     */
    public boolean resyncAsporti(JSONArray rows) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put(BaseColumns._ID, row.getInt("id"));
            for (String[] column : it.brasabex.mobipos.database.tavoli.AsportiTable.COLUMNS)
                if (row.has(column[0]))
                    cv.put(column[0], row.getString(column[0]));
            if (db.insertWithOnConflict(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                return false;
        }
        return true;
    }

    /**
     * Changes a take-away's state, and its total unless given negative.
     */
    public boolean updateStatoAsporto(it.brasabex.mobipos.models.tavoli.Asporto asporto, double totale, it.brasabex.mobipos.models.tavoli.Asporto.Stato stato) {
        ContentValues cv = new ContentValues();
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STATO, stato.ordinal());
        if (totale >= 0)
            cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_TOTALE, totale);
        asporto.setStato(stato);
        return getWritableDatabase().update(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(asporto.getId())}) == 1;
    }

    /**
     * Marks a take-away as closed by its receipt, with the sale's total and id.
     */
    public boolean updateScontrinoatoAsporto(it.brasabex.mobipos.models.tavoli.Asporto asporto, Venban venban) {
        ContentValues cv = new ContentValues();
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_ID_VENBAN, venban.getId());
        getWritableDatabase().update(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(asporto.getId())});
        return updateStatoAsporto(asporto, venban.getTotale(), it.brasabex.mobipos.models.tavoli.Asporto.Stato.SCONTRINATO);
    }

    /**
     * Whether a take-away may be delivered at that day and hour under the till's limit: 0 when it
     * may (or the till has no limit), -4 when no time slot holds the hour, -8 when the slot is full
     * (its orders, or its kitchen-made pieces, other than the one being edited reach its qty; a
     * qty of 0 has no limit).
     */
    public int canCreateAsportoInFascia(int giorno, String data, String ora, int idAsporto, it.brasabex.mobipos.evalue.AsportoOrdinabileType tipo) {
        if (tipo == it.brasabex.mobipos.evalue.AsportoOrdinabileType.NESSUNO)
            return 0;
        FasceAsporto fascia = getFasciaAsportoBy(new it.brasabex.mobipos.models.tavoli.Asporto("", 0, data + " " + ora, "", "", "", 0, 0, 0, 0));
        if (fascia == null)
            return -4;
        if (fascia.getQty() <= 0)
            return 0;
        long occupati = tipo == it.brasabex.mobipos.evalue.AsportoOrdinabileType.ORDINI
                ? DatabaseUtils.queryNumEntries(getReadableDatabase(), it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, BaseColumns._ID + " <> ? AND substr("
                + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 1, 10) = ? AND substr(" + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA
                + ", 12, 5) >= ? AND substr(" + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA + ", 12, 5) < ?",
                new String[]{String.valueOf(idAsporto), data, fascia.getOraInizio(), fascia.getOraFine()})
                : getQtaProdottoProduzioneBy(fascia, data, idAsporto);
        return occupati >= fascia.getQty() ? -8 : 0;
    }

    private static final String KEY_RIDERS = "riders";

    /**
     * The riders' names used so far, in order.
     */
    public ArrayList<String> getRiderList() {
        String[] riders = getConfig(KEY_RIDERS, String[].class);
        return riders == null ? new ArrayList<>() : new ArrayList<>(java.util.Arrays.asList(riders));
    }

    /**
     * Remembers a rider's name for the next orders.
     */
    public boolean createRider(String rider) {
        ArrayList<String> riders = getRiderList();
        if (riders.contains(rider))
            return true;
        riders.add(rider);
        return putConfig(KEY_RIDERS, riders.toArray(new String[0]));
    }

    // ******************* kitchen monitors *********************

    private ArrayList<it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor> queryKitchenMonitors(String where, String... args) {
        return list("SELECT * FROM " + KitchenMonitorsTable.TABLE_NAME + (where == null ? "" : " WHERE " + where)
                + " ORDER BY " + BaseColumns._ID, args, KitchenMonitorsTable::cursor);
    }

    /**
     * Every kitchen monitor of the shop.
     */
    public ArrayList<it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor> getKitchenMonitors() {
        return queryKitchenMonitors(null);
    }

    /**
     * The kitchen monitors among the ids given (as getIdKitchenMonitors finds them).
     */
    public ArrayList<it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor> getKitchenMonitorsByIDs(ArrayList<Integer> ids) {
        ArrayList<it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor> monitors = new ArrayList<>();
        for (it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor k : getKitchenMonitors())
            if (ids.contains(k.getId()))
                monitors.add(k);
        return monitors;
    }

    /**
     * The monitors of the table's zone (none for zone 0), as getStpComandeByIdZona the printers.
     */
    public ArrayList<it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor> getKitchenMonitorsByIdZona(int idTavolo, int idSala, int nConto, int idZona, boolean avanzaTurno) {
        return idZona == 0 ? new ArrayList<>() : queryKitchenMonitors(KitchenMonitorsTable.CL_ID_ZONA + " = ?", String.valueOf(idZona));
    }

    public ArrayList<it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor> getKitchenMonitorsByIdZona(int idTavolo, int idSala, int nConto, int idZona, boolean avanzaTurno, int nTurno) {
        return getKitchenMonitorsByIdZona(idTavolo, idSala, nConto, idZona, avanzaTurno);
    }

    private ArrayList<Integer> getIdKitchenMonitors(int idTavolo, int idSala, int nConto, boolean tutte) {
        String query = "SELECT DISTINCT " + KitchenMonitorsProductsTable.CL_ID_KITCHEN_MONITOR + " FROM " + KitchenMonitorsProductsTable.TABLE_NAME + " WHERE "
                + KitchenMonitorsProductsTable.CL_ID_PRODOTTO + " IN (SELECT " + MovimentiRistoTable.CL_ID_PRODOTTO + " FROM " + MovimentiRistoTable.TABLE_NAME
                + " WHERE " + WHERE_CONTO + (tutte ? "" : " AND " + MovimentiRistoTable.CL_STAMPATO + " = 0") + ")";
        return list(query, contoArgs(idTavolo, idSala, nConto), c -> c.getInt(0));
    }

    /**
     * The monitors of the products of the bill still to send.
     */
    public ArrayList<Integer> getIdKitchenMonitors(int idTavolo, int idSala, int nConto) {
        return getIdKitchenMonitors(idTavolo, idSala, nConto, false);
    }

    /**
     * The monitors of all the products of the bill, to which its cancellation goes.
     */
    public ArrayList<Integer> getIdKitchenMonitorsAnnulla(int idTavolo, int idSala, int nConto) {
        return getIdKitchenMonitors(idTavolo, idSala, nConto, true);
    }

    /**
     * The printers of all the products of the bill, to which its cancellation goes.
     */
    public ArrayList<Integer> getIdSTPComandeAnnulla(int idTavolo, int idSala, int nConto) {
        return getIdSTPComande(idTavolo, idSala, nConto, true);
    }

    /**
     * Whether the monitor shows the product, by the rules of canPrintProduct for printers: a monitor
     * of the table's zone every product (in the zone's pass), another only its products and not
     * when the zone's pass has already served it.
     */
    public boolean canKitchenProduct(long idProdotto, int idKitchenMonitor, ArrayList<Integer> monitorServiti, int idZona) {
        return canSenKitchen(new ArrayList<>(Collections.singletonList(idProdotto)), idKitchenMonitor, monitorServiti, idZona);
    }

    public boolean canSenKitchen(long idProdotto, int idKitchenMonitor, ArrayList<Integer> monitorServiti, int idZona) {
        return canKitchenProduct(idProdotto, idKitchenMonitor, monitorServiti, idZona);
    }

    /**
     * The same for a menu line, through the products of its items.
     */
    public boolean canSenKitchen(ArrayList<Long> idProdotti, int idKitchenMonitor, ArrayList<Integer> monitorServiti, int idZona) {
        if (monitorServiti == null && idZona != 0)
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), KitchenMonitorsTable.TABLE_NAME, BaseColumns._ID + " = ? AND " + KitchenMonitorsTable.CL_ID_ZONA + " = ?",
                    new String[]{String.valueOf(idKitchenMonitor), String.valueOf(idZona)}) > 0;
        if (monitorServiti != null && monitorServiti.contains(idKitchenMonitor))
            return false;
        for (Long idProdotto : idProdotti)
            if (DatabaseUtils.queryNumEntries(getReadableDatabase(), KitchenMonitorsProductsTable.TABLE_NAME, KitchenMonitorsProductsTable.CL_ID_PRODOTTO + " = ? AND "
                    + KitchenMonitorsProductsTable.CL_ID_KITCHEN_MONITOR + " = ?", new String[]{String.valueOf(idProdotto), String.valueOf(idKitchenMonitor)}) > 0)
                return true;
        return false;
    }

    /**
     * The preparation point whose queue the product goes to: the point of a queue display whose
     * "prodotti" hold it; 0 for none.
     */
    public int getIDPreparazioneCodaByProdcut(long idProdotto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + EliminaCodeTable.CL_PREPARAZIONI + " FROM " + EliminaCodeTable.TABLE_NAME, null)) {
            while (c.moveToNext()) {
                for (JsonElement punto : JsonParser.parseString(c.getString(0)).getAsJsonArray()) {
                    JsonObject p = punto.getAsJsonObject();
                    if (p.has("prodotti"))
                        for (JsonElement id : p.getAsJsonArray("prodotti"))
                            if (id.getAsLong() == idProdotto)
                                return p.get("id").getAsInt();
                }
            }
        }
        return 0;
    }

    /**
     * The queues (among those given) of the products of the counter bill that the printer prints.
     */
    public ArrayList<it.brasabex.mobipos.models.eliminacode.PreparazioneCode> getPreprazioneCodeByBancoAndComanda(int nConto, long idStp, ArrayList<it.brasabex.mobipos.models.eliminacode.PreparazioneCode> codes) {
        ArrayList<it.brasabex.mobipos.models.eliminacode.PreparazioneCode> found = new ArrayList<>();
        if (codes == null)
            return found;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT " + MovimentiRistoTable.CL_ID_PRODOTTO + " FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE "
                + WHERE_CONTO + " AND " + MovimentiRistoTable.CL_ID_PRODOTTO + " IN (SELECT " + StpProdottiTable.CL_ID_PRODOTTO + " FROM " + StpProdottiTable.TABLE_NAME
                + " WHERE " + StpProdottiTable.CL_ID_STP + " = ?)", contoArgs(0, 0, nConto, idStp))) {
            while (c.moveToNext()) {
                int idCoda = getIDPreparazioneCodaByProdcut(c.getLong(0));
                for (it.brasabex.mobipos.models.eliminacode.PreparazioneCode code : codes)
                    if (code.getId() == idCoda && !found.contains(code))
                        found.add(code);
            }
        }
        return found;
    }

    /**
     * Keeps the course just launched to the kitchen as the bill's current one.
     */
    public void updateAvanzaTurnoByTavoloAndNConto(Tavolo tavolo, int nTurno) {
        ContentValues cv = new ContentValues();
        cv.put(TavoloContiTable.CL_CURRENT_TURNO, nTurno);
        updateConto(tavolo.getId(), tavolo.getnConto(), cv);
    }

    /**
     * The preparation state a container reached (in preparation until a point writes it).
     */
    public it.brasabex.mobipos.evalue.StatoPreparazioneType getStatoContenitore(String barcode) {
        it.brasabex.mobipos.evalue.StatoPreparazioneType stato = getConfig(KEY_CONTENITORE + barcode, it.brasabex.mobipos.evalue.StatoPreparazioneType.class);
        return stato == null ? it.brasabex.mobipos.evalue.StatoPreparazioneType.IN_PREPARAZIONE : stato;
    }

    private static final String KEY_CASSIERE_STATUS_STP = "stp_status_cassiere_";

    /**
     * The order printers of the till, each with the cashier who changed its availability last.
     */
    public ArrayList<StpComanda> getStpComandeWithStatus(int idPuntoCassa) {
        ArrayList<StpComanda> stampanti = getStpComande(idPuntoCassa);
        for (StpComanda stp : stampanti)
            stp.setCassiereStatus(getConfig(KEY_CASSIERE_STATUS_STP + stp.getId(), String.class));
        return stampanti;
    }

    /**
     * Keeps a printer's availability (1 available) and the cashier who changed it.
     */
    public boolean updateStpComandaStatus(StpComanda stpComanda, Cassiere cassiere) {
        ContentValues cv = new ContentValues();
        cv.put(StpComandeTable.CL_STATUS, stpComanda.getStatus());
        return getWritableDatabase().update(StpComandeTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(stpComanda.getId())}) == 1
                && putConfig(KEY_CASSIERE_STATUS_STP + stpComanda.getId(), cassiere.getNominativo());
    }

    /**
     * The enabled products whose code or description holds the text, each with its group as
     * category and its order-taking availability (outofstock 1 snoozed, with the time it was set).
     */
    public JSONArray getOutOfStockProductsPresaComanda(String where) throws JSONException {
        return righeJson("SELECT p." + BaseColumns._ID + " AS id, p." + ProdottiTable.CL_CODICE + " AS codice, p." + ProdottiTable.CL_DESCRIZIONE
                + " AS descrizione, IFNULL(r." + RaggruppamentiPulsantiTable.CL_DESCRIZIONE + ", '') AS categoria, '' AS sottocategoria, IFNULL(o."
                + ProductsOutOfStocksTable.CL_OUTOFSTOCK_PRESA_COMANDA + ", 0) AS outofstock, IFNULL(o." + ProductsOutOfStocksTable.CL_MODIFIED_OUTOFSTOCK_PRESA_COMANDA
                + ", '') AS outofstock_modified FROM " + ProdottiTable.TABLE_NAME + " p LEFT JOIN " + RaggruppamentiPulsantiTable.TABLE_NAME + " r ON r." + BaseColumns._ID
                + " = p." + ProdottiTable.CL_ID_RAGGRUPPAMENTO_PULSANTE + " LEFT JOIN " + ProductsOutOfStocksTable.TABLE_NAME + " o ON o." + ProductsOutOfStocksTable.CL_ID_PRODOTTO
                + " = p." + BaseColumns._ID + " WHERE p." + ProdottiTable.CL_ABILITATO + " = 1 AND (p." + ProdottiTable.CL_CODICE + " LIKE ? OR p." + ProdottiTable.CL_DESCRIZIONE
                + " LIKE ?) ORDER BY p." + ProdottiTable.CL_DESCRIZIONE, "%" + where + "%", "%" + where + "%");
    }

    /**
     * Sets a product's order-taking availability (the state's ordinal, 1 snoozed) with the time.
     */
    public boolean updateOutOfStockProdottoPresaComanda(JSONObject jProduct, it.brasabex.mobipos.models.estore.deliverect.OutOfStock.typeOfKioskOutOfStock type) throws JSONException {
        String idProdotto = String.valueOf(jProduct.getLong("id"));
        ContentValues cv = new ContentValues();
        cv.put(ProductsOutOfStocksTable.CL_ID_PRODOTTO, idProdotto);
        cv.put(ProductsOutOfStocksTable.CL_OUTOFSTOCK_PRESA_COMANDA, type.ordinal());
        cv.put(ProductsOutOfStocksTable.CL_MODIFIED_OUTOFSTOCK_PRESA_COMANDA, DateController.internToday());
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(ProductsOutOfStocksTable.TABLE_NAME, cv, ProductsOutOfStocksTable.CL_ID_PRODOTTO + " = ?", new String[]{idProdotto}) > 0)
            return true;
        return db.insert(ProductsOutOfStocksTable.TABLE_NAME, null, cv) != -1;
    }

    // ******************* reports *********************

    /**
     * One page (50) of sales after the first offset ones, newest first unless ordineCrescente,
     * narrowed by the filter's set fields: barcode (the sale id), number, fidelity card, day
     * (yyyy-MM-dd) and type (SC, PR, CR). A null filter lists all.
     */
    public ArrayList<Venban> getAllVenbans(int offset, it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa filter, boolean ordineCrescente) {
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        ArrayList<String> args = new ArrayList<>();
        if (filter != null) {
            String[][] fields = {{VenbanTable._ID, filter.getBarcodeScontrino()}, {VenbanTable.CL_NUMERO, filter.getNumeroScontrino()},
                    {VenbanTable.CL_NUM_CARD_FIDELITY, filter.getFidelityCard()}, {"substr(" + VenbanTable.CL_DATA + ", 1, 10)", filter.getDataScontrino()},
                    {VenbanTable.CL_TIPO_MOVIMENTO, filter.getTipo()}};
            for (String[] field : fields) {
                if (field[1] != null && !field[1].isEmpty()) {
                    where.append(" AND ").append(field[0]).append(" = ?");
                    args.add(field[1]);
                }
            }
        }
        String query = VenbanTable.select().append(where).append(" ORDER BY ").append(VenbanTable._ID).append(ordineCrescente ? "" : " DESC")
                .append(" LIMIT 50 OFFSET ?").toString();
        args.add(String.valueOf(offset));
        return list(query, args.toArray(new String[0]), VenbanTable::cursor);
    }

    /**
     * The deposits recorded on a sale, as sale lines (type AC) for its detail.
     */
    public ArrayList<VenbanRow> getVenbanRowsAccontoByVenbanId(long idVenban) {
        ArrayList<VenbanRow> rows = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(VenbanAccontiTable.TABLE_NAME, null, VenbanAccontiTable.CL_ID_VENBAN + " = ?",
                new String[]{String.valueOf(idVenban)}, null, null, null)) {
            while (c.moveToNext()) {
                double totale = c.getDouble(c.getColumnIndexOrThrow(VenbanAccontiTable.CL_TOTALE));
                String descrizione = c.getString(c.getColumnIndexOrThrow(VenbanAccontiTable.CL_DESCRIZIONE));
                rows.add(new VenbanRow(0, idVenban, "AC", -1, c.getInt(c.getColumnIndexOrThrow(VenbanAccontiTable.CL_ID_IVA)), 0, 0, 0, 0,
                        "", "", "", "", 0, 1, totale, totale, totale, descrizione, descrizione, 0, 0, 0, 0, 0, "", 0, "", 0, 0, 0, 0,
                        false, 0));
            }
        }
        return rows;
    }

    /**
     * The financial report of the sales in the filter's days (yyyy-MM-dd of tb_venban.data), of
     * its hours, room, waiter and cashier when set (idSoloCassiere above 0 limits it to that cashier):
     * receipts (SC), voids (AN), invoices, refunds, tips, takings per day, hour, cashier, room
     * and product, and the cash movements of its days (of its cashier when set); then its sales by
     * VAT rate, waiter, extra and category, its cards and its payment forms and takings.
     */
    public ItemCompleteRapportoFinanziario getRapportoFinanziario(FilterRapportoFinanziario filter, int idSoloCassiere) {
        StringBuilder where = new StringBuilder(" WHERE substr(v." + VenbanTable.CL_DATA + ", 1, 10) BETWEEN ? AND ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(DateController.formatToInternationalData(filter.getDataInizio()));
        args.add(DateController.formatToInternationalData(filter.getDataFine()));
        if (filter.dateIsEdit()) {
            where.append(" AND substr(v.").append(VenbanTable.CL_DATA).append(", 12, 5) BETWEEN ? AND ?");
            args.add(filter.getOraInizio());
            args.add(filter.getOraFine());
        }
        if (filter.getIdSala() != 0) {
            where.append(" AND v.").append(VenbanTable.CL_ID_SALA).append(" = ?");
            args.add(String.valueOf(filter.getIdSala()));
        }
        int idCassiere = idSoloCassiere > 0 ? idSoloCassiere : filter.getIdCassiere();
        if (idCassiere > 0) {
            where.append(" AND v.").append(VenbanTable.CL_ID_CASSIERE).append(" = ?");
            args.add(String.valueOf(idCassiere));
        }
        if (filter.getIdCameriere() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM ").append(VenbanRowsTable.TABLE_NAME).append(" w WHERE w.").append(VenbanRowsTable.CL_ID_VENBAN)
                    .append(" = v.").append(VenbanTable._ID).append(" AND w.").append(VenbanRowsTable.CL_ID_CAMERIERE).append(" = ?)");
            args.add(String.valueOf(filter.getIdCameriere()));
        }
        String from = " FROM " + VenbanTable.TABLE_NAME + " v";
        String sc = where + " AND v." + VenbanTable.CL_TIPO_MOVIMENTO + " = 'SC'";
        String an = where + " AND v." + VenbanTable.CL_TIPO_MOVIMENTO + " = 'AN'";
        String rows = from + " JOIN " + VenbanRowsTable.TABLE_NAME + " r ON r." + VenbanRowsTable.CL_ID_VENBAN + " = v." + VenbanTable._ID;
        String[] a = args.toArray(new String[0]);
        SQLiteDatabase db = getReadableDatabase();
        ItemCompleteRapportoFinanziario rf = new ItemCompleteRapportoFinanziario();

        try (Cursor c = db.rawQuery("SELECT TOTAL(v." + VenbanTable.CL_TOTALE + "), COUNT(*), TOTAL(v." + VenbanTable.CL_TOTALE_PEZZI + ")" + from + sc, a);
             Cursor s = db.rawQuery("SELECT TOTAL(r." + VenbanRowsTable.CL_SCONTO + "), COUNT(*)" + rows + sc + " AND r." + VenbanRowsTable.CL_SCONTO + " > 0", a)) {
            c.moveToFirst();
            s.moveToFirst();
            rf.setItemRFScontrini(new ItemRFScontrini(c.getDouble(0), c.getInt(1), c.getDouble(2), s.getDouble(0), s.getInt(1)));
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(v." + VenbanTable.CL_TOTALE + "), TOTAL(v." + VenbanTable.CL_TOTALE_PEZZI + ")" + from + an, a)) {
            c.moveToFirst();
            rf.setItemRFAnnulli(new ItemRFAnnulli(c.getInt(0), c.getDouble(1), c.getDouble(2)));
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(v." + VenbanTable.CL_TOTALE + ")" + from + sc + " AND v." + VenbanTable.CL_INVOICED + " = 1", a)) {
            c.moveToFirst();
            rf.setItemRFFatture(new ItemRFFatture(c.getInt(0), c.getDouble(1)));
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(r." + VenbanRowsTable.CL_TOTALE + ")" + rows + where + " AND r." + VenbanRowsTable.CL_REFUNDED + " = 1", a)) {
            c.moveToFirst();
            rf.setItemRFResi(new ItemRFResi(c.getInt(0), c.getDouble(1)));
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*), TOTAL(m." + VenbanManceTable.CL_TOTALE + ")" + from + " JOIN " + VenbanManceTable.TABLE_NAME + " m ON m."
                + VenbanManceTable.CL_ID_VENBAN + " = v." + VenbanTable._ID + sc, a)) {
            c.moveToFirst();
            rf.setItemRFMance(new ItemRFTotali(c.getInt(0), c.getDouble(1)));
        }

        ArrayList<ItemRFVendutoGiorni> giorni = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT substr(v." + VenbanTable.CL_DATA + ", 1, 10) g, TOTAL(v." + VenbanTable.CL_TOTALE + ")" + from + sc + " GROUP BY g ORDER BY g", a)) {
            while (c.moveToNext()) {
                giorni.add(new ItemRFVendutoGiorni(DateController.toItalianPatternData(c.getString(0)), (float) c.getDouble(1)));
            }
        }
        rf.setVendutoGiorni(giorni);

        ArrayList<ItemRFFasciaOraria> fasce = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT substr(v." + VenbanTable.CL_DATA + ", 12, 2) h, COUNT(*), TOTAL(v." + VenbanTable.CL_TOTALE + ")" + from + sc + " GROUP BY h ORDER BY h", a)) {
            while (c.moveToNext()) {
                fasce.add(new ItemRFFasciaOraria(c.getString(0) + ":00", c.getInt(1), (float) c.getDouble(2)));
            }
        }
        rf.setFasceOrarie(fasce);

        ArrayList<ItemRFVenditaCassiere> cassieri = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT k." + CassieriTable.CL_NOMINATIVO + ", COUNT(*), TOTAL(v." + VenbanTable.CL_TOTALE + ")" + from + " LEFT JOIN " + CassieriTable.TABLE_NAME
                + " k ON k." + CassieriTable._ID + " = v." + VenbanTable.CL_ID_CASSIERE + sc + " GROUP BY v." + VenbanTable.CL_ID_CASSIERE, a)) {
            while (c.moveToNext()) {
                cassieri.add(new ItemRFVenditaCassiere(c.getString(0), c.getInt(1), c.getDouble(2)));
            }
        }
        rf.setVenditaCassieri(cassieri);

        ArrayList<ItemRFRistorazione> sale = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT v." + VenbanTable.CL_ID_SALA + ", COUNT(*), TOTAL(v." + VenbanTable.CL_TOTALE + ")" + from + sc + " GROUP BY v." + VenbanTable.CL_ID_SALA, a)) {
            while (c.moveToNext()) {
                sale.add(new ItemRFRistorazione(c.getInt(0), c.getInt(1), 0, (float) c.getDouble(2)));
            }
        }
        rf.setItemRFRistorazione(sale);

        ArrayList<ItemRFProdotti> prodotti = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT p." + ProdottiTable.CL_CODICE + ", r." + VenbanRowsTable.CL_DESCRIZIONE_PRODOTTO + ", TOTAL(r." + VenbanRowsTable.CL_QTY + "), TOTAL(r." + VenbanRowsTable.CL_TOTALE + ")"
                + ", IFNULL(p.id_categoria_merceologica, 0), IFNULL(p.id_sottocategoria_merceologica, 0)"
                + rows + " LEFT JOIN " + ProdottiTable.TABLE_NAME + " p ON p." + ProdottiTable._ID + " = r." + VenbanRowsTable.CL_ID_PRODOTTO + sc
                + " AND r." + VenbanRowsTable.CL_ID_PRODOTTO + " > 0 GROUP BY r." + VenbanRowsTable.CL_ID_PRODOTTO + " ORDER BY 4 DESC", a)) {
            while (c.moveToNext()) {
                prodotti.add(new ItemRFProdotti(c.getInt(4), c.getInt(5), c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3)));
            }
        }
        rf.setItemsRFProdotti(prodotti);
        rf.setIdCatFilter(0, 0);
        rf.setMovimentiCassa(getMovimentiCassaByDate(args.get(0), args.get(1), Math.max(idCassiere, 0), false, true));
        setRFVendite(rf, rows, sc, a);
        setRFIncassi(rf, from, sc, a, args);
        return rf;
    }

    /**
     * The report's sales by VAT rate (and the same by rate, the corrispettivi), by waiter (with
     * the covers), by extra (variants and ingredients), by category, its tips by kind, and the gift
     * and prepaid cards issued (rows GC, PC) and spent (rows GF, PP) per day and per cashier.
     */
    private void setRFVendite(ItemCompleteRapportoFinanziario rf, String rows, String sc, String[] a) {
        java.util.Map<Double, ItemRFAliquoteIva> corrispettivi = new java.util.TreeMap<>();
        rf.setAliquoteIva(list("SELECT i." + AliquoteIvaTable.CL_ALIQUOTA + ", i." + AliquoteIvaTable.CL_DESCRIZIONE + ", TOTAL(r." + VenbanRowsTable.CL_TOTALE
                + "), COUNT(DISTINCT v." + VenbanTable._ID + ")" + rows + " JOIN " + AliquoteIvaTable.TABLE_NAME + " i ON i." + BaseColumns._ID + " = r."
                + VenbanRowsTable.CL_ID_IVA + sc + " AND r." + VenbanRowsTable.CL_TIPO + " NOT IN ('GC', 'PC', 'GF', 'PP') GROUP BY r." + VenbanRowsTable.CL_ID_IVA
                + " ORDER BY r." + VenbanRowsTable.CL_ID_IVA, a, c -> {
            double imponibile = Precision.round(c.getDouble(2) * 100 / (100 + c.getDouble(0)), 2, BigDecimal.ROUND_HALF_UP);
            ItemRFAliquoteIva aliquota = new ItemRFAliquoteIva(c.getDouble(2), c.getString(1), c.getInt(3), Precision.round(c.getDouble(2) - imponibile, 2, BigDecimal.ROUND_HALF_UP), imponibile);
            corrispettivi.merge(c.getDouble(0), aliquota, (x, y) -> new ItemRFAliquoteIva(x.getTotale() + y.getTotale(), x.getDescrizioneAliquota(),
                    x.getNumScontrini() + y.getNumScontrini(), x.getTotaleIva() + y.getTotaleIva(), x.getTotaleImponibile() + y.getTotaleImponibile()));
            return aliquota;
        }));
        rf.setCorrispettivi(corrispettivi);
        rf.setVenditaCamerieri(list("SELECT k." + CassieriTable.CL_NOMINATIVO + ", TOTAL(CASE WHEN r." + VenbanRowsTable.CL_TIPO + " = 'O' THEN r." + VenbanRowsTable.CL_QTY
                + " END), TOTAL(r." + VenbanRowsTable.CL_TOTALE + ")" + rows + " LEFT JOIN " + CassieriTable.TABLE_NAME + " k ON k." + CassieriTable._ID + " = r."
                + VenbanRowsTable.CL_ID_CAMERIERE + sc + " AND r." + VenbanRowsTable.CL_ID_CAMERIERE + " > 0 GROUP BY r." + VenbanRowsTable.CL_ID_CAMERIERE, a,
                c -> new ItemRFVenditaCameriere(c.getString(0), String.valueOf((int) c.getDouble(1)), c.getDouble(2))));
        rf.setVenditaExtra(list("SELECT TOTAL(r." + VenbanRowsTable.CL_TOTALE + "), r." + VenbanRowsTable.CL_ID_PRODOTTO + ", TOTAL(r." + VenbanRowsTable.CL_QTY + "), r."
                + VenbanRowsTable.CL_DESCRIZIONE_PRODOTTO + rows + sc + " AND r." + VenbanRowsTable.CL_TIPO + " IN ('V', 'I') GROUP BY r." + VenbanRowsTable.CL_ID_PRODOTTO
                + ", r." + VenbanRowsTable.CL_DESCRIZIONE_PRODOTTO + " ORDER BY 1 DESC", a, c -> new ItemRFVenditaExtra(c.getDouble(0), c.getInt(1), (int) c.getDouble(2), c.getString(3))));
        rf.setItemRFCategorie(list("SELECT p.id_categoria_merceologica, IFNULL(k." + CategorieMerceologicheTable.CL_DESCRIZIONE + ", ''), TOTAL(r." + VenbanRowsTable.CL_QTY
                + "), TOTAL(r." + VenbanRowsTable.CL_TOTALE + ")" + rows + " JOIN " + ProdottiTable.TABLE_NAME + " p ON p." + ProdottiTable._ID + " = r." + VenbanRowsTable.CL_ID_PRODOTTO
                + " LEFT JOIN " + CategorieMerceologicheTable.TABLE_NAME + " k ON k." + BaseColumns._ID + " = p.id_categoria_merceologica" + sc
                + " GROUP BY p.id_categoria_merceologica ORDER BY 4 DESC", a,
                c -> new ItemListExpadable<>(new ItemRFCategorie(c.getInt(0), 0, c.getString(1), c.getDouble(2), c.getDouble(3)), new ArrayList<>())));
        rf.setVenditaMance(list("SELECT m." + VenbanManceTable.CL_DESCRIZIONE + ", COUNT(*), TOTAL(m." + VenbanManceTable.CL_TOTALE + ") FROM " + VenbanTable.TABLE_NAME
                + " v JOIN " + VenbanManceTable.TABLE_NAME + " m ON m." + VenbanManceTable.CL_ID_VENBAN + " = v." + VenbanTable._ID + sc + " GROUP BY m."
                + VenbanManceTable.CL_DESCRIZIONE, a, c -> new ItemRFVenditaMance(c.getString(0), String.valueOf(c.getInt(1)), c.getDouble(2))));
        String giorno = "substr(v." + VenbanTable.CL_DATA + ", 1, 10)";
        String cassiere = " LEFT JOIN " + CassieriTable.TABLE_NAME + " k ON k." + CassieriTable._ID + " = v." + VenbanTable.CL_ID_CASSIERE;
        CursorMapper<ItemRFPayCardGiorni> giorni = c -> new ItemRFPayCardGiorni(DateController.toItalianPatternData(c.getString(0)),
                c.getInt(1), (float) c.getDouble(2), c.getInt(3), (float) c.getDouble(4));
        CursorMapper<ItemRFPayCardOperatori> operatori = c -> new ItemRFPayCardOperatori(c.getString(0), c.getInt(1), (float) c.getDouble(2), c.getInt(3), (float) c.getDouble(4));
        rf.setItemRFGiftGiorni(getRFPayCard(giorno, "", rows, sc, a, "GC", "GF", giorni));
        rf.setItemRFPrepagateGiorni(getRFPayCard(giorno, "", rows, sc, a, "PC", "PP", giorni));
        rf.setItemRFGiftOperatori(getRFPayCard("k." + CassieriTable.CL_NOMINATIVO, cassiere, rows, sc, a, "GC", "GF", operatori));
        rf.setItemRFPrepagateOperatori(getRFPayCard("k." + CassieriTable.CL_NOMINATIVO, cassiere, rows, sc, a, "PC", "PP", operatori));
    }

    /**
     * Per group (day or cashier) of the report's receipts: the receipts with a card issued (rows of
     * type emessa) and their amount, and those with a card spent (rows of type riscossa, negative)
     * and the amount spent.
     */
    private <T> ArrayList<T> getRFPayCard(String gruppo, String join, String rows, String sc, String[] a, String emessa, String riscossa, CursorMapper<T> mapper) {
        ArrayList<String> args = new ArrayList<>(java.util.Arrays.asList(emessa, emessa, riscossa, riscossa));
        args.addAll(java.util.Arrays.asList(a));
        args.add(emessa);
        args.add(riscossa);
        String tipo = "r." + VenbanRowsTable.CL_TIPO;
        return list("SELECT " + gruppo + ", COUNT(DISTINCT CASE WHEN " + tipo + " = ? THEN v." + VenbanTable._ID + " END), TOTAL(CASE WHEN " + tipo + " = ? THEN r."
                + VenbanRowsTable.CL_TOTALE + " END), COUNT(DISTINCT CASE WHEN " + tipo + " = ? THEN v." + VenbanTable._ID + " END), -TOTAL(CASE WHEN " + tipo + " = ? THEN r."
                + VenbanRowsTable.CL_TOTALE + " END)" + rows + join + sc + " AND " + tipo + " IN (?, ?) GROUP BY 1 ORDER BY 1", args.toArray(new String[0]), mapper);
    }

    /**
     * The report's payment forms, as its tab and prints list them: cash, cards, cheques and credit
     * (paga1 to paga4), the gift and prepaid cards spent, then the shop's own forms, each primary
     * form with secondary ones followed by them; credit, the cards spent and the forms so marked
     * are not collected. From them the takings (collected, not collected, direct invoices) and
     * their summary per primary form.
     */
    private void setRFIncassi(ItemCompleteRapportoFinanziario rf, String from, String sc, String[] a, ArrayList<String> args) {
        ArrayList<ItemRFFormePagamento> forme = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(v." + VenbanTable.CL_PAGA1 + "), COUNT(NULLIF(v." + VenbanTable.CL_PAGA1 + ", 0)), TOTAL(v."
                + VenbanTable.CL_PAGA2 + "), COUNT(NULLIF(v." + VenbanTable.CL_PAGA2 + ", 0)), TOTAL(v." + VenbanTable.CL_PAGA3 + "), COUNT(NULLIF(v." + VenbanTable.CL_PAGA3
                + ", 0)), TOTAL(v." + VenbanTable.CL_PAGA4 + "), COUNT(NULLIF(v." + VenbanTable.CL_PAGA4 + ", 0))" + from + sc, a)) {
            c.moveToFirst();
            int[] nomi = {R.string.contanti, R.string.carte, R.string.assegni, R.string.credito};
            for (int i = 0; i < nomi.length; i++) {
                if (c.getDouble(i * 2) != 0)
                    forme.add(new ItemRFFormePagamento(true, (float) c.getDouble(i * 2), context.getString(nomi[i]), true, c.getInt(i * 2 + 1), i == 3 ? 1 : 0));
            }
        }
        String[] carte = {"GIFT CARD", context.getString(R.string.prepagata).toUpperCase()};
        java.util.List<ArrayList<ItemRFPayCardGiorni>> spese = java.util.Arrays.asList(rf.getItemRFGiftGiorni(), rf.getItemRFPrepagateGiorni());
        for (int i = 0; i < carte.length; i++) {
            double valore = spese.get(i).stream().mapToDouble(ItemRFPayCardGiorni::getTotaleRiscossi).sum();
            if (valore != 0)
                forme.add(new ItemRFFormePagamento(true, (float) valore, carte[i], true, spese.get(i).stream().mapToInt(ItemRFPayCardGiorni::getNumScontriniRiscossi).sum(), 1));
        }
        java.util.Map<String, ArrayList<ItemRFFormePagamento>> personalizzate = new java.util.LinkedHashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT p." + VenbanPaymentsTable.CL_FORMA_PAGAMENTO_PRIMARIA + ", p." + VenbanPaymentsTable.CL_FORMA_PAGAMENTO
                + ", TOTAL(p." + VenbanPaymentsTable.CL_IMPORTO + "), COUNT(DISTINCT v." + VenbanTable._ID + "), MAX(p." + VenbanPaymentsTable.CL_CORRISPETTIVO_NON_PAGATO + ")"
                + from + " JOIN " + VenbanPaymentsTable.TABLE_NAME + " p ON p." + VenbanPaymentsTable.CL_ID_VENBAN + " = v." + VenbanTable._ID + sc + " GROUP BY 1, 2 ORDER BY 1, 2", a)) {
            while (c.moveToNext()) {
                personalizzate.computeIfAbsent(c.getString(0), k -> new ArrayList<>())
                        .add(new ItemRFFormePagamento(c.getString(0).equals(c.getString(1)), (float) c.getDouble(2), c.getString(1), false, c.getInt(3), c.getInt(4)));
            }
        }
        for (java.util.Map.Entry<String, ArrayList<ItemRFFormePagamento>> gruppo : personalizzate.entrySet()) {
            ArrayList<ItemRFFormePagamento> voci = gruppo.getValue();
            if (voci.size() == 1 && voci.get(0).isPrimaria()) {
                ItemRFFormePagamento voce = voci.get(0);
                forme.add(new ItemRFFormePagamento(true, voce.getValore(), voce.getTipoPagamento(), true, voce.getNumScontrini(), voce.getCorrispettivoNonPagato()));
                continue;
            }
            forme.add(new ItemRFFormePagamento(true, (float) voci.stream().mapToDouble(ItemRFFormePagamento::getValore).sum(), gruppo.getKey(), false,
                    voci.stream().mapToInt(ItemRFFormePagamento::getNumScontrini).sum(), voci.stream().mapToDouble(ItemRFFormePagamento::getCorrispettivoNonPagato).max().orElse(0)));
            voci.stream().filter(voce -> !voce.isPrimaria()).forEach(forme::add);
        }
        double incassati = 0, nonRiscossi = 0;
        java.util.Map<String, Float> riepilogo = new java.util.LinkedHashMap<>();
        for (ItemRFFormePagamento forma : forme) {
            if (forma.isPrimaria()) {
                riepilogo.merge(forma.getTipoPagamento(), forma.getValore(), Float::sum);
                if (forma.getCorrispettivoNonPagato() == 0)
                    incassati += forma.getValore();
                else
                    nonRiscossi += forma.getValore();
            }
        }
        double fattureDirette;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(" + FattureTable.CL_IMPORTO + ") FROM " + FattureTable.TABLE_NAME + " WHERE " + FattureTable.CL_FATTURA_DIRETTA
                + " = 1 AND substr(" + FattureTable.CL_DATA_FATTURA + ", 1, 10) BETWEEN ? AND ?", new String[]{args.get(0), args.get(1)})) {
            fattureDirette = c.moveToFirst() ? c.getDouble(0) : 0;
        }
        rf.setTotali(incassati, nonRiscossi, fattureDirette, rf.getItemRFFatture().getTotaleEuro());
        rf.setRiepilogoIncassi(riepilogo);
        rf.setFormePagamento(forme);
    }

    /**
     * Marks the sales not yet in a printed financial report as printed.
     */
    public void updateRFPrinted() {
        ContentValues cv = new ContentValues();
        cv.put(VenbanTable.CL_RF_PRINTED, 1);
        getWritableDatabase().update(VenbanTable.TABLE_NAME, cv, VenbanTable.CL_RF_PRINTED + " = ?", new String[]{"0"});
    }

    /**
     * The digital receipt of a sale with its sale; null when none was issued.
     */
    public ItemDigitalVenban haveADigitalSC(long idVenban) {
        ItemDigitalVenban stored = getConfig(KEY_SCONTRINO_DIGITALE + idVenban, ItemDigitalVenban.class);
        Venban venban = stored != null ? getVenbanByIdVenban(idVenban) : null;
        return venban != null ? new ItemDigitalVenban(venban, stored.getUniqueId(), stored.getEmail()) : null;
    }

    /**
     * Whether a sale can still be printed: not voided, with a row for the receipt.
     */
    public boolean executePrint(Venban venban) {
        return !"AN".equalsIgnoreCase(venban.getTipoMovimento()) && getNoEscludiFiscale(venban.getId());
    }

    /**
     * Whether all the rows of a sale are returns (RE).
     */
    public boolean isVebanOnlyRefund(Venban venban) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*), TOTAL(" + VenbanRowsTable.CL_TIPO + " = 'RE') FROM " + VenbanRowsTable.TABLE_NAME + " WHERE "
                + VenbanRowsTable.CL_ID_VENBAN + " = ?", new String[]{String.valueOf(venban.getId())})) {
            return c.moveToFirst() && c.getInt(0) > 0 && c.getInt(0) == c.getInt(1);
        }
    }

    /**
     * Stores a pre-bill turned into a receipt: its type and payments.
     */
    public boolean updateVenbanPRById(Venban venban) {
        ContentValues cv = new ContentValues();
        cv.put(VenbanTable.CL_TIPO_MOVIMENTO, venban.getTipoMovimento());
        cv.put(VenbanTable.CL_PAGA1, venban.getPaga1());
        cv.put(VenbanTable.CL_PAGA10, venban.getPaga10());
        return getWritableDatabase().update(VenbanTable.TABLE_NAME, cv, VenbanTable._ID + " = ?", new String[]{String.valueOf(venban.getId())}) > 0;
    }

    // ******************* invoices and stock *********************

    /**
     * The enabled products whose code or barcode is the text, or whose description holds it;
     * with soloMagazzino, only those that move stock.
     */
    public ArrayList<Prodotto> getProductsBySearchString(String search, int countryId, int idListino, boolean soloMagazzino) {
        return queryProdotti(idListino, "p." + ProdottiTable.CL_ABILITATO + " = 1" + (soloMagazzino ? " AND p.magazzino = 1" : "") + " AND (p." + ProdottiTable.CL_CODICE
                + " = ? OR p." + ProdottiTable.CL_DESCRIZIONE + " LIKE ? OR p." + ProdottiTable._ID + " IN (SELECT " + BarcodeTable.CL_ID_PRODOTTO + " FROM "
                + BarcodeTable.TABLE_NAME + " WHERE " + BarcodeTable.CL_BARCODE + " = ?)) ORDER BY p." + ProdottiTable.CL_DESCRIZIONE, search, "%" + search + "%", search);
    }

    /**
     * The customers whose name, company name, tax code or VAT number holds the text, in name
     * order; with conLimite, the first 50 only.
     */
    public ArrayList<Cliente> getClientiByText(String text, boolean conLimite, boolean ordinati) throws JSONException {
        String like = "%" + text + "%";
        String query = ClientiTable.select().append(" WHERE ").append(ClientiTable.CL_DESCRIZIONE).append(" LIKE ? OR ragione_sociale LIKE ? OR cf LIKE ? OR piva LIKE ?")
                .append(ordinati ? " ORDER BY " + ClientiTable.CL_DESCRIZIONE : "").append(conLimite ? " LIMIT 50" : "").toString();
        ArrayList<Cliente> clienti = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(query, new String[]{like, like, like, like})) {
            while (c.moveToNext()) {
                clienti.add(ClientiTable.cursor(c));
            }
        }
        return clienti;
    }

    private static final String KEY_CONTATORE_FATTURA = "contatore_fattura_";

    /**
     * The last invoice number of a series and the year it was counted in; null while the
     * series has no counter.
     */
    public Contatore getContatoreFattura(String serie) {
        return getConfig(KEY_CONTATORE_FATTURA + serie, Contatore.class);
    }

    public boolean insertContatoreFattura(long numeroFattura, String anno, String serie) {
        JsonObject contatore = new JsonObject();
        contatore.addProperty("numeroFattura", numeroFattura);
        contatore.addProperty("dataContatoreFattura", anno);
        return putConfig(KEY_CONTATORE_FATTURA + serie, contatore);
    }

    /**
     * Moves the series on to a new last number, keeping the year it was counted in.
     */
    public boolean updateContatoreFattura(long numeroFattura, String serie) {
        Contatore contatore = getContatoreFattura(serie);
        return insertContatoreFattura(numeroFattura, contatore != null ? contatore.getDataContatoreFattura()
                : String.valueOf(DateController.currentYear()), serie);
    }

    public boolean resetContatoreFattura(long numeroFattura, String anno, String serie) {
        return insertContatoreFattura(numeroFattura, anno, serie);
    }

    /**
     * The invoice payment terms, in description order.
     */
    public ArrayList<it.brasabex.mobipos.models.PagamentoFTPA> getPagamentiFTPA() {
        return list(PagamentiFTPATable.select().append(" ORDER BY ").append(PagamentiFTPATable.CL_DESCRIZIONE).toString(), null, PagamentiFTPATable::cursor);
    }

    public it.brasabex.mobipos.models.PagamentoFTPA getPagamentoFTPAById(int id) {
        try (Cursor c = getReadableDatabase().rawQuery(PagamentiFTPATable.select().append(" WHERE ").append(PagamentiFTPATable._ID).append(" = ?").toString(),
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? PagamentiFTPATable.cursor(c) : null;
        }
    }

    /**
     * Stores an invoice; false when the row is refused.
     */
    public boolean newFattura(it.brasabex.mobipos.models.ftpa.Fattura fattura) {
        return getWritableDatabase().insert(FattureTable.TABLE_NAME, null, FattureTable.cv(fattura)) != -1;
    }

    public boolean deleteFatturaById(int id) {
        return getWritableDatabase().delete(FattureTable.TABLE_NAME, FattureTable._ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    private it.brasabex.mobipos.models.ftpa.Fattura queryFattura(String where, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(FattureTable.select().append(" WHERE ").append(where).toString(), args)) {
            return c.moveToFirst() ? FattureTable.cursor(c) : null;
        }
    }

    /**
     * The invoice of a series with that number and date (dd/MM/yyyy); null when there is none.
     */
    public it.brasabex.mobipos.models.ftpa.Fattura getInvoiceByNumberAndDate(long numero, String data, String serie) {
        return queryFattura(FattureTable.CL_NUMERO_FATTURA + " = ? AND " + FattureTable.CL_DATA_FATTURA + " = ? AND " + FattureTable.CL_SERIE_FATTURA + " = ?",
                String.valueOf(numero), data, serie);
    }

    /**
     * The invoice a sale is in: made from the sale alone, or a summary invoice that lists it.
     */
    public it.brasabex.mobipos.models.ftpa.Fattura getFatturaByIdVenban(long idVenban) {
        String id = String.valueOf(idVenban);
        return queryFattura(FattureTable.CL_ID_VENBAN + " = ? OR ',' || replace(replace(replace(" + FattureTable.CL_LIST_OF_VENBAN_ID
                + ", '[', ''), ']', ''), ' ', '') || ',' LIKE ?", id, "%," + id + ",%");
    }

    /**
     * Sets the invoiced flag of the sales: each item is a sale id or the JSON array of ids of a
     * summary invoice.
     */
    public void setInvoicedVenbans(JSONArray ids, int invoiced) {
        ContentValues cv = new ContentValues();
        cv.put(VenbanTable.CL_INVOICED, invoiced);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length(); i++) {
                Object item = ids.opt(i);
                JSONArray group = item instanceof String ? new JSONArray((String) item) : new JSONArray().put(item);
                for (int j = 0; j < group.length(); j++)
                    db.update(VenbanTable.TABLE_NAME, cv, VenbanTable._ID + " = ?", new String[]{String.valueOf(group.getLong(j))});
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An invoice's date (kept as dd/MM/yyyy) as yyyy-MM-dd, to compare and order.
     */
    private static final String DATA_FATTURA_INTERNAZIONALE = "(substr(" + FattureTable.CL_DATA_FATTURA + ", 7, 4) || '-' || substr("
            + FattureTable.CL_DATA_FATTURA + ", 4, 2) || '-' || substr(" + FattureTable.CL_DATA_FATTURA + ", 1, 2))";

    /**
     * The first limit invoices, newest first, narrowed by the filter's set fields (customer name,
     * days yyyy-MM-dd, series, number), keyed by how many the filter finds in all.
     */
    public android.util.SparseArray<ArrayList<it.brasabex.mobipos.models.ftpa.Fattura>> getElencoFatture(int limit, it.brasabex.mobipos.models.filters.FilterItemFattura filter) {
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        ArrayList<String> args = new ArrayList<>();
        if (filter != null) {
            if (filter.getCliente() != null && !filter.getCliente().trim().isEmpty()) {
                where.append(" AND ").append(FattureTable.CL_ID_CLIENTE).append(" IN (SELECT ").append(ClientiTable._ID).append(" FROM ").append(ClientiTable.TABLE_NAME)
                        .append(" WHERE ").append(ClientiTable.CL_DESCRIZIONE).append(" LIKE ?)");
                args.add("%" + filter.getCliente().trim() + "%");
            }
            if (filter.getDataDal() != null && !filter.getDataDal().isEmpty()) {
                where.append(" AND ").append(DATA_FATTURA_INTERNAZIONALE).append(" >= ?");
                args.add(filter.getDataDal());
            }
            if (filter.getDataAl() != null && !filter.getDataAl().isEmpty()) {
                where.append(" AND ").append(DATA_FATTURA_INTERNAZIONALE).append(" <= ?");
                args.add(filter.getDataAl());
            }
            if (filter.getSerie() != null && !filter.getSerie().trim().isEmpty()) {
                where.append(" AND ").append(FattureTable.CL_SERIE_FATTURA).append(" = ?");
                args.add(filter.getSerie().trim());
            }
            if (filter.getNumero() > 0) {
                where.append(" AND ").append(FattureTable.CL_NUMERO_FATTURA).append(" = ?");
                args.add(String.valueOf(filter.getNumero()));
            }
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] a = args.toArray(new String[0]);
        int totale;
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + FattureTable.TABLE_NAME + where, a)) {
            totale = c.moveToFirst() ? c.getInt(0) : 0;
        }
        ArrayList<it.brasabex.mobipos.models.ftpa.Fattura> fatture = list(FattureTable.select().append(where).append(" ORDER BY ").append(DATA_FATTURA_INTERNAZIONALE)
                .append(" DESC, ").append(FattureTable._ID).append(" DESC LIMIT ").append(limit).toString(), a, FattureTable::cursor);
        android.util.SparseArray<ArrayList<it.brasabex.mobipos.models.ftpa.Fattura>> result = new android.util.SparseArray<>();
        result.put(totale, fatture);
        return result;
    }

    /**
     * The completed sales of this till in the filter's days (yyyy-MM-dd) for a summary invoice:
     * of its customer when set, not yet invoiced unless asked, only those marked to be invoiced
     * (segue fattura) and only receipts with the customer's code (scontrino parlante) when the
     * filter says so; oldest first.
     */
    public ArrayList<Venban> getVenbansByFilterItem(it.brasabex.mobipos.models.filters.FilterItem filter, PuntoCassa pc) {
        StringBuilder where = new StringBuilder(" WHERE ").append(VenbanTable.CL_COMPLETED).append(" = 1 AND ").append(VenbanTable.CL_TIPO_MOVIMENTO)
                .append(" = 'SC' AND substr(").append(VenbanTable.CL_DATA).append(", 1, 10) BETWEEN ? AND ? AND ").append(VenbanTable.CL_ID_PUNTO_CASSA).append(" = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(filter.getDal());
        args.add(filter.getAl());
        args.add(String.valueOf(pc.getId()));
        if (filter.getCliente() != null) {
            where.append(" AND ").append(VenbanTable.CL_ID_CLIENTE).append(" = ?");
            args.add(String.valueOf(filter.getCliente().getId()));
        }
        if (!filter.isIncludeInvoicedVenbans())
            where.append(" AND ").append(VenbanTable.CL_INVOICED).append(" = 0");
        if (filter.getTipoPagamento() == it.brasabex.mobipos.models.filters.FilterItem.TIPO_PAGAMENTO_SEGUE_FATTURA)
            where.append(" AND ").append(VenbanTable.CL_SEGUE_FATTURA).append(" = 1");
        if (filter.getTipoMovimento() == it.brasabex.mobipos.models.filters.FilterItem.TIPO_MOVIMENTO_SC_PARLANTE)
            where.append(" AND ").append(VenbanTable.CL_SCONTRINO_PARLANTE).append(" <> ''");
        return list(VenbanTable.select().append(where).append(" ORDER BY ").append(VenbanTable._ID).toString(), args.toArray(new String[0]), VenbanTable::cursor);
    }

    /**
     * Stores a waste movement with its rows; the movement gets the id it is stored under.
     */
    public boolean newScarto(it.brasabex.mobipos.models.magazzino.Scarto scarto) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ScartiTable.CL_ID_CASSIERE, scarto.getIdCassiere());
        cv.put(ScartiTable.CL_DATA, scarto.getData());
        cv.put(ScartiTable.CL_SYNC, scarto.getSync());
        cv.put(ScartiTable.CL_ID_CAUSALE, scarto.getScartoCausale().getId());
        db.beginTransaction();
        try {
            long id = db.insert(ScartiTable.TABLE_NAME, null, cv);
            if (id == -1)
                return false;
            for (it.brasabex.mobipos.models.magazzino.ScartoRiga riga : scarto.getRigheScarto())
                db.insert(ScartiRigheTable.TABLE_NAME, null, ScartiRigheTable.cv(id, riga));
            db.setTransactionSuccessful();
            scarto.setId(id);
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public boolean deleteMovimentoScarto(it.brasabex.mobipos.models.magazzino.Scarto scarto) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(scarto.getId())};
        db.beginTransaction();
        try {
            db.delete(ScartiRigheTable.TABLE_NAME, ScartiRigheTable.CL_ID_SCARTO + " = ?", args);
            boolean deleted = db.delete(ScartiTable.TABLE_NAME, ScartiTable._ID + " = ?", args) > 0;
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    private static final String SELECT_SCARTI = "SELECT s." + ScartiTable._ID + ", s." + ScartiTable.CL_ID_CASSIERE + ", s." + ScartiTable.CL_DATA + ", s." + ScartiTable.CL_SYNC
            + ", k." + CassieriTable.CL_NOMINATIVO + ", s." + ScartiTable.CL_ID_CAUSALE + ", IFNULL(c." + ScartoCausaliTable.CL_DESCRIZIONE + ", '')"
            + " FROM " + ScartiTable.TABLE_NAME + " s LEFT JOIN " + CassieriTable.TABLE_NAME + " k ON k." + CassieriTable._ID + " = s." + ScartiTable.CL_ID_CASSIERE
            + " LEFT JOIN " + ScartoCausaliTable.TABLE_NAME + " c ON c." + ScartoCausaliTable._ID + " = s." + ScartiTable.CL_ID_CAUSALE;

    private ArrayList<it.brasabex.mobipos.models.magazzino.Scarto> queryScarti(String query, String... args) {
        ArrayList<it.brasabex.mobipos.models.magazzino.Scarto> scarti = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(query, args)) {
            while (c.moveToNext()) {
                it.brasabex.mobipos.models.magazzino.Scarto scarto = new it.brasabex.mobipos.models.magazzino.Scarto(c.getLong(0), c.getInt(1), c.getString(2),
                        c.getInt(3), c.getString(4), new ScartoCausale(c.getInt(5), c.getString(6)));
                ArrayList<it.brasabex.mobipos.models.magazzino.ScartoRiga> righe = new ArrayList<>();
                double qty = 0;
                try (Cursor r = db.rawQuery("SELECT * FROM " + ScartiRigheTable.TABLE_NAME + " WHERE " + ScartiRigheTable.CL_ID_SCARTO + " = ? ORDER BY "
                        + ScartiRigheTable._ID, new String[]{String.valueOf(scarto.getId())})) {
                    while (r.moveToNext()) {
                        righe.add(ScartiRigheTable.cursor(r));
                        qty += righe.get(righe.size() - 1).getQty();
                    }
                }
                scarto.setRigheScarto(righe);
                scarto.setQtyTotale(qty);
                scarti.add(scarto);
            }
        }
        return scarti;
    }

    /**
     * A waste movement with its rows, reason and cashier's name; null when it is not stored.
     */
    public it.brasabex.mobipos.models.magazzino.Scarto getMovimentoScartoById(long id) {
        ArrayList<it.brasabex.mobipos.models.magazzino.Scarto> scarti = queryScarti(SELECT_SCARTI + " WHERE s." + ScartiTable._ID + " = ?", String.valueOf(id));
        return scarti.isEmpty() ? null : scarti.get(0);
    }

    /**
     * The waste movements in the filter's days (yyyy-MM-dd), of its reason and cashier when set
     * (above 0), newest first: the first limit of them, or all, keyed by how many there are.
     */
    public android.util.SparseArray<ArrayList<it.brasabex.mobipos.models.magazzino.Scarto>> getElencoMovimentiScarto(int limit,
            it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto filter, boolean all) {
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        ArrayList<String> args = new ArrayList<>();
        if (filter != null) {
            where.append(" AND substr(s.").append(ScartiTable.CL_DATA).append(", 1, 10) BETWEEN ? AND ?");
            args.add(filter.getDal());
            args.add(filter.getAl());
            if (filter.getCausaleScarto() > 0) {
                where.append(" AND s.").append(ScartiTable.CL_ID_CAUSALE).append(" = ?");
                args.add(String.valueOf(filter.getCausaleScarto()));
            }
            if (filter.getIdCassiere() > 0) {
                where.append(" AND s.").append(ScartiTable.CL_ID_CASSIERE).append(" = ?");
                args.add(String.valueOf(filter.getIdCassiere()));
            }
        }
        String[] a = args.toArray(new String[0]);
        int totale;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ScartiTable.TABLE_NAME + " s" + where, a)) {
            totale = c.moveToFirst() ? c.getInt(0) : 0;
        }
        android.util.SparseArray<ArrayList<it.brasabex.mobipos.models.magazzino.Scarto>> result = new android.util.SparseArray<>();
        result.put(totale, queryScarti(SELECT_SCARTI + where + " ORDER BY s." + ScartiTable._ID + " DESC" + (all ? "" : " LIMIT " + limit), a));
        return result;
    }

    // ******************* cash drawers *********************

    private static final String KEY_FONDO_CASSETTO = "fondo_cassa_cassetto_automatico";

    /**
     * The float the automatic drawer last reported (its denominations after a refill), null when
     * none was kept.
     */
    public ArrayList<ItemDenominationStampa> getFondoCassaCassettoAutomatico() {
        ItemDenominationStampa[] fondo = getConfig(KEY_FONDO_CASSETTO, ItemDenominationStampa[].class);
        return fondo == null ? null : new ArrayList<>(java.util.Arrays.asList(fondo));
    }

    public boolean updateFondoCassaCassettoAutomatico(ArrayList<ItemDenominationStampa> fondo) {
        return putConfig(KEY_FONDO_CASSETTO, fondo);
    }

    // ******************* online orders *********************

    /**
     * Keeps the orders that the cloud sent (each replaces the one of its id and kind); false when
     * one can't be written, and then none is.
     */
    private boolean resyncOrdiniOnline(JSONArray ordini, TipoOrdineCloud tipo) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < ordini.length(); i++) {
                JSONObject o = ordini.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put(OrdiniOnlineTable.CL_ID_ORDINE, o.getLong("id"));
                cv.put(OrdiniOnlineTable.CL_TIPO, tipo.ordinal());
                cv.put(OrdiniOnlineTable.CL_STATO, o.getInt("stato"));
                cv.put(OrdiniOnlineTable.CL_PRINTED_COMANDA, o.optInt("printed_comanda"));
                cv.put(OrdiniOnlineTable.CL_ORDINE, o.toString());
                if (db.insertWithOnConflict(OrdiniOnlineTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                    return false;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public boolean resyncOrdersEstore(JSONArray ordini) {
        return resyncOrdiniOnline(ordini, TipoOrdineCloud.DELIVERY_MOBIPOS);
    }

    public boolean resyncOrdersDeliverect(JSONArray ordini) {
        return resyncOrdiniOnline(ordini, TipoOrdineCloud.DELIVERECT);
    }

    public boolean resyncOrdersMenuDigitale(JSONArray ordini, ActivationObject ao, PuntoVendita pv, PuntoCassa pc) {
        return resyncOrdiniOnline(ordini, TipoOrdineCloud.MENU_DIGITALE);
    }

    /** The ids of the orders of that kind in the state given, oldest first. */
    private ConcurrentLinkedDeque<Long> getOrdiniId(TipoOrdineCloud tipo, String where, String... args) {
        ConcurrentLinkedDeque<Long> ids = new ConcurrentLinkedDeque<>();
        String[] all = new String[args.length + 1];
        all[0] = String.valueOf(tipo.ordinal());
        System.arraycopy(args, 0, all, 1, args.length);
        try (Cursor c = getReadableDatabase().query(OrdiniOnlineTable.TABLE_NAME, new String[]{OrdiniOnlineTable.CL_ID_ORDINE},
                OrdiniOnlineTable.CL_TIPO + " = ? AND " + where, all, null, null, BaseColumns._ID)) {
            while (c.moveToNext())
                ids.add(c.getLong(0));
        }
        return ids;
    }

    /** The orders not printed yet (the cancelled Deliverect ones aside). */
    public ConcurrentLinkedDeque<Long> getPrintableOrdersId(TipoOrdineCloud tipo) {
        return getOrdiniId(tipo, OrdiniOnlineTable.CL_PRINTED + " = 0 AND " + OrdiniOnlineTable.CL_STATO + " <> ?", String.valueOf(STATO_ORDINE_ANNULLATO));
    }

    /** The Deliverect orders that the channel cancelled (state 110), whose cancellation is still to print. */
    public ConcurrentLinkedDeque<Long> getCancellableOrdersId(TipoOrdineCloud tipo) {
        return getOrdiniId(tipo, OrdiniOnlineTable.CL_STATO + " = ?", String.valueOf(STATO_ORDINE_ANNULLATO));
    }

    public void deleteOrdine(long id, TipoOrdineCloud tipo) {
        deleteOrders(new JSONArray().put(id), tipo);
    }

    /** The order as kept, with its local state and printed flag over the cloud's; null when not kept. */
    private JSONObject getOrdineOnline(long id, TipoOrdineCloud tipo) {
        try (Cursor c = getReadableDatabase().query(OrdiniOnlineTable.TABLE_NAME, new String[]{OrdiniOnlineTable.CL_ORDINE, OrdiniOnlineTable.CL_STATO,
                        OrdiniOnlineTable.CL_PRINTED_COMANDA}, OrdiniOnlineTable.CL_ID_ORDINE + " = ? AND " + OrdiniOnlineTable.CL_TIPO + " = ?",
                new String[]{String.valueOf(id), String.valueOf(tipo.ordinal())}, null, null, null)) {
            if (!c.moveToFirst())
                return null;
            JSONObject o = new JSONObject(c.getString(0));
            o.put("stato", c.getInt(1));
            o.put("printed_comanda", c.getInt(2));
            return o;
        } catch (JSONException e) {
            return null;
        }
    }

    public OrdineEstore getOrdineEstoreById(long id) {
        try {
            JSONObject o = getOrdineOnline(id, TipoOrdineCloud.DELIVERY_MOBIPOS);
            return o == null ? null : new OrdineEstore(o);
        } catch (JSONException e) {
            return null;
        }
    }

    public OrdineDeliverect getOrdineDeliverectById(long id) {
        try {
            JSONObject o = getOrdineOnline(id, TipoOrdineCloud.DELIVERECT);
            return o == null ? null : new OrdineDeliverect(context, o);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The digital-menu order with its table and room, and its rows whose products the till keeps. */
    public OrdineMenuDigitale getOrdineMenuDigitaleById(long id) {
        try {
            JSONObject o = getOrdineOnline(id, TipoOrdineCloud.MENU_DIGITALE);
            if (o == null)
                return null;
            OrdineMenuDigitale ordine = new OrdineMenuDigitale(o);
            Tavolo tavolo = getTavoloById(o.optInt("id_tavolo"));
            ordine.setTavolo(tavolo);
            ordine.setSala(tavolo == null ? null : getSalaById(tavolo.getIdSala()));
            ArrayList<OrdineBodyMenuDigitale> prodotti = new ArrayList<>();
            JSONArray righe = o.optJSONArray("prodotti");
            for (int i = 0; righe != null && i < righe.length(); i++) {
                JSONObject r = righe.getJSONObject(i);
                Prodotto p = getProductById(r.getLong("id_prodotto_associato"), 0, 0);
                if (p == null)
                    continue;
                OrdineBodyMenuDigitale riga = new OrdineBodyMenuDigitale(r, p);
                ArrayList<OrdineRowVariantiMenuDigitale> varianti = new ArrayList<>();
                for (int j = 0; j < r.getJSONArray("varianti").length(); j++)
                    varianti.add(new OrdineRowVariantiMenuDigitale(r.getJSONArray("varianti").getJSONObject(j)));
                riga.setVarianti(varianti);
                prodotti.add(riga);
            }
            ordine.setProdotti(prodotti);
            return ordine;
        } catch (JSONException e) {
            return null;
        }
    }

    public void deleteOrders(JSONArray ids, TipoOrdineCloud tipo) {
        for (int i = 0; i < ids.length(); i++) {
            getWritableDatabase().delete(OrdiniOnlineTable.TABLE_NAME, OrdiniOnlineTable.CL_ID_ORDINE + " = ? AND " + OrdiniOnlineTable.CL_TIPO + " = ?",
                    new String[]{ids.optString(i), String.valueOf(tipo.ordinal())});
        }
    }

    public void updateStatusOrders(JSONArray ids, int stato, TipoOrdineCloud tipo) {
        ContentValues cv = new ContentValues();
        cv.put(OrdiniOnlineTable.CL_STATO, stato);
        for (int i = 0; i < ids.length(); i++) {
            getWritableDatabase().update(OrdiniOnlineTable.TABLE_NAME, cv, OrdiniOnlineTable.CL_ID_ORDINE + " = ? AND " + OrdiniOnlineTable.CL_TIPO + " = ?",
                    new String[]{ids.optString(i), String.valueOf(tipo.ordinal())});
        }
    }

    public boolean updatePrintedOrdine(long id, int printed, TipoOrdineCloud tipo) {
        ContentValues cv = new ContentValues();
        cv.put(OrdiniOnlineTable.CL_PRINTED, printed);
        return getWritableDatabase().update(OrdiniOnlineTable.TABLE_NAME, cv, OrdiniOnlineTable.CL_ID_ORDINE + " = ? AND " + OrdiniOnlineTable.CL_TIPO + " = ?",
                new String[]{String.valueOf(id), String.valueOf(tipo.ordinal())}) > 0;
    }

    /** Keeps the drive-through customers' notes ({id_ordine, nota}), each replacing the one of its order. */
    public boolean resyncNoteAlVolante(JSONArray note) {
        try {
            for (int i = 0; i < note.length(); i++) {
                ContentValues cv = new ContentValues();
                cv.put(NoteAlVolanteTable.CL_ID_ORDINE, note.getJSONObject(i).getLong("id_ordine"));
                cv.put(NoteAlVolanteTable.CL_NOTA, note.getJSONObject(i).getString("nota"));
                getWritableDatabase().insertWithOnConflict(NoteAlVolanteTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public ConcurrentLinkedDeque<OrdineNoteEstore> getPrintableNoteAlVolante() {
        ConcurrentLinkedDeque<OrdineNoteEstore> note = new ConcurrentLinkedDeque<>();
        try (Cursor c = getReadableDatabase().query(NoteAlVolanteTable.TABLE_NAME, new String[]{NoteAlVolanteTable.CL_ID_ORDINE, NoteAlVolanteTable.CL_NOTA},
                null, null, null, null, BaseColumns._ID)) {
            while (c.moveToNext())
                note.add(new OrdineNoteEstore(c.getLong(0), c.getString(1)));
        }
        return note;
    }

    public void deleteNotaAlVolante(OrdineNoteEstore nota) {
        getWritableDatabase().delete(NoteAlVolanteTable.TABLE_NAME, NoteAlVolanteTable.CL_ID_ORDINE + " = ?", new String[]{String.valueOf(nota.getIdOrdine())});
    }

    public OrdineNoteEstore getOrdineNoteEstoreByIdOrdine(long idOrdine) {
        try (Cursor c = getReadableDatabase().query(NoteAlVolanteTable.TABLE_NAME, new String[]{NoteAlVolanteTable.CL_NOTA}, NoteAlVolanteTable.CL_ID_ORDINE + " = ?",
                new String[]{String.valueOf(idOrdine)}, null, null, null)) {
            return c.moveToFirst() ? new OrdineNoteEstore(idOrdine, c.getString(0)) : null;
        }
    }

    /** Keeps the fidelity profile that an e-store order names (the JSON of the sync file's profiles). */
    public boolean resyncOneFidelity(JSONObject fidelity) {
        try {
            ContentValues cv = new ContentValues();
            FidelityProfiliTable.createResyncContentValues(cv, JsonParser.parseString(fidelity.toString()).getAsJsonObject());
            return getWritableDatabase().insertWithOnConflict(FidelityProfiliTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            return false;
        }
    }

    /** The number that the next waste movement will take. */
    public long getNextIdScarto() {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(" + BaseColumns._ID + "), 0) + 1 FROM " + ScartiTable.TABLE_NAME, null);
    }

    /** Whether a summary printer lists the product: when another order-ticket printer prints it. */
    public boolean canPrintRiepilogoProduct(long idProdotto, long idStp) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), StpProdottiTable.TABLE_NAME, StpProdottiTable.CL_ID_PRODOTTO + " = ? AND "
                + StpProdottiTable.CL_ID_STP + " <> ?", new String[]{String.valueOf(idProdotto), String.valueOf(idStp)}) > 0;
    }

    /** The product category of a line, with the line's turn and quantity; null when the product has none kept. */
    public CategoriaMerceologica getCategoriaMerceologicaByMov(MovimentoRisto mov) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT c." + BaseColumns._ID + ", c." + CategorieMerceologicheTable.CL_DESCRIZIONE + " FROM "
                + ProdottiTable.TABLE_NAME + " p JOIN " + CategorieMerceologicheTable.TABLE_NAME + " c ON c." + BaseColumns._ID
                + " = p.id_categoria_merceologica WHERE p." + BaseColumns._ID + " = ?", new String[]{String.valueOf(mov.getIdProdotto())})) {
            return c.moveToFirst() ? new CategoriaMerceologica(c.getInt(0), c.getString(1), mov.getnTurno(), mov.getQty()) : null;
        }
    }

    // ******************* customers, cards and products *********************

    /**
     * True quando il coupon non si può più usare da questa cassa: monouso (oneTimeType 1) già
     * usato in una vendita, o monouso per cliente (altri valori) già usato con questa fidelity;
     * un coupon riutilizzabile (0) non è mai usato.
     */
    public boolean verifyCouponInLocale(String coupon, int oneTimeType, String fidelity) {
        if (oneTimeType == 0)
            return false;
        String sql = "SELECT 1 FROM " + VenbanCouponTable.TABLE_NAME + " c"
                + (oneTimeType == 1 ? "" : " JOIN " + VenbanTable.TABLE_NAME + " v ON v." + VenbanTable._ID + " = c." + VenbanCouponTable.CL_ID_VENBAN)
                + " WHERE c." + VenbanCouponTable.CL_COUPON + " = ?" + (oneTimeType == 1 ? "" : " AND v." + VenbanTable.CL_NUM_CARD_FIDELITY + " = ?") + " LIMIT 1";
        try (Cursor c = getReadableDatabase().rawQuery(sql, oneTimeType == 1 ? new String[]{coupon} : new String[]{coupon, fidelity == null ? "" : fidelity})) {
            return c.moveToFirst();
        }
    }

    /**
     * Salva in locale il prodotto nuovo o modificato (id del cloud) con i suoi prezzi per listino
     * ({id_listino, importo}) e i suoi barcode ({barcode, qty}), che sostituiscono i precedenti.
     */
    public boolean newOrEditProduct(Prodotto prodotto, JSONArray prices, JSONArray barcodes, boolean isAdd) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(ProdottiTable.CL_CODICE, prodotto.getCodice());
            cv.put(ProdottiTable.CL_DESCRIZIONE, prodotto.getDescrizione());
            cv.put(ProdottiTable.CL_DESCRIZIONE_SCONTRINO, prodotto.getDescrizioneScontrino());
            cv.put(ProdottiTable.CL_ID_IVA, prodotto.getIdIva());
            cv.put(ProdottiTable.CL_ID_RAGGRUPPAMENTO_PULSANTE, prodotto.getIdRaggruppamentoPulsante());
            cv.put("id_um", prodotto.getIdUm());
            cv.put("id_categoria_merceologica", prodotto.getIdCategoriaMerceologica());
            cv.put("id_sottocategoria_merceologica", prodotto.getIdSottoCategoriaMerceologica());
            cv.put(ProdottiTable.CL_ESCLUDI_FISCALE, prodotto.getEscludiFiscale() ? 1 : 0);
            cv.put(ProdottiTable.CL_ESCLUDI_PRECONTO, prodotto.getEscludiPreconto() ? 1 : 0);
            cv.put("magazzino", prodotto.getMagazzino() ? 1 : 0);
            cv.put("distinta", prodotto.getDistinta() ? 1 : 0);
            cv.put("tipo_di_vendita", prodotto.getTipoDiVenditaInt());
            String[] id = {String.valueOf(prodotto.getId())};
            if (isAdd) {
                cv.put(ProdottiTable._ID, prodotto.getId());
                if (db.insertWithOnConflict(ProdottiTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                    return false;
            } else if (db.update(ProdottiTable.TABLE_NAME, cv, ProdottiTable._ID + " = ?", id) == 0)
                return false;
            db.delete(PrezziTable.TABLE_NAME, PrezziTable.CL_ID_PRODOTTO + " = ?", id);
            for (int i = 0; i < prices.length(); i++) {
                ContentValues price = new ContentValues();
                price.put(PrezziTable.CL_ID_PRODOTTO, prodotto.getId());
                price.put(PrezziTable.CL_ID_LISTINO, prices.getJSONObject(i).getInt("id_listino"));
                price.put(PrezziTable.CL_PREZZO, prices.getJSONObject(i).getDouble("importo"));
                db.insert(PrezziTable.TABLE_NAME, null, price);
            }
            db.delete(BarcodeTable.TABLE_NAME, BarcodeTable.CL_ID_PRODOTTO + " = ?", id);
            for (int i = 0; i < barcodes.length(); i++) {
                ContentValues barcode = new ContentValues();
                barcode.put(BarcodeTable.CL_ID_PRODOTTO, prodotto.getId());
                barcode.put(BarcodeTable.CL_BARCODE, barcodes.getJSONObject(i).getString("barcode"));
                db.insert(BarcodeTable.TABLE_NAME, null, barcode);
            }
            db.setTransactionSuccessful();
            it.brasabex.mobipos.activities.MobiPOSApplication.getProductsCache().clear();
            return true;
        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Salva in locale il cliente nuovo o modificato (stesso id del cloud); true se salvato.
     */
    public boolean newCliente(Cliente cliente, boolean isEdit) {
        ContentValues cv = new ContentValues();
        cv.put(ClientiTable._ID, cliente.getId());
        cv.put(ClientiTable.CL_DESCRIZIONE, cliente.getDescrizione());
        cv.put("ragione_sociale", cliente.getRagioneSociale());
        cv.put("nome", cliente.getNome());
        cv.put("cognome", cliente.getCognome());
        cv.put("cf", cliente.getCf());
        cv.put("piva", cliente.getPiva());
        cv.put("indirizzo", cliente.getIndirizzo());
        cv.put("city", cliente.getCity());
        cv.put("cap", cliente.getCap());
        cv.put("provincia", cliente.getProvincia());
        cv.put("country_id", cliente.getCountryId());
        cv.put("pec", cliente.getPec());
        cv.put("email", cliente.getEmail());
        cv.put("phone", cliente.getPhone());
        cv.put("fax", cliente.getFax());
        cv.put("codice_destinatario", cliente.getCodiceDestinatario());
        cv.put("tipo_soggetto", cliente.getTipoSoggetto());
        cv.put("split_payment", cliente.isSplitPayment() ? 1 : 0);
        cv.put("pagamento_default", cliente.getPagamentoDefault());
        cv.put("id_listino", cliente.getIdListino());
        cv.put("note", cliente.getNote());
        cv.put("json_riferimenti", cliente.getJsonRiferimenti());
        SQLiteDatabase db = getWritableDatabase();
        if (isEdit)
            return db.update(ClientiTable.TABLE_NAME, cv, ClientiTable._ID + " = ?", new String[]{String.valueOf(cliente.getId())}) > 0;
        return db.insertWithOnConflict(ClientiTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * I profili fidelity (raccolta punti e sconto fisso) con premi e categorie, per il listino dato.
     */
    public ArrayList<ProfiloFidelity> getFidelityCardProfili(int idListino) {
        return getProfiliWhere(idListino, FidelityProfiliTable.CL_TIPO_RACCOLTA + " IN (" + PFidelityType.listFidelity() + ")");
    }

    /**
     * I profili di un tipo (gift card, prepagata ...) per il listino dato.
     */
    public ArrayList<ProfiloFidelity> getProfiliByType(PFidelityType type, int idListino) {
        return getProfiliWhere(idListino, FidelityProfiliTable.CL_TIPO_RACCOLTA + " = " + type.ordinal());
    }

    private ArrayList<ProfiloFidelity> getProfiliWhere(int idListino, String where) {
        return list("SELECT " + BaseColumns._ID + " FROM " + FidelityProfiliTable.TABLE_NAME + " WHERE " + where
                + " ORDER BY " + FidelityProfiliTable.CL_DESCRIZIONE, null, c -> getFidelityProfileById(c.getInt(0), idListino));
    }

    /**
     * Le categorie merceologiche escluse dal profilo fidelity.
     */
    public ArrayList<Integer> getIdCategorieEscluseFidelity(int idProfilo) {
        return list("SELECT " + FidelityProfiliCatexTable.CL_ID_CATEGORIA + " FROM " + FidelityProfiliCatexTable.TABLE_NAME
                + " WHERE " + FidelityProfiliCatexTable.CL_ID_PROFILO_FIDELITY + " = ?", new String[]{String.valueOf(idProfilo)}, c -> c.getInt(0));
    }

    /**
     * Le nazioni (res/values/arrays_customers_cards.xml, countries): l'id è la posizione più uno.
     */
    public ArrayList<Country> getCountries() {
        ArrayList<Country> countries = new ArrayList<>();
        String[] names = context.getResources().getStringArray(R.array.countries);
        for (int i = 0; i < names.length; i++) {
            countries.add(new Country(i + 1, names[i]));
        }
        return countries;
    }

    /**
     * La nazione dell'id del filtro o, senza id, della sua descrizione; null se non c'è.
     */
    public Country getCountryBy(FiltroCountry filtro) {
        for (Country country : getCountries()) {
            if (filtro.getId() != 0 ? country.getId() == filtro.getId() : country.getDescription().equalsIgnoreCase(filtro.getDescrizione())) {
                return country;
            }
        }
        return null;
    }

    public boolean newFidelityCard(Fidelity fidelity) {
        return getWritableDatabase().insertWithOnConflict(FidelityCardTable.TABLE_NAME, null, FidelityCardTable.contentValues(fidelity), SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean updateFidelityCard(Fidelity fidelity) {
        return getWritableDatabase().update(FidelityCardTable.TABLE_NAME, FidelityCardTable.contentValues(fidelity), BaseColumns._ID + " = ?",
                new String[]{String.valueOf(fidelity.getId())}) > 0;
    }

    /**
     * Scrive i punti presi e usati della card e le date degli ultimi movimenti.
     */
    public boolean updateFidelityScores(Fidelity fidelity) {
        ContentValues cv = new ContentValues();
        cv.put(FidelityCardTable.CL_PUNTI_PRESI, fidelity.getPuntiPresi());
        cv.put(FidelityCardTable.CL_PUNTI_USATI, fidelity.getPuntiUsati());
        cv.put(FidelityCardTable.CL_DATA_PUNTI_PRESI, fidelity.getDataPuntiPresi());
        cv.put(FidelityCardTable.CL_DATA_PUNTI_USATI, fidelity.getDataPuntiUsati());
        return getWritableDatabase().update(FidelityCardTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(fidelity.getId())}) > 0;
    }

    /**
     * Scrive i punti usati e presi della card accettati dal cloud; con aggiornaDataUsati e
     * aggiornaDataPresi la data dell'ultimo movimento diventa adesso.
     */
    public boolean updateScoreFidelity(int puntiUsati, int puntiPresi, Fidelity fidelity, boolean aggiornaDataUsati, boolean aggiornaDataPresi) {
        fidelity.setPuntiUsati(puntiUsati);
        fidelity.setPuntiPresi(puntiPresi);
        if (aggiornaDataUsati)
            fidelity.setDataPuntiUsati(DateController.internToday());
        if (aggiornaDataPresi)
            fidelity.setDataPuntiPresi(DateController.internToday());
        return updateFidelityScores(fidelity);
    }

    /**
     * La card del numero dato (null se non c'è); con puntiLocali ai suoi punti si aggiungono
     * quelli presi e usati in cassa non ancora sincronizzati.
     */
    public Fidelity getFidelityFromFidelityCard(String numCard, boolean puntiLocali) {
        return getFidelityWhere(FidelityCardTable.CL_FIDELITY + " = ?", numCard, puntiLocali);
    }

    public Fidelity getFidelityFromFidelityId(int id, boolean puntiLocali) {
        return getFidelityWhere(BaseColumns._ID + " = ?", String.valueOf(id), puntiLocali);
    }

    private Fidelity getFidelityWhere(String where, String arg, boolean puntiLocali) {
        Fidelity fidelity;
        try (Cursor c = getReadableDatabase().rawQuery(FidelityCardTable.select().append(" WHERE ").append(where).toString(), new String[]{arg})) {
            if (!c.moveToFirst())
                return null;
            fidelity = FidelityCardTable.cursor(c);
        }
        if (puntiLocali) {
            Score score = getScoresNotSynchronizedByFidelityCard(fidelity.getId());
            fidelity.setPuntiPresi(fidelity.getPuntiPresi() + score.getPuntiPresi());
            fidelity.setPuntiUsati(fidelity.getPuntiUsati() + score.getPuntiUsati());
        }
        return fidelity;
    }

    /**
     * Le card il cui numero, nome, cognome o nominativo contiene il testo, per cognome e nome.
     */
    public ArrayList<Fidelity> getFidelityCardSearchByNominativoOrCard(String text, Cassiere cassiere) {
        String like = "%" + text + "%";
        return list(FidelityCardTable.select().append(" WHERE ").append(FidelityCardTable.CL_FIDELITY).append(" LIKE ? OR ")
                .append(FidelityCardTable.CL_NAME).append(" || ' ' || ").append(FidelityCardTable.CL_SURNAME).append(" LIKE ? OR ").append(FidelityCardTable.CL_SURNAME)
                .append(" || ' ' || ").append(FidelityCardTable.CL_NAME).append(" LIKE ? ORDER BY ").append(FidelityCardTable.CL_SURNAME).append(", ")
                .append(FidelityCardTable.CL_NAME).toString(), new String[]{like, like, like}, FidelityCardTable::cursor);
    }

    /**
     * True quando la card è già sul conto aperto di un tavolo.
     */
    public boolean checkIfFidelityIsInconto(Fidelity fidelity) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM " + MovimentiRistoTable.TABLE_NAME + " WHERE " + MovimentiRistoTable.CL_FIDELITY + " = ? LIMIT 1",
                new String[]{fidelity.getNumCard()})) {
            return c.moveToFirst();
        }
    }

    /**
     * Sala, tavolo e conto aperti su cui è la card ("" se nessuno).
     */
    public String getNomeContoFidelityInVendita(Fidelity fidelity, Cassiere cassiere) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT s." + SaleTable.CL_DESCRIZIONE + ", t." + TavoliTable.CL_DESCRIZIONE + ", m." + MovimentiRistoTable.CL_N_CONTO
                + " FROM " + MovimentiRistoTable.TABLE_NAME + " m LEFT JOIN " + TavoliTable.TABLE_NAME + " t ON t." + BaseColumns._ID + " = m." + MovimentiRistoTable.CL_ID_TAVOLO
                + " LEFT JOIN " + SaleTable.TABLE_NAME + " s ON s." + BaseColumns._ID + " = m." + MovimentiRistoTable.CL_ID_SALA
                + " WHERE m." + MovimentiRistoTable.CL_FIDELITY + " = ? LIMIT 1", new String[]{fidelity.getNumCard()})) {
            return c.moveToFirst() ? context.getString(R.string.contoFidelityInVendita, c.getString(0), c.getString(1), c.getInt(2)) : "";
        }
    }

    /**
     * I punti presi e usati con la card nelle vendite non ancora sincronizzate, con la data
     * dell'ultima.
     */
    public Score getScoresNotSynchronizedByFidelityCard(int idFidelity) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(" + VenbanTable.CL_PUNTI_PRESI + "), TOTAL(" + VenbanTable.CL_PUNTI_USATI + "), MAX(" + VenbanTable.CL_DATA
                + ") FROM " + VenbanTable.TABLE_NAME + " WHERE " + VenbanTable.CL_ID_FIDELITY + " = ? AND " + VenbanTable.CL_SYNC + " = 0", new String[]{String.valueOf(idFidelity)})) {
            c.moveToFirst();
            return new Score(c.getInt(0), c.getInt(1), c.isNull(2) ? "" : c.getString(2));
        }
    }

    /**
     * Le vendite di oggi con la card non ancora sincronizzate (quelle sincronizzate le conta il
     * cloud); con tipo 1 solo quelle tra fromTime e toTime (HH:mm).
     */
    public int getUtilizzoLocaleByFidelityCard(int idFidelity, int tipo, String fromTime, String toTime) {
        String sql = "SELECT COUNT(*) FROM " + VenbanTable.TABLE_NAME + " WHERE " + VenbanTable.CL_ID_FIDELITY + " = ? AND " + VenbanTable.CL_SYNC + " = 0 AND substr("
                + VenbanTable.CL_DATA + ", 1, 10) = ?" + (tipo == 1 ? " AND substr(" + VenbanTable.CL_DATA + ", 12, 5) BETWEEN ? AND ?" : "");
        String[] args = tipo == 1 ? new String[]{String.valueOf(idFidelity), DateController.internTodayDate(), fromTime, toTime}
                : new String[]{String.valueOf(idFidelity), DateController.internTodayDate()};
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Il prezzo del prodotto nel listino (0 se non ha prezzo in quel listino).
     */
    public double getPrice(int idListino, long idProdotto) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + PrezziTable.CL_PREZZO + " FROM " + PrezziTable.TABLE_NAME + " WHERE " + PrezziTable.CL_ID_LISTINO
                + " = ? AND " + PrezziTable.CL_ID_PRODOTTO + " = ?", new String[]{String.valueOf(idListino), String.valueOf(idProdotto)})) {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        }
    }

    /**
     * Una pagina (50) dei prodotti trovati da getProductsBySearchString, dalla posizione offset.
     */
    public ArrayList<Prodotto> getProductsBySearchString(String search, int countryId, int idListino, int offset, boolean soloMagazzino) {
        return queryProdotti(idListino, "p." + ProdottiTable.CL_ABILITATO + " = 1" + (soloMagazzino ? " AND p.magazzino = 1" : "") + " AND (p." + ProdottiTable.CL_CODICE
                + " = ? OR p." + ProdottiTable.CL_DESCRIZIONE + " LIKE ? OR p." + ProdottiTable._ID + " IN (SELECT " + BarcodeTable.CL_ID_PRODOTTO + " FROM "
                + BarcodeTable.TABLE_NAME + " WHERE " + BarcodeTable.CL_BARCODE + " = ?)) ORDER BY p." + ProdottiTable.CL_DESCRIZIONE
                + " LIMIT 50 OFFSET CAST(? AS INTEGER)", search, "%" + search + "%", search, String.valueOf(offset));
    }

    // ******************* cashiers, closures and data sent to the cloud *********************

    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String TB_CHIUSURE_CLOUD = "tb_chiusure_fiscali_cloud";

    /**
     * I cassieri della postazione per i tasti operatore, in ordine di nome.
     */
    public ArrayList<Cassiere> getOperatori() {
        return list(CassieriTable.select().append(" ORDER BY ").append(CassieriTable.CL_NOMINATIVO).toString(), null, CassieriTable::cursor);
    }

    public boolean newPuntoVendita(PuntoVendita puntoVendita) {
        return putConfig(KEY_PUNTO_VENDITA, puntoVendita);
    }

    /**
     * Il primo cassiere ricevuto con la sincronizzazione, null se non ce n'è nessuno.
     */
    public Cassiere getFirstCassiere() {
        try (Cursor c = getReadableDatabase().rawQuery(CassieriTable.select().append(" LIMIT 1").toString(), null)) {
            return c.moveToFirst() ? CassieriTable.cursor(c) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stato dell'ultima sincronizzazione (update: sostituisce quello presente).
     */
    public boolean insertLastUpdate(LastUpdate lastUpdate, boolean update) {
        return putConfig(KEY_LAST_UPDATE, lastUpdate);
    }

    public LastUpdate getLastUpdate() {
        return getConfig(KEY_LAST_UPDATE, LastUpdate.class);
    }

    /**
     * Chiusure fiscali in coda per il cloud: ognuna con il suo "id" locale, tolte da
     * deleteChiusureFiscaliCloudTrasmesse quando il cloud le ha ricevute.
     */
    public boolean newChiusuraFiscaleCloud(ChiusuraFiscaleCloud chiusura) {
        ContentValues cv = new ContentValues();
        cv.put(CL_VALUE, chiusura.toJSON().toString());
        return getWritableDatabase().insert(TB_CHIUSURE_CLOUD, null, cv) != -1;
    }

    public JSONArray getChiusureFiscaliCloudNonTrasmesse() {
        JSONArray chiusure = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + BaseColumns._ID + ", " + CL_VALUE + " FROM " + TB_CHIUSURE_CLOUD + " ORDER BY " + BaseColumns._ID, null)) {
            while (c.moveToNext())
                chiusure.put(new JSONObject(c.getString(1)).put("id", c.getLong(0)));
        } catch (JSONException e) {
            return null;
        }
        return chiusure;
    }

    public boolean deleteChiusureFiscaliCloudTrasmesse(JSONArray chiusure) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < chiusure.length(); i++)
                db.delete(TB_CHIUSURE_CLOUD, BaseColumns._ID + " = ?", new String[]{String.valueOf(chiusure.getJSONObject(i).getLong("id"))});
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- Axon configuration

    /**
     * Whether row (1-20) of the fiscal printer's payment table is an electronic (POS) payment, as
     * the Axon configuration screen last read it.
     */
    public void writePagamentoEcrPos(int row, boolean pos) {
        putConfig("pagamento_ecr_pos_" + row, pos);
    }

    /**
     * The open counter bills (no table) of a bill, or with nConto 0 of all the bills the operator
     * may use.
     */
    private static String apertiByCassiereOrConto(int idCassiere, int nConto, ArrayList<String> args) {
        args.add(String.valueOf(nConto != 0 ? nConto : idCassiere));
        return MovimentiRistoTable.CL_ID_TAVOLO + " = 0 AND " + MovimentiRistoTable.CL_ID_SALA + " = 0 AND " + MovimentiRistoTable.CL_N_CONTO
                + (nConto != 0 ? " = ?" : " IN (SELECT " + ContiPuntoVenditaTable._ID + " FROM " + ContiPuntoVenditaTable.TABLE_NAME + " WHERE " + DEL_CASSIERE + ")");
    }

    /**
     * The lines of an open counter bill (nConto) or of all the operator's ones (idCassiere, nConto
     * 0), to hand them to another till.
     */
    public TreeNode<MovimentoRisto> getMovimentiRistoApertiByCassiereOrConto(int idCassiere, int nConto) {
        ArrayList<String> args = new ArrayList<>();
        String where = apertiByCassiereOrConto(idCassiere, nConto, args);
        return albero(queryMovimenti(where, args.toArray(new String[0])));
    }

    /**
     * Empties the bills that getMovimentiRistoApertiByCassiereOrConto read, once handed over.
     */
    public void deleteMovimentiRistoApertiByCassiereOrConto(int idCassiere, int nConto) {
        ArrayList<String> args = new ArrayList<>();
        String where = apertiByCassiereOrConto(idCassiere, nConto, args);
        getWritableDatabase().delete(MovimentiRistoTable.TABLE_NAME, where, args.toArray(new String[0]));
    }

    /**
     * The coupons used on a sale (tipoMovimento 0, by sale id) or on a table line not sold yet
     * (tipoMovimento 1, by line id).
     */
    public ArrayList<Coupon> getCouponByVenbanId(long id, int tipoMovimento) {
        String col = tipoMovimento == 1 ? VenbanCouponTable.CL_ID_VENBAN_ROW : VenbanCouponTable.CL_ID_VENBAN;
        return list(VenbanCouponTable.select().append(" WHERE ").append(col).append(" = ? AND ")
                .append(VenbanCouponTable.CL_TIPO_MOVIMENTO).append(" = ?").toString(), new String[]{String.valueOf(id), String.valueOf(tipoMovimento)}, VenbanCouponTable::cursor);
    }

    /**
     * The online orders of the counter bills (idTavolo 0) or a table's bills, listed as ids
     * separated by commas.
     */
    public ArrayList<CloudOrdini> getCloudOrdiniByConti(long idTavolo, String idConti) {
        ArrayList<CloudOrdini> ordini = new ArrayList<>();
        for (String conto : idConti.split(",")) {
            if (!conto.trim().isEmpty()) {
                CloudOrdini ordine = getCloudOrdini((int) idTavolo, Integer.parseInt(conto.trim()));
                if (ordine != null)
                    ordini.add(ordine);
            }
        }
        return ordini;
    }

    /**
     * Forgets the online orders of the counter bills the operator may use, once handed over.
     */
    public void deleteOrdiniCloudByContiCassiere(int idCassiere) {
        for (ContiPuntoVendita conto : getContiByCassiere(idCassiere))
            deleteOrdiniCloud(0, conto.getId());
    }

    /**
     * The fidelity card of each open counter bill of the operator (or of the bill nConto) with the
     * points its lines are worth.
     */
    public ArrayList<ItemScoresFidelity> getScoresFidelityByContiCassiere(int idCassiere, long nConto) {
        ArrayList<ItemScoresFidelity> scores = new ArrayList<>();
        for (ContiPuntoVendita conto : nConto != 0 ? Collections.singletonList(getContoById((int) nConto)) : getContiByCassiere(idCassiere)) {
            for (MovimentoRisto m : queryMovimenti(WHERE_CONTO, contoArgs(0, 0, conto.getId()))) {
                if (m.getFidelity() != null && !m.getFidelity().isEmpty()) {
                    scores.add(new ItemScoresFidelity(conto.getId(), m.getFidelity(), getTotaleMovimentiRistoForCalcPunti(0, 0, conto.getId(), true)));
                    break;
                }
            }
        }
        return scores;
    }


    /**
     * The slides of the customer display: the images downloaded for each advertising campaign
     * (a folder of the advs directory by its id), ten seconds each.
     */
    public ArrayList<AdvertisingSlide> getSlider() {
        ArrayList<AdvertisingSlide> slides = new ArrayList<>();
        java.io.File[] campagne = new java.io.File(FileManagerController.getInstance(context).getAdvsDir()).listFiles(java.io.File::isDirectory);
        if (campagne != null) {
            java.util.Arrays.sort(campagne);
            for (java.io.File campagna : campagne) {
                String[] immagini = campagna.list();
                if (immagini == null || !campagna.getName().matches("\\d+"))
                    continue;
                java.util.Arrays.sort(immagini);
                for (String immagine : immagini)
                    slides.add(new AdvertisingSlide(Long.parseLong(campagna.getName()), immagine, 10, 0));
            }
        }
        return slides;
    }

    // transfers back to the cloud (SyncService): the rows not sent yet (sync 0), each with its id

    private JSONArray daTrasmettere(String table, String syncColumn) {
        try {
            JSONArray righe = righeJson("SELECT * FROM " + table + " WHERE " + syncColumn + " = 0 ORDER BY " + BaseColumns._ID);
            for (int i = 0; i < righe.length(); i++)
                righe.getJSONObject(i).put("id", righe.getJSONObject(i).getLong(BaseColumns._ID));
            return righe;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Marks the rows sent (by their id) as received by the cloud.
     */
    private boolean trasmessi(String table, String syncColumn, JSONArray righe) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(syncColumn, 1);
        db.beginTransaction();
        try {
            for (int i = 0; i < righe.length(); i++)
                db.update(table, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(righe.getJSONObject(i).getLong("id"))});
            db.setTransactionSuccessful();
            return true;
        } catch (JSONException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public JSONArray getFattureToTransmitt() {
        return daTrasmettere(FattureTable.TABLE_NAME, FattureTable.CL_SYNC);
    }

    public boolean updateFattureJustSyncronized(JSONArray fatture) {
        return trasmessi(FattureTable.TABLE_NAME, FattureTable.CL_SYNC, fatture);
    }

    public JSONArray getMovimentiAnnulloContiToTransmitt() {
        return daTrasmettere(ContiAnnullatiTable.TABLE_NAME, ContiAnnullatiTable.CL_SYNC);
    }

    public boolean updateAnnulloContiJustSyncrhonized(JSONArray annulli) {
        return trasmessi(ContiAnnullatiTable.TABLE_NAME, ContiAnnullatiTable.CL_SYNC, annulli);
    }

    /**
     * The waste movements of the till not sent yet, with the shop and the till they were recorded at.
     */
    public JSONArray getMovimentiScartoToTransmitt(int idPuntoVendita, int idPuntoCassa) {
        return conPostazione(daTrasmettere(ScartiTable.TABLE_NAME, ScartiTable.CL_SYNC), idPuntoVendita, idPuntoCassa);
    }

    public boolean updateMovimentiScartoJustSyncronized(JSONArray scarti) {
        return trasmessi(ScartiTable.TABLE_NAME, ScartiTable.CL_SYNC, scarti);
    }

    /**
     * The cash movements (float, withdrawals, deposits) not sent yet, with the shop and the till.
     */
    public JSONArray getMovimentiCassaTransmit(int idPuntoVendita, int idPuntoCassa, int idCassiere) {
        JSONArray movimenti = conPostazione(daTrasmettere(MovimentiCassaTable.TABLE_NAME, MovimentiCassaTable.CL_SYNC), idPuntoVendita, idPuntoCassa);
        if (movimenti == null || idCassiere == 0)
            return movimenti;
        JSONArray delCassiere = new JSONArray();
        for (int i = 0; i < movimenti.length(); i++) {
            if (movimenti.optJSONObject(i).optInt(MovimentiCassaTable.CL_ID_CASSIERE) == idCassiere)
                delCassiere.put(movimenti.optJSONObject(i));
        }
        return delCassiere;
    }

    public boolean updateMovCassaJustSynchronized(JSONArray movimenti) {
        return trasmessi(MovimentiCassaTable.TABLE_NAME, MovimentiCassaTable.CL_SYNC, movimenti);
    }

    private static JSONArray conPostazione(JSONArray righe, int idPuntoVendita, int idPuntoCassa) {
        try {
            for (int i = 0; righe != null && i < righe.length(); i++)
                righe.getJSONObject(i).put("id_punto_vendita", idPuntoVendita).put("id_punto_cassa", idPuntoCassa);
            return righe;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The state of the cashiers' messages to report: the till keeps no read state of them, so
     * there is none.
     */
    public JSONArray getStatoComunicazioniToTransmitt(int idPuntoVendita) {
        return new JSONArray();
    }

    public boolean updateStatoComunicazioniJustSynchronized(JSONArray comunicazioni) {
        return true;
    }

    /**
     * The price-list schedules the cloud sends with each revision: they replace the ones kept.
     */
    public boolean resyncPianificazioniListini(JSONArray pianificazioni) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(PianificazioneListiniTable.TABLE_NAME, null, null);
            for (int i = 0; i < pianificazioni.length(); i++)
                db.insertOrThrow(PianificazioneListiniTable.TABLE_NAME, null, PianificazioneListiniTable.createResyncContentValues(new ContentValues(), pianificazioni.getJSONObject(i)));
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // the online orders that SyncService prints, bills or drops

    private static final String WHERE_ORDINE_ONLINE = OrdiniOnlineTable.CL_ID_ORDINE + " = ? AND " + OrdiniOnlineTable.CL_TIPO + " = ?";

    /**
     * The sale made from the order, null while it has none.
     */
    public Venban orderHasVenban(long idOrdine, TipoOrdineCloud tipo) {
        return queryVenban((tipo == TipoOrdineCloud.DELIVERY_MOBIPOS ? VenbanTable.CL_ID_ORDINE_ESTORE : VenbanTable.CL_ID_ORDINE_CLOUD) + " = ?", String.valueOf(idOrdine));
    }

    private ConcurrentLinkedDeque<Long> idOrdiniNonStampati(TipoOrdineCloud tipo, String stato) {
        ConcurrentLinkedDeque<Long> ids = new ConcurrentLinkedDeque<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + OrdiniOnlineTable.CL_ID_ORDINE + " FROM " + OrdiniOnlineTable.TABLE_NAME + " WHERE "
                + OrdiniOnlineTable.CL_TIPO + " = ? AND IFNULL(" + OrdiniOnlineTable.CL_PRINTED + ", 0) = 0 AND " + OrdiniOnlineTable.CL_STATO + stato
                + " ORDER BY " + OrdiniOnlineTable.CL_ID_ORDINE, new String[]{String.valueOf(tipo.ordinal()), String.valueOf(STATO_ORDINE_ANNULLATO)})) {
            while (c.moveToNext())
                ids.add(c.getLong(0));
        }
        return ids;
    }

    /** The state of an order cancelled by its channel (SyncService sets it on the cancelled ones). */
    private static final int STATO_ORDINE_ANNULLATO = 110;

    /**
     * The orders of the kind still without a sale that get a digital receipt: not paid with kind 12,
     * always (mode 1) or when they carry an e-mail (mode 0).
     */
    public java.util.List<it.brasabex.mobipos.models.OrdineCodaScDig> getPrintableDigitalReceiptsOrdersId(TipoOrdineCloud tipo, int mode) {
        java.util.List<it.brasabex.mobipos.models.OrdineCodaScDig> coda = new java.util.concurrent.CopyOnWriteArrayList<>();
        try (Cursor c = getReadableDatabase().query(OrdiniOnlineTable.TABLE_NAME, new String[]{OrdiniOnlineTable.CL_ID_ORDINE, OrdiniOnlineTable.CL_ORDINE},
                OrdiniOnlineTable.CL_TIPO + " = ?", new String[]{String.valueOf(tipo.ordinal())}, null, null, OrdiniOnlineTable.CL_ID_ORDINE)) {
            while (c.moveToNext()) {
                JSONObject ordine = new JSONObject(c.getString(1));
                boolean scontrino = ordine.optInt("tipo_pagamento") != 12
                        && (mode == 1 || (mode == 0 && !ordine.optString("email").isEmpty()));
                if (scontrino && orderHasVenban(c.getLong(0), tipo) == null)
                    coda.add(new it.brasabex.mobipos.models.OrdineCodaScDig(c.getLong(0), tipo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coda;
    }

    /**
     * The take-aways whose order ticket is not printed yet and whose delivery falls within the
     * next minuti minutes (or is past).
     */
    public ArrayList<it.brasabex.mobipos.models.tavoli.Asporto> getAsportoToPrintBeforeDate(int minuti) {
        String entro = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date(System.currentTimeMillis() + minuti * 60000L));
        return list("SELECT * FROM " + it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME + " WHERE IFNULL("
                + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STAMPATO + ", 0) = 0 AND " + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA
                + " <= ? ORDER BY " + it.brasabex.mobipos.database.tavoli.AsportiTable.CL_DATA_ORA_CONSEGNA, new String[]{entro}, it.brasabex.mobipos.database.tavoli.AsportiTable::cursor);
    }

    /**
     * Records the outcome of a take-away's ticket print (1 printed, -1 failed): either way it is
     * not printed again.
     */
    public boolean updateStampatoAsporto(it.brasabex.mobipos.models.tavoli.Asporto asporto, int stampato) {
        ContentValues cv = new ContentValues();
        cv.put(it.brasabex.mobipos.database.tavoli.AsportiTable.CL_STAMPATO, stampato);
        return getWritableDatabase().update(it.brasabex.mobipos.database.tavoli.AsportiTable.TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(asporto.getId())}) > 0;
    }

    /**
     * The cash movements of the days dal to al (bounds included) of a cashier (0: all of them);
     * soloNonInDistinta leaves out those already counted in a cash statement, crescente orders
     * them oldest first.
     */
    public ArrayList<MovimentiCassa> getMovimentiCassaByDate(String dal, String al, int idCassiere, boolean soloNonInDistinta, boolean crescente) {
        ArrayList<String> args = new ArrayList<>(java.util.Arrays.asList(dal, al));
        StringBuilder where = new StringBuilder(MovimentiCassaTable.CL_DATA + " BETWEEN ? AND ?");
        if (idCassiere != 0) {
            where.append(" AND ").append(MovimentiCassaTable.CL_ID_CASSIERE).append(" = ?");
            args.add(String.valueOf(idCassiere));
        }
        if (soloNonInDistinta)
            where.append(" AND IFNULL(").append(MovimentiCassaTable.CL_SYNC_DISTINTA).append(", 0) = 0");
        return list("SELECT * FROM " + MovimentiCassaTable.TABLE_NAME + " WHERE " + where + " ORDER BY " + BaseColumns._ID
                + (crescente ? " ASC" : " DESC"), args.toArray(new String[0]), c -> new MovimentiCassa(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)),
                c.getString(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_OPERAZIONE)), c.getString(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_DATA)),
                c.getString(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_ORA)), c.getString(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_TIPO)),
                c.getInt(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_ID_CASSIERE)), c.getDouble(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_VALORE)),
                c.getInt(c.getColumnIndexOrThrow(MovimentiCassaTable.CL_SYNC))));
    }

    /**
     * Marks the cash movements (by id) counted in the cash statement just sent.
     */
    public boolean updateMovCassaJustSyncDistinta(JSONArray movimenti) {
        return trasmessi(MovimentiCassaTable.TABLE_NAME, MovimentiCassaTable.CL_SYNC_DISTINTA, movimenti);
    }
}
