/*
 * Stand-in for the data store of the point of sale's cloud back end (see CloudServer). Holds in
 * memory the rows it is seeded with and the ones the app sends, stamps each change with a
 * revision, and builds the sync export from them: a zip with one JSON array of rows per table
 * (<table>.json) and, in an incremental export, the ids removed since (deleted_<table>.json).
 */
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Store {

    /**
     * Revision groups: the keys the app reads the group's revision under (sync/all, torevision),
     * the key it sends its own revision under (torevision), then the tables of the group, named as
     * the files of the export (FileManagerController's FIRST_IMPORT_FILE_* names without .json).
     */
    static final String[][] GROUPS = {
            {"rev_clienti", "revClienti", "clienti"},
            {"rev_fidelity", "revFidelity", "fidelity", "fidelity_profili", "fidelity_profili_items", "fidelity_profili_items_categorie", "fidelity_profili_catex"},
            {"rev_casse", "revCasse", "casse"},
            {"rev_categorie", "revCategorie", "raggruppamento_pulsanti", "traduzione_raggruppamento_pulsanti", "pulsanti_prodotti"},
            {"rev_iva", "revIva", "iva"},
            {"rev_listini", "revListini", "listini"},
            {"rev_uom", "revUom", "uom"},
            {"rev_cassieri", "revCassieri", "cassieri"},
            {"rev_prodotti", "revProdotti", "prodotti", "prezzi", "barcode", "aliquote_prodotti", "traduzione_prodotti", "valori_nutrizionali_prodotto"},
            {"rev_negozi", "revNegozi", "shop", "negozi_sconti", "negozi_mance", "conti", "tasti_funzioni"},
            {"rev_pagamenti", "revPagamenti", "forme_pagamento_one", "forme_pagamento_two", "forme_pagamento_grouped", "pagamenti"},
            {"rev_promo", "revPromo", "promo"},
            {"rev_promo_articoli", "revPromoArticles", "promo_articles"},
            {"rev_intestazioni", "revIntestazioni", "intestazioni"},
            {"rev_camerieri", "revCamerieri", "camerieri"},
            {"rev_commenti", "revCommenti", "commenti"},
            {"rev_varianti", "revVarianti", "varianti", "varianti_prezzi", "varianti_tipo", "varianti_prodotti"},
            {"rev_sale", "revSale", "sale"},
            {"rev_tavoli", "revTavoli", "tavoli"},
            {"rev_stp_prodotti", "revStpProdotti", "stp_prodotti"},
            {"rev_catmerceologica|rev_categorie_merceologiche", "revCatmerceologiche", "categorie_merceologiche"},
            {"rev_sottocatmerceologica|rev_sottocategorie_merceologiche", "revSottoCatmerceologiche", "sottocategorie_merceologiche"},
            {"rev_causali_scarto", "revCausaliScarto", "scarto_causali"},
            {"rev_comunicazioni", "revComunicazioni", "comunicazioni"},
            {"rev_advs", "revAdvs", "advs", "advs_rows"},
            {"rev_advs_scheduling", "revAdvsScheduling", "advs_scheduling", "advs_scheduling_rows"},
            {"revKitchenMonitors", "revKitchenMonitors", "kitchen_monitors", "kitchen_zone"},
            {"revKitchenMonitorsProducts", "revKitchenMonitorsProducts", "kitchen_monitors_products"},
            {"revTipologie", "revTipologie", "tipologie"},
            {"revContenitoriPreparazione", "revContenitoriPreparazione", "preparazione_contenitori"},
            {"revEliminaCode", "revEliminaCode", "elimina_code"},
            {"revZone", "revZone", "stp_zone"},
            {"revValoriNutrizionali", "revValoriNutrizionali", "valori_nutrizionali", "valori_nutrizionali_prodotti_menu", "valori_nutrizionali_varianti_prodotti"},
            {"revStpComande", "revStpComande", "stp_comande"},
    };

    /** Tables whose removals the app reads from a deleted_*.json file, and that file's name. */
    static final Map<String, String> DELETED = Map.ofEntries(
            Map.entry("categorie_merceologiche", "deleted_catmerceologiche"),
            Map.entry("sottocategorie_merceologiche", "deleted_sottocatmerceologiche"),
            Map.entry("camerieri", "deleted_camerieri"), Map.entry("commenti", "deleted_commenti"),
            Map.entry("promo", "deleted_promo"), Map.entry("promo_articles", "deleted_promo_articles"),
            Map.entry("fidelity", "deleted_fidelity"), Map.entry("fidelity_profili", "deleted_fidelity_profili"),
            Map.entry("clienti", "deleted_clienti"), Map.entry("comunicazioni", "deleted_comunicazioni"),
            Map.entry("tavoli", "deleted_tavoli"), Map.entry("iva", "deleted_iva"),
            Map.entry("varianti", "deleted_varianti"), Map.entry("shop", "deleted_negozi"),
            Map.entry("prodotti", "deleted_prodotti"), Map.entry("casse", "deleted_casse"),
            Map.entry("uom", "deleted_uom"), Map.entry("listini", "deleted_listini"),
            Map.entry("cassieri", "deleted_cassieri"), Map.entry("advs", "deleted_advs"),
            Map.entry("advs_rows", "deleted_advs_rows"), Map.entry("advs_scheduling", "deleted_advs_scheduling"),
            Map.entry("advs_scheduling_rows", "deleted_advs_scheduling_rows"), Map.entry("sale", "deleted_sale"),
            Map.entry("raggruppamento_pulsanti", "deleted_raggruppamento_pulsanti"),
            Map.entry("stp_prodotti", "deleted_stp_prodotti"));

    final JsonObject account;
    private final Map<String, List<JsonObject>> collections = new HashMap<>();
    private final Map<JsonObject, Long> stamps = new IdentityHashMap<>();
    private final Map<String, Long> tableRevs = new HashMap<>();
    /** Removed rows per table: {id, revision of the removal}. */
    private final Map<String, List<Object[]>> removed = new HashMap<>();
    private long revision = 1;

    Store(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        account = seed.getAsJsonObject("account");
        for (String part : new String[]{"tables", "data"}) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject(part).entrySet()) {
                List<JsonObject> rows = rows(e.getKey());
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    rows.add(row.getAsJsonObject());
                    stamps.put(row.getAsJsonObject(), revision);
                }
            }
        }
    }

    synchronized List<JsonObject> rows(String collection) {
        return collections.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    /** The first row whose key, read as text, equals value. */
    synchronized JsonObject find(String collection, String key, String value) {
        for (JsonObject row : rows(collection)) {
            if (row.has(key) && !row.get(key).isJsonNull() && text(row.get(key)).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** Adds the row under the next free id (unless it brings one) and returns that id. */
    synchronized long insert(String collection, JsonObject row) {
        if (!row.has("id")) {
            long max = 0;
            for (JsonObject r : rows(collection)) {
                max = Math.max(max, r.get("id").getAsLong());
            }
            row.addProperty("id", max + 1);
        }
        rows(collection).add(row);
        changed(collection, row);
        return row.get("id").getAsLong();
    }

    /** Records that the row (already in the collection) was changed. */
    synchronized void changed(String collection, JsonObject row) {
        revision++;
        stamps.put(row, revision);
        tableRevs.put(collection, revision);
    }

    synchronized boolean delete(String collection, String key, String value) {
        JsonObject row = find(collection, key, value);
        if (row == null) {
            return false;
        }
        rows(collection).remove(row);
        stamps.remove(row);
        revision++;
        tableRevs.put(collection, revision);
        removed.computeIfAbsent(collection, k -> new ArrayList<>()).add(new Object[]{row.get("id"), revision});
        return true;
    }

    synchronized long groupRevision(String[] group) {
        long rev = 1;
        for (int i = 2; i < group.length; i++) {
            rev = Math.max(rev, tableRevs.getOrDefault(group[i], 1L));
        }
        return rev;
    }

    /** Every group's revision under each key the app reads it by. */
    synchronized void putRevisions(JsonObject reply) {
        for (String[] group : GROUPS) {
            for (String key : group[0].split("\\|")) {
                reply.addProperty(key, groupRevision(group));
            }
        }
    }

    /**
     * The export as zip bytes. since == null gives the full export (every table, every row);
     * otherwise, for each group whose revision is newer than the one the till sent under the
     * group's request key, the rows changed after it and the ids removed after it (a table with
     * no changed row has no file there, so an absent file means "unchanged"). Entries carry
     * a fixed time, so the same store state always gives the same bytes and checksum.
     */
    synchronized byte[] export(JsonObject since) throws IOException {
        Gson gson = new Gson();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] group : GROUPS) {
                long from = since == null ? 0 : (since.has(group[1]) ? since.get(group[1]).getAsLong() : 0);
                if (since != null && groupRevision(group) <= from) {
                    continue;
                }
                for (int i = 2; i < group.length; i++) {
                    String table = group[i];
                    if (collections.containsKey(table)) {
                        JsonArray rows = new JsonArray();
                        for (JsonObject row : collections.get(table)) {
                            if (stamps.getOrDefault(row, 1L) > from) {
                                rows.add(row);
                            }
                        }
                        if (since == null || rows.size() > 0) {
                            entry(zip, table + ".json", gson.toJson(rows));
                        }
                    }
                    if (since != null && DELETED.containsKey(table) && removed.containsKey(table)) {
                        JsonArray ids = new JsonArray();
                        for (Object[] gone : removed.get(table)) {
                            if ((Long) gone[1] > from) {
                                ids.add((JsonElement) gone[0]);
                            }
                        }
                        if (ids.size() > 0) {
                            entry(zip, DELETED.get(table) + ".json", gson.toJson(ids));
                        }
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String json) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(json.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(JsonElement e) {
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
