/*
 * Stand-in for the point of sale's cloud back end: the WS endpoint that activation hands back,
 * with the paths of MobiAPIController and of the workers that post to it (token, sync and export
 * files, transfers of sales, invoices, closures and cash counts, customers, bookings, e-store and
 * kiosk orders and products, gift and fidelity cards, coupons, stock, rooms, tables, products).
 * The licence manager (activation login, new, check) is not served here. Listens on 127.0.0.1,
 * keeps what it is sent in a Store seeded from stubs/cloud/seed.json and answers from it. The
 * Satispay paths stand in for a billing service: a payment is created with a QR code of its own
 * and read back unpaid.
 *
 * Start: CloudServer.start(port, seed) from a test, or main(port [seed]) from the command line.
 */
package cloudstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {

    static final String API = "/ws/punto-cassa-api.php/";
    static final String EXPORT = "/ws/export/";

    private final HttpServer http;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** The full export each till was last given (its checksum is the till's "full" checksum). */
    private final Map<String, byte[]> fullExports = new ConcurrentHashMap<>();
    /** The incremental export prepared for each till at its last torevision call. */
    private final Map<String, byte[]> incExports = new ConcurrentHashMap<>();

    interface Route {
        Reply handle(JsonObject body) throws Exception;
    }

    static final class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private CloudServer(int port, Path seed) throws IOException {
        store = new Store(seed);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        routes();
    }

    public static CloudServer start(int port, Path seed) throws IOException {
        CloudServer server = new CloudServer(port, seed);
        server.http.start();
        return server;
    }

    /** The WS endpoint to store in the till's activation, e.g. http://127.0.0.1:8080 */
    public String getEndpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/cloud/seed.json");
        System.out.println("cloud stand-in listening at " + start(port, seed).getEndpoint());
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/ws/auth.api.php/token")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                send(ex, 200, obj("token", token));
            } else if (path.startsWith(EXPORT)) {
                exportFile(ex, path.substring(EXPORT.length()).split("/"));
            } else if (routes.containsKey(path)) {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject body = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
                String authCode = s(body, "authCode", "authToken");
                if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Token")))) {
                    send(ex, 401, obj("message", "Unauthorized"));
                } else if (authCode != null && !authCode.equals(s(store.account, "authCode"))) {
                    send(ex, 403, obj("message", "Forbidden"));
                } else {
                    Reply reply = routes.get(path).handle(body);
                    send(ex, reply.code, reply.body);
                }
            } else {
                send(ex, 404, obj("message", "Not found"));
            }
        } catch (Exception e) {
            send(ex, 500, obj("message", String.valueOf(e)));
        }
    }

    /** export/{customerId}/{pv}/{pc}/full/(first|full)-data.zip and .../inc/inc-data.zip */
    private void exportFile(HttpExchange ex, String[] parts) throws IOException {
        byte[] data = null;
        if (parts.length == 5 && parts[0].equals(s(store.account, "customerId"))) {
            String till = parts[1] + "/" + parts[2];
            if (parts[3].equals("full") && (parts[4].equals("first-data.zip") || parts[4].equals("full-data.zip"))) {
                data = fullExport(till);
            } else if (parts[3].equals("inc") && parts[4].equals("inc-data.zip")) {
                data = incExports.containsKey(till) ? incExports.get(till) : store.export(new JsonObject());
            }
        }
        if (data == null) {
            send(ex, 404, obj("message", "Not found"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private byte[] fullExport(String till) throws IOException {
        byte[] data = fullExports.get(till);
        if (data == null) {
            data = store.export(null);
            fullExports.put(till, data);
        }
        return data;
    }

    /** The checksum of the store as it is now, whose export is the full update the till then fetches. */
    private String exportChecksum(String till) throws IOException {
        byte[] data = store.export(null);
        fullExports.put(till, data);
        return Store.md5(data);
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void route(String path, Route route) {
        routes.put(API + path, route);
    }

    private void routes() {
        // ---- sync: revisions, export checksums, monitor, transfers from the till
        route("sync/all", b -> {
            JsonObject reply = obj("checksum", exportChecksum(till(b)));
            store.putRevisions(reply);
            return ok(reply);
        });
        route("sync/checkupdates", b -> {
            String pv = s(b, "idPuntoVendita");
            JsonObject reply = obj("status", "OK", "checksum", exportChecksum(till(b)));
            reply.add("generazioneCoupon", generazioneCoupon(b));
            reply.add("schedulazioneListini", array(store.rows("pianificazioni_listini")));
            reply.add("bookings", filter("bookings", "idPuntoVendita", pv));
            store.putRevisions(reply);
            return ok(reply);
        });
        route("sync/torevision", b -> {
            byte[] inc = store.export(b);
            incExports.put(till(b), inc);
            JsonObject reply = obj("checksum", Store.md5(inc));
            store.putRevisions(reply);
            StringBuilder cassieri = new StringBuilder();
            for (JsonObject c : store.rows("cassieri")) {
                cassieri.append(cassieri.length() > 0 ? "," : "").append(Store.text(c.get("id")));
            }
            reply.addProperty("not_in_str_cassieri", cassieri.toString());
            return ok(reply);
        });
        route("sync/updatestatus", b -> keep("monitor", b));
        route("sync/transfer/venbans/v2", b -> {
            int n = 0;
            for (JsonElement v : b.getAsJsonArray("venban")) {
                JsonObject row = v.getAsJsonObject().deepCopy();
                if (!row.has("idPuntoVendita")) {
                    row.add("idPuntoVendita", b.get("idPuntoVendita"));
                }
                if (row.has("id")) {
                    store.delete("venbans", "id", Store.text(row.get("id")));
                }
                store.insert("venbans", row);
                settleCards(row);
                n++;
            }
            return ok(obj("status", "OK", "received", n));
        });
        route("sync/transfer/invoices", b -> transfer(b, "fatture", "fatture"));
        route("sync/transfer/data", b -> {
            transfer(b, "scarto", "scarti");
            transfer(b, "annullo_conti", "annullo_conti");
            transfer(b, "stato_comunicazioni", "stato_comunicazioni");
            return transfer(b, "operazioni_cassa", "operazioni_cassa");
        });
        route("sync/transfer/chiusureFiscali", b -> transfer(b, "ChiusureFiscali", "chiusure_fiscali"));
        route("sync/transfer/distintaCassa", b -> keep("distinte", b));
        route("sync/transfer/gdfe", b -> keep("gdfe", b));
        route("sync/transfer/logging", b -> keep("logging", b));

        // ---- sales sent by the tills
        route("movimenti/venduto/get", b -> {
            JsonArray rows = filter("venbans", "idPuntoVendita", s(b, "idPuntoVendita", "IdPuntoVendita"));
            return ok(obj("venbans", rows, "totalRows", rows.size()));
        });
        route("movimenti/venduto/void", b -> {
            for (JsonObject v : store.rows("venbans")) {
                if (same(v, b, "numero") && same(v, b, "data") && same(v, b, "idPuntoCassa")) {
                    v.addProperty("annullato", 1);
                    v.addProperty("annulloFiscale", b.get("annulloFiscale").getAsInt());
                    store.changed("venbans", v);
                    return ok(obj("status", "OK"));
                }
            }
            return ok(obj("status", "NOT_FOUND"));
        });
        route("asporto/list", b -> {
            JsonArray receipts = new JsonArray();
            for (JsonObject v : store.rows("venbans")) {
                if (b.get("idCliente").getAsString().equals(s(v, "idCliente", "id_cliente", "IdCliente"))) {
                    receipts.add(v);
                }
            }
            return ok(obj("receipts", receipts));
        });

        // ---- customers (exported as clienti.json)
        route("customers/new", b -> ok(obj("customerId", store.insert("clienti", row(b, "cid")))));
        route("customers/edit", b -> {
            JsonObject c = store.find("clienti", "id", s(b, "cid"));
            if (c == null) {
                return notFound();
            }
            merge(c, row(b, "cid"));
            store.changed("clienti", c);
            return ok(obj("customerId", c.get("id")));
        });
        route("customers/byvat", b -> {
            String vat = URLDecoder.decode(s(b, "vat"), StandardCharsets.UTF_8);
            JsonObject c = store.find("clienti", "piva", vat);
            c = c != null ? c : store.find("clienti", "cf", vat);
            return c == null ? notFound() : ok(obj("data", c));
        });

        // ---- bookings
        route("bookings/new", b -> {
            JsonObject row = named(row(b, "bookingId"));
            row.addProperty("stato", 0);
            long id = store.insert("bookings", row);
            row.addProperty("bookingId", id);
            return ok(obj("bookingId", id));
        });
        route("bookings/edit", b -> edit("bookings", "id", s(b, "bookingId"), named(row(b, "bookingId"))));
        route("bookings/delete", b -> store.delete("bookings", "id", s(b, "bookingId")) ? ok(obj("status", "OK")) : notFound());
        route("bookings/receipt", b -> edit("bookings", "id", s(b, "bookingId"), obj("stato", b.get("status"))));
        route("bookings/move", b -> edit("bookings", "id", s(b, "bookingId"), obj("tavoli", b.get("tavoli"))));
        route("bookings/list", b -> {
            JsonArray list = new JsonArray();
            for (JsonObject r : store.rows("bookings")) {
                if (same(r, b, "idPuntoVendita") && (!b.has("data") || b.get("data").getAsString().equals(s(r, "fromDate")))) {
                    list.add(r);
                }
            }
            return ok(obj("bookings", list));
        });
        route("bookings/list/withAlert", b -> ok(obj("bookings", filter("bookings", "idCliente", s(b, "idCliente")))));

        // ---- e-store orders (seeded under data.ordini; platform mobipos, deliverect, menuDigitale)
        route("estore/orders/get", b -> {
            if (b.has("IdPuntoCassa")) {
                // the till's poll: the orders not taken yet (status below 20), by platform
                JsonObject reply = obj("alvolante", new JsonArray(), "ordersDeliverectToCancel", new JsonArray());
                String[][] platforms = {{"mobipos", "ordersMobipos", "idsMobipos"}, {"deliverect", "ordersDeliverect", "idsDeliverect"}, {"menuDigitale", "ordersMenuDigitale", "idsMenuDigitale"}};
                for (String[] p : platforms) {
                    JsonArray orders = new JsonArray();
                    JsonArray ids = new JsonArray();
                    for (JsonObject o : store.rows("ordini")) {
                        if (p[0].equals(s(o, "platform")) && o.get("status").getAsInt() < 20) {
                            orders.add(o);
                            ids.add(o.get("id"));
                        }
                    }
                    reply.add(p[1], orders);
                    reply.add(p[2], ids);
                }
                return ok(reply);
            }
            String platform = b.has("platform") ? platform(s(b, "platform")) : null;
            JsonArray orders = new JsonArray();
            JsonObject f = b.has("filter") ? b.getAsJsonObject("filter") : new JsonObject();
            for (JsonObject o : store.rows("ordini")) {
                // the delivery day: data_consegna, else the day of delivery_time (delivery platforms) or of the order
                String day = s(o, "data_consegna", "delivery_time", "data_ordine").substring(0, 10);
                if ((platform == null || platform.equals(s(o, "platform"))) && (!f.has("fromDateDelivery")
                        || day.compareTo(s(f, "fromDateDelivery")) >= 0 && day.compareTo(s(f, "toDateDelivery")) <= 0)) {
                    orders.add(o);
                }
            }
            return ok(obj("orders", orders, "totalRows", orders.size()));
        });
        route("estore/orders/byid", b -> {
            JsonObject o = store.find("ordini", "id", s(b, "idOrdine"));
            boolean other = o != null && b.has("platform") && !platform(s(b, "platform")).equals(s(o, "platform"));
            return o == null || other ? notFound() : ok(obj("order", o));
        });
        route("estore/orders/status/change", b -> {
            JsonArray ids = b.get("Ids").isJsonArray() ? b.getAsJsonArray("Ids") : JsonParser.parseString(s(b, "Ids")).getAsJsonArray();
            for (JsonElement id : ids) {
                JsonObject o = store.find("ordini", "id", Store.text(id));
                if (o != null) {
                    o.addProperty("status", Integer.parseInt(URLDecoder.decode(s(b, "Status"), StandardCharsets.UTF_8)));
                    if (o.has("stato")) {
                        // the digital menu's orders name their state "stato"
                        o.add("stato", o.get("status"));
                    }
                    store.changed("ordini", o);
                }
            }
            return ok(obj("status", "OK"));
        });
        route("estore/shop/status/get", b -> ok(obj("status", store.rows("shop_status").get(0).get("status"))));
        route("estore/shop/status/change", b -> edit("shop_status", "id", "1", obj("status", b.get("IsActive"))));
        channel("estore/products", "outofstock_delivery", "outOfStockDeliveryModified");
        channel("kiosk/products", "outofstock_kiosk", "outOfStockKioskModified");
        channel("menu-digitale/products", "outofstock_ristomenu", "outOfStockRistomenuModified");
        route("estore/otherChannels/products/get", b -> {
            // the delivery platforms' product list: code, title, categories and the snooze state
            JsonArray products = new JsonArray();
            for (JsonElement e : search(s(b, "Where"))) {
                JsonObject p = e.getAsJsonObject();
                JsonObject row = obj("codice", p.get("codice"), "titolo", p.get("descrizione"), "descrizioneProdotto", p.get("descrizione"),
                        "categoriaMerceologica", p.get("categoria"), "sottocategoriaMerceologica", p.get("sottocategoria"));
                if (p.has("outOfStock")) {
                    row.add("outOfStock", p.get("outOfStock"));
                }
                products.add(row);
            }
            return ok(obj("products", products));
        });
        route("estore/otherChannels/products/outOfStock", b -> {
            JsonObject p = store.find("prodotti", "codice", s(b, "CodiceProdotto"));
            if (p == null) {
                return notFound();
            }
            // the app's snooze kinds by ordinal: 1, 2, 4, 6, 12, 24 hours, end of day, unlimited, unsnooze
            int type = Integer.parseInt(s(b, "TypeOfOutOfStock"));
            int[] hours = {1, 2, 4, 6, 12, 24};
            String until = type < hours.length ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + hours[type] * 3600000L))
                    : type == 6 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59:59" : "";
            JsonObject outOfStock = obj("isOutOfStock", type != 8);
            if (type != 8) {
                outOfStock.addProperty("snoozeEnd", until);
            }
            p.add("outOfStock", outOfStock);
            store.changed("prodotti", p);
            return ok(obj("status", "OK", "snoozeDate", until));
        });

        // ---- kiosks
        route("kiosk/get", b -> ok(obj("kiosk", array(store.rows("kiosk")))));
        route("kiosk/commands", b -> {
            keep("kiosk_commands", b);
            // the command waits on the kiosk until it takes it
            return ok(obj("code", edit("kiosk", "id", s(b, "IdKiosk"), obj("remoteCommand", Integer.parseInt(s(b, "CommandType")))).code));
        });

        // ---- gift and prepaid cards
        route("gift-prepagate/new", b -> {
            JsonObject card = row(b, "id", "idPuntoCassa");
            card.addProperty("saldo", b.has("importo") ? b.get("importo").getAsDouble() : 0);
            card.addProperty("id_cassiere", b.has("idCassiere") ? b.get("idCassiere").getAsLong() : 0);
            card.addProperty("id_profilo_fidelity", b.has("idProfilo") ? b.get("idProfilo").getAsLong() : 0);
            card.addProperty("created", now());
            card.addProperty("data_scadenza", "");
            card.addProperty("idPuntoCassaBloccoVendita", 0);
            long id = store.insert("gift_cards", card);
            card.addProperty("card", String.format("GC%010d", id));
            card.addProperty("walletId", "W" + id);
            return ok(obj("id", id, "card", card.get("card")));
        });
        route("gift-prepagate/edit", b -> {
            JsonObject card = store.find("gift_cards", "id", s(b, "id"));
            if (card == null) {
                return notFound();
            }
            merge(card, row(b, "id", "importo", "idPuntoCassa"));
            if (b.has("importo")) {
                card.addProperty("saldo", card.get("saldo").getAsDouble() + b.get("importo").getAsDouble());
            }
            store.changed("gift_cards", card);
            return ok(obj("id", card.get("id"), "card", card.get("card")));
        });
        route("gift-prepagate/list", b -> {
            JsonArray cards = filter("gift_cards", "idPuntoVendita", s(b, "idPuntoVendita"));
            String card = b.has("filter") ? s(b.getAsJsonObject("filter"), "card") : null;
            if (card != null) {
                cards.asList().removeIf(c -> !card.equals(s(c.getAsJsonObject(), "card")));
            }
            return ok(obj("cards", cards, "totalRows", cards.size()));
        });
        // stato 0 frees the card, 1 locks it for the till unless another till holds it (406), 2 locks it anyway
        route("gift-prepagate/stato-vendita", b -> {
            JsonObject card = store.find("gift_cards", "id", s(b, "idGiftPrepagata"));
            if (card != null && "1".equals(s(b, "stato")) && !"0".equals(s(card, "idPuntoCassaBloccoVendita"))
                    && !s(card, "idPuntoCassaBloccoVendita").equals(s(b, "idPuntoCassa"))) {
                return new Reply(406, obj("message", "Card in uso in un'altra cassa"));
            }
            return edit("gift_cards", "id", s(b, "idGiftPrepagata"), obj("idPuntoCassaBloccoVendita", "0".equals(s(b, "stato")) ? new JsonPrimitive(0) : b.get("idPuntoCassa")));
        });
        route("gift-prepagate/reprint", b -> store.find("gift_cards", "id", s(b, "idGiftPrepagata")) == null ? notFound() : keep("gift_reprints", b));
        route("gift-prepagate/delete", b -> store.delete("gift_cards", "id", s(b, "id")) ? ok(obj("status", "OK")) : notFound());

        // ---- fidelity cards (exported as fidelity.json)
        route("fidelity/new", b -> {
            JsonObject card = row(b, "fidelity");
            card.addProperty("punti_presi", 0);
            card.addProperty("punti_usati", 0);
            long id = store.insert("fidelity", card);
            String entered = s(b, "fidelity");
            String code = entered != null && !entered.isEmpty() && !entered.equals("null") ? entered : String.format("FID%09d", id);
            card.addProperty("fidelity", code);
            return ok(obj("remoteid", id, "remoteProfileId", b.has("profile") ? b.get("profile").getAsInt() : 0, "puntiAssegnati", 0, "fidelity", code, "use_scores", 0));
        });
        route("fidelity/edit", b -> edit("fidelity", "id", s(b, "fid"), row(b, "fid")));
        route("fidelity/reprint", b -> store.find("fidelity", "id", s(b, "idFidelity")) == null ? notFound() : keep("fidelity_reprints", b));
        route("fidelity/check", b -> {
            JsonObject card = store.find("fidelity", "id", s(b, "idFidelity"));
            if (card == null) {
                return notFound();
            }
            JsonObject punti = obj("puntiPresi", card.get("punti_presi"), "puntiUsati", card.get("punti_usati"),
                    "dataPuntiPresi", s(card, "data_punti_presi") == null ? "" : s(card, "data_punti_presi"),
                    "dataPuntiUsati", s(card, "data_punti_usati") == null ? "" : s(card, "data_punti_usati"));
            return ok(obj("code", 200, "punti", punti));
        });
        route("fidelity/scores/update", b -> {
            // the card's points as the till now holds them
            JsonObject card = store.find("fidelity", "id", s(b, "fidelity"));
            if (card == null) {
                return notFound();
            }
            for (String[] k : new String[][]{{"puntiPresi", "punti_presi", "data_punti_presi"}, {"puntiUsati", "punti_usati", "data_punti_usati"}}) {
                if (card.get(k[1]).getAsInt() != b.get(k[0]).getAsInt()) {
                    card.addProperty(k[1], b.get(k[0]).getAsInt());
                    card.addProperty(k[2], now());
                }
            }
            store.changed("fidelity", card);
            return ok(obj("status", "OK"));
        });

        // the sales made with a card (id_fidelity of the sales sent by the tills), with the names of till and cashier
        route("fidelity/progress/movements", b -> {
            JsonArray movimenti = new JsonArray();
            for (JsonObject v : store.rows("venbans")) {
                if (s(b, "idFidelity").equals(s(v, "id_fidelity"))) {
                    String data = s(v, "data") == null ? "" : s(v, "data");
                    JsonObject cassa = store.find("casse", "id", s(v, "id_punto_cassa"));
                    JsonObject cassiere = store.find("cassieri", "id", s(v, "id_cassiere"));
                    movimenti.add(obj("puntoCassa", cassa == null ? s(v, "id_punto_cassa") : s(cassa, "descrizione"),
                            "cassiere", cassiere == null ? s(v, "id_cassiere") : s(cassiere, "nominativo"),
                            "data", data.length() >= 10 ? data.substring(0, 10) : data, "ora", data.length() >= 16 ? data.substring(11, 16) : "",
                            "numero", v.get("numero"), "pezzi", v.get("totale_pezzi"), "totale", v.get("totale"),
                            "idSala", v.get("id_sala"), "idTavolo", v.get("id_tavolo")));
                }
            }
            return ok(obj("movimenti", movimenti));
        });
        // the card's year month by month: sales, spending, points taken and used
        route("fidelity/progress/yearly", b -> {
            JsonArray mesi = new JsonArray();
            for (int m = 1; m <= 12; m++) {
                String mese = String.format("%s-%02d", s(b, "anno"), m);
                int vendite = 0, presi = 0, usati = 0;
                double spesa = 0;
                for (JsonObject v : store.rows("venbans")) {
                    if (s(b, "idFidelity").equals(s(v, "id_fidelity")) && s(v, "data") != null && s(v, "data").startsWith(mese)) {
                        vendite++;
                        spesa += v.has("totale") ? v.get("totale").getAsDouble() : 0;
                        presi += v.has("punti_presi") ? v.get("punti_presi").getAsInt() : 0;
                        usati += v.has("punti_usati") ? v.get("punti_usati").getAsInt() : 0;
                    }
                }
                mesi.add(obj("mese", m, "vendite", vendite, "spesa", spesa, "puntiPresi", presi, "puntiUsati", usati));
            }
            return ok(obj("mesi", mesi));
        });

        // ---- RSE: a till's support report (a zip of its database and logs), kept with its size
        route("rse/new", b -> {
            byte[] zip = b.has("content") ? java.util.Base64.getDecoder().decode(s(b, "content")) : new byte[0];
            if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') {
                return new Reply(400, obj("message", "Report non valido"));
            }
            return keep("rse", obj("customerId", b.get("customerId"), "idPuntoVendita", b.get("idPuntoVendita"), "idPuntoCassa", b.get("idPuntoCassa"),
                    "fileName", b.get("fileName"), "size", zip.length));
        });

        // ---- coupons (seeded under data.coupons)
        route("coupons/check", b -> {
            JsonObject c = store.find("coupons", "codice", s(b, "codiceCoupon"));
            return c == null ? notFound() : ok(obj("coupon", c));
        });
        route("coupons/validate", b -> {
            JsonObject c = store.find("coupons", "codice", s(b, "codiceCoupon"));
            if (c == null) {
                return notFound();
            }
            if (c.get("one_time").getAsInt() == 1 && c.get("utilizzato").getAsInt() == 1) {
                return ok(obj("valid", false, "message", "Coupon gia utilizzato"));
            }
            c.addProperty("utilizzato", 1);
            store.changed("coupons", c);
            return ok(obj("valid", true, "message", "Coupon valido", "coupon", c));
        });
        route("lasagna-marketing/coupons/validate", b -> {
            JsonObject c = store.find("coupons", "codice", s(b, "codiceCoupon"));
            if (c == null || c.get("utilizzato").getAsInt() == 1) {
                return ok(obj("message", "Coupon non valido"));
            }
            // the promotion as the marketing platform describes it: TIPOLOGIA 1 a value, 2 a percentage
            JsonObject tipologia = obj("ID", c.get("tipo").getAsInt() == 2 ? 1 : 2, "VALORE", c.get("valore"));
            return ok(obj("data", obj("CODICE", c.get("codice"), "PROMOZIONE", obj("DESCRIZIONE", s(c, "descrizione") == null ? s(c, "codice") : s(c, "descrizione"),
                    "TIPOLOGIA", tipologia))));
        });

        // ---- e-invoice credits
        route("ftService/credits", b -> ok(obj("crediti", obj("crediti", store.rows("crediti").get(0)))));

        // ---- stock
        route("magazzino/causali/get", b -> ok(obj("causali", array(store.rows("causali_magazzino")))));
        route("magazzino/new", b -> {
            JsonObject causale = store.find("causali_magazzino", "id", s(b, "idCausaleMagazzino"));
            if (causale == null) {
                return notFound();
            }
            JsonObject m = obj("id_punto_vendita", b.get("idPuntoVendita"), "id_causale", causale.get("id"), "causale", causale.get("descrizione"),
                    "tipo_movimento", causale.get("tipo_movimento"), "data_registrazione", b.get("dataRegistrazione"), "tipo_documento", b.get("tipoDocumento"),
                    "data_documento", b.get("dataDocumento"), "numero", b.get("numeroDocumento"), "serie", b.get("serieDocumento"),
                    "euser", b.get("euser"), "note", b.get("note"), "id_documento", 0, "id_ordine", 0, "prodotti", b.get("prodotti"));
            return ok(obj("id", store.insert("movimenti_magazzino", m)));
        });
        route("magazzino/get", b -> {
            JsonObject f = b.has("filter") ? b.getAsJsonObject("filter") : b;
            JsonArray rows = new JsonArray();
            for (JsonElement e : filter("movimenti_magazzino", "id_punto_vendita", s(f, "idPuntoVendita"))) {
                // the day of the movement within the dates asked (yyyy-MM-dd)
                String giorno = s(e.getAsJsonObject(), "data_registrazione").substring(0, 10);
                if ((s(f, "fromDate") == null || giorno.compareTo(s(f, "fromDate")) >= 0) && (s(f, "toDate") == null || giorno.compareTo(s(f, "toDate")) <= 0)) {
                    rows.add(e);
                }
            }
            return ok(obj("movimenti", rows, "totalRows", rows.size()));
        });
        route("magazzino/byId", b -> {
            JsonObject m = store.find("movimenti_magazzino", "id", s(b, "idMovimentoMagazzino"));
            if (m == null) {
                return notFound();
            }
            JsonArray details = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("prodotti")) {
                JsonObject r = e.getAsJsonObject();
                JsonObject p = product(Store.text(r.get("idProdotto")));
                details.add(obj("idProdotto", r.get("idProdotto"), "codice", p.get("codice"), "descrizione", p.get("descrizione"), "uom", uom(p),
                        "qta", r.get("qty"), "prezzo", r.get("prezzo"), "prezzo_totale", r.get("prezzoTotale"), "a_peso", p.get("tipo_di_vendita")));
            }
            return ok(obj("details", details));
        });
        route("magazzino/delete", b -> store.delete("movimenti_magazzino", "id", s(b, "idMovimentoMagazzino")) ? ok(obj("status", "OK")) : notFound());
        route("magazzino/products/search", b -> {
            JsonArray found = new JsonArray();
            for (JsonElement e : search(s(b, "filter"))) {
                JsonObject p = e.getAsJsonObject();
                found.add(obj("id", p.get("id"), "codice", p.get("codice"), "descrizione", p.get("descrizione"), "codiceUom", uom(p),
                        "id_um", p.get("id_um"), "a_peso", p.get("tipo_di_vendita")));
            }
            return ok(obj("prodotti", found, "numOfPages", 1, "numOfProducts", found.size()));
        });
        route("movimenti/magazzino/esistenza", b -> {
            JsonObject p = product(s(b, "id_prodotto"));
            if (p == null) {
                return notFound();
            }
            double esistenza = 0;
            for (JsonObject m : store.rows("movimenti_magazzino")) {
                for (JsonElement e : m.getAsJsonArray("prodotti")) {
                    if (Store.text(e.getAsJsonObject().get("idProdotto")).equals(s(p, "id"))) {
                        esistenza += m.get("tipo_movimento").getAsInt() * e.getAsJsonObject().get("qty").getAsDouble();
                    }
                }
            }
            JsonObject shop = store.find("shop", "id", s(b, "id_punto_vendita"));
            JsonArray message = new JsonArray();
            message.add(obj("negozio", shop == null ? "" : s(shop, "descrizione"), "codice", p.get("codice"), "descrizione", p.get("descrizione"),
                    "esistenza", String.valueOf(esistenza), "scorta_min", "0", "scorta_max", "0"));
            return ok(obj("message", message));
        });
        route("movimenti/magazzino/scarto/delete", b -> store.delete("scarti", "id", s(b, "idMovimentoScarto")) ? ok(obj("status", "OK")) : notFound());

        // ---- rooms, tables, products (exported as sale.json, tavoli.json, prodotti.json)
        route("sala/new", b -> {
            JsonObject sala = obj("descrizione", b.get("descrizione"), "id_punto_vendita", b.get("idPuntoVendita"), "id_listino", b.get("idListino"), "coperto", b.get("coperto"), "ordinamento", store.rows("sale").size() + 1);
            return ok(obj("idSala", store.insert("sale", sala)));
        });
        route("sala/edit", b -> edit("sale", "id", s(b, "idSala"), obj("descrizione", b.get("descrizione"), "id_listino", b.get("idListino"), "coperto", b.get("coperto"))));
        route("sala/delete", b -> store.delete("sale", "id", s(b, "idSala")) ? ok(obj("status", "OK")) : notFound());
        route("sala/jmap", b -> {
            store.delete("mappe_sale", "idSala", s(b, "idSala"));
            if (!b.has("jMap")) {
                // a request without a map removes the room's backed-up map
                return ok(obj("status", "OK"));
            }
            JsonObject map = row(b);
            store.insert("mappe_sale", map);
            return ok(obj("jMap", b.get("jMap"), "dataBackup", b.getAsJsonObject("jMap").get("dataBackup")));
        });
        route("tavolo/new", b -> {
            int ordinamento = 0;
            for (JsonObject t : store.rows("tavoli")) {
                ordinamento = Math.max(ordinamento, t.get("ordinamento").getAsInt());
            }
            JsonObject t = obj("descrizione", b.get("descrizione"), "forma", 0, "id_sala", b.get("idSala"), "ordinamento", ordinamento + 1, "numero_coperti", 0);
            return ok(obj("IdTavolo", store.insert("tavoli", t), "Ordinamento", ordinamento + 1));
        });
        route("tavolo/edit", b -> edit("tavoli", "id", s(b, "idTavolo"), obj("descrizione", b.get("descrizione"))));
        route("tavolo/delete", b -> store.delete("tavoli", "id", s(b, "idTavolo")) ? ok(obj("status", "OK")) : notFound());
        route("prodotto/new", b -> {
            JsonObject p = product(new JsonObject(), b);
            long id = store.insert("prodotti", p);
            prices(id, b);
            return ok(obj("pid", id));
        });
        route("prodotto/edit", b -> {
            JsonObject p = store.find("prodotti", "id", s(b, "IdProdotto"));
            if (p == null) {
                return notFound();
            }
            product(p, b);
            store.changed("prodotti", p);
            prices(p.get("id").getAsLong(), b);
            return ok(obj("pid", p.get("id")));
        });
        route("prodotto/delete", b -> store.delete("prodotti", "id", s(b, "IdProdotto")) ? ok(obj("status", "OK")) : notFound());
        route("prodotto/code/generator", b -> {
            int n = store.rows("prodotti").size() + 1;
            while (store.find("prodotti", "codice", String.format("P%05d", n)) != null) {
                n++;
            }
            return ok(obj("code", String.format("P%05d", n)));
        });

        // ---- Satispay (billing service): payments stay unpaid
        route("satispay/payment/create", b -> {
            JsonObject p = row(b);
            p.addProperty("status", "PENDING");
            p.addProperty("code_identifier", UUID.randomUUID().toString());
            p.addProperty("insert_date", now());
            long id = store.insert("satispay", p);
            p.addProperty("id", String.valueOf(id));
            return ok(obj("payment", p));
        });
        route("satispay/payment/get", b -> {
            JsonObject p = store.find("satispay", "id", s(b, "id", "paymentId", "idPayment"));
            return p == null ? notFound() : ok(obj("payment", p));
        });
        route("satispay/payment/update", b -> {
            JsonObject p = store.find("satispay", "id", s(b, "id", "paymentId", "idPayment"));
            if (p == null) {
                return notFound();
            }
            if (String.valueOf(s(b, "action", "paymentAction")).toUpperCase().startsWith("CANCEL")) {
                p.addProperty("status", "CANCELED");
            }
            store.changed("satispay", p);
            return ok(obj("payment", p));
        });
        route("satispay/payment/all", b -> ok(obj("payments", obj("data", array(store.rows("satispay")), "has_more", false))));
    }

    /**
     * The generation rules for the till's two coupon queues (seeded under data.generazione_coupon,
     * "users" naming the queue): for each rule, the coupon the till holds from it while unused,
     * else a new one (prefix and id), kept among the coupons so that a till can check and validate
     * it. A held coupon that no rule gives any more is left out, so the till drops it.
     */
    private JsonObject generazioneCoupon(JsonObject b) {
        JsonObject reply = new JsonObject();
        for (String users : new String[]{"couponsUnknownUsers", "couponsFidelityUsers"}) {
            String held = b.has(users) ? b.get(users).toString() : "[]";
            JsonArray rules = new JsonArray();
            for (JsonObject r : store.rows("generazione_coupon")) {
                if (!users.equals(s(r, "users"))) {
                    continue;
                }
                JsonObject coupon = null;
                for (JsonObject c : store.rows("coupons")) {
                    if (s(r, "id").equals(s(c, "id_regola")) && c.get("utilizzato").getAsInt() == 0 && held.contains("\"" + s(c, "codice") + "\"")) {
                        coupon = c;
                    }
                }
                if (coupon == null) {
                    int fidelizzati = r.get("usaSoloFidelizzati").getAsBoolean() ? 1 : 0;
                    coupon = obj("tipo", r.get("tipo"), "one_time", 1, "valore", r.get("valore"), "spesa_minima", r.get("spesaMinimaCoupon"),
                            "fidelizzato", fidelizzati, "fidelizzati", fidelizzati, "utilizzato", 0, "fromdate", r.get("from"), "todate", r.get("to"),
                            "expired", 0, "scheduling", r.get("scheduling"), "id_regola", r.get("id"));
                    String codice = s(r, "prefisso") + store.insert("coupons", coupon);
                    coupon.addProperty("codice", codice);
                    coupon.addProperty("coupon", codice);
                }
                JsonObject rule = r.deepCopy();
                rule.add("codice", coupon.get("codice"));
                rules.add(rule);
            }
            reply.add(users, rules);
        }
        return reply;
    }

    /**
     * A sale sent by a till settles its gift and prepaid cards: each card line adds its total to
     * the card its description ends with, a load (GC, PC) or a spend (GF gift card, PP prepaid:
     * negative), and a spend frees the card that the till locked for the sale.
     */
    private void settleCards(JsonObject venban) {
        if (venban.has("rows")) {
            for (JsonElement e : venban.getAsJsonArray("rows")) {
                JsonObject r = e.getAsJsonObject();
                String descrizione = String.valueOf(s(r, "descrizione_prodotto")).trim();
                String tipo = String.valueOf(s(r, "tipo"));
                JsonObject card = store.find("gift_cards", "card", descrizione.substring(descrizione.lastIndexOf(' ') + 1));
                if (Set.of("GC", "PC", "GF", "PP").contains(tipo) && card != null) {
                    card.addProperty("saldo", card.get("saldo").getAsDouble() + r.get("totale").getAsDouble());
                    if (Set.of("GF", "PP").contains(tipo)) {
                        card.addProperty("idPuntoCassaBloccoVendita", 0);
                    }
                    store.changed("gift_cards", card);
                }
            }
        }
    }

    /** products/get and products/outOfStock of one sales channel. */
    private void channel(String prefix, String flag, String modified) {
        route(prefix + "/get", b -> ok(obj("products", search(s(b, "Where")))));
        route(prefix + "/outOfStock", b -> {
            JsonObject p = product(s(b, "IdProdotto"));
            if (p == null) {
                return notFound();
            }
            p.addProperty(flag, Integer.parseInt(s(b, "TypeOfOutOfStock")));
            p.addProperty(modified, now());
            p.addProperty(flag + "_modified", now());
            store.changed("prodotti", p);
            return ok(obj("status", "OK", modified, p.get(modified)));
        });
    }

    private JsonObject product(JsonObject p, JsonObject b) {
        String[][] keys = {{"CodiceProdotto", "codice"}, {"DescrizioneProdotto", "descrizione"}, {"AliquotaIva", "id_iva"},
                {"CategoriaMerceologica", "id_categoria_merceologica"}, {"SottoCategoriaMerceologica", "id_sottocategoria_merceologica"},
                {"RaggruppamentoPulsante", "id_raggruppamento_pulsante"}, {"Uom", "id_um"}, {"EscludiScontrino", "escludi_fiscale"},
                {"EscludiPreconto", "escludi_preconto"}, {"MovimentaMagazzino", "magazzino"}, {"MovimentaDistinta", "distinta"}, {"VenditaAPeso", "tipo_di_vendita"}};
        for (String[] k : keys) {
            if (b.has(k[0])) {
                p.add(k[1], b.get(k[0]));
            }
        }
        if (!p.has("descrizione_scontrino")) {
            p.add("descrizione_scontrino", p.get("descrizione"));
        }
        p.addProperty("abilitato", 1);
        for (String flag : new String[]{"outofstock_delivery", "outofstock_kiosk", "outofstock_ristomenu"}) {
            if (!p.has(flag)) {
                p.addProperty(flag, 0);
            }
        }
        if (b.has("Barcodes")) {
            p.add("barcodes", b.get("Barcodes"));
        }
        return p;
    }

    /**
     * The Prices sent with a product ({id_listino, importo}, as the till sends them) set its rows
     * in prezzi.json: the row of a price list keeps its id, so a till's next sync replaces it.
     */
    private void prices(long idProdotto, JsonObject b) {
        if (!b.has("Prices") || !b.get("Prices").isJsonArray()) {
            return;
        }
        for (JsonElement e : b.getAsJsonArray("Prices")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject row = store.rows("prezzi").stream().filter(r -> s(r, "id_prodotto").equals(String.valueOf(idProdotto))
                    && s(r, "id_listino").equals(s(in, "id_listino"))).findFirst().orElse(null);
            if (row == null) {
                store.insert("prezzi", obj("id_prodotto", idProdotto, "id_listino", in.get("id_listino"), "prezzo", in.get("importo")));
            } else {
                row.add("prezzo", in.get("importo"));
                store.changed("prezzi", row);
            }
        }
    }

    /** The products whose code or description holds the text (all of them for none). */
    private JsonArray search(String text) {
        JsonArray found = new JsonArray();
        for (JsonObject p : store.rows("prodotti")) {
            if (text == null || (s(p, "codice") + " " + s(p, "descrizione")).toLowerCase().contains(text.toLowerCase())) {
                // the channel lists show the category names beside the product
                JsonObject row = p.deepCopy();
                JsonObject cat = store.find("categorie_merceologiche", "id", s(p, "id_categoria_merceologica"));
                JsonObject sub = store.find("sottocategorie_merceologiche", "id", s(p, "id_sottocategoria_merceologica"));
                row.addProperty("categoria", cat == null ? "" : s(cat, "descrizione"));
                row.addProperty("sottocategoria", sub == null ? "" : s(sub, "descrizione"));
                found.add(row);
            }
        }
        return found;
    }

    private JsonObject product(String id) {
        return store.find("prodotti", "id", id);
    }

    private JsonElement uom(JsonObject p) {
        JsonObject u = store.find("uom", "id", s(p, "id_um"));
        return u == null ? new JsonPrimitive("") : u.get("codice");
    }

    // ---- generic store replies

    private Reply keep(String collection, JsonObject b) {
        return ok(obj("status", "OK", "id", store.insert(collection, row(b))));
    }

    private Reply transfer(JsonObject b, String key, String collection) {
        if (b.has(key) && b.get(key).isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray(key)) {
                store.insert(collection, e.getAsJsonObject().deepCopy());
            }
        }
        return ok(obj("status", "OK"));
    }

    private Reply edit(String collection, String key, String value, JsonObject fields) {
        JsonObject row = store.find(collection, key, value);
        if (row == null) {
            return notFound();
        }
        merge(row, fields);
        store.changed(collection, row);
        return ok(obj("status", "OK"));
    }

    /** A booking takes its customer's name (prenotazione): the till sends the customer's id only. */
    private JsonObject named(JsonObject booking) {
        JsonObject cliente = store.find("clienti", "id", s(booking, "idCliente"));
        if (cliente != null && cliente.has("descrizione")) {
            booking.add("prenotazione", cliente.get("descrizione"));
        }
        return booking;
    }

    private JsonArray filter(String collection, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonObject r : store.rows(collection)) {
            if (value == null || value.equals(s(r, key))) {
                out.add(r);
            }
        }
        return out;
    }

    /** A copy of the request body to keep, without the credentials and the given keys. */
    private static JsonObject row(JsonObject b, String... drop) {
        JsonObject row = b.deepCopy();
        row.remove("authCode");
        row.remove("authToken");
        row.remove("token");
        for (String key : drop) {
            row.remove(key);
        }
        return row;
    }

    private static void merge(JsonObject row, JsonObject fields) {
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            row.add(e.getKey(), e.getValue());
        }
    }

    private static boolean same(JsonObject row, JsonObject b, String key) {
        return b.has(key) && b.get(key).getAsString().equals(s(row, key, key.substring(0, 1).toUpperCase() + key.substring(1)));
    }

    /** "pv/pc" of the calling till. */
    private static String till(JsonObject b) {
        return s(b, "idPuntoVendita", "IdPuntoVendita") + "/" + s(b, "idPuntoCassa", "IdPuntoCassa");
    }

    private static String platform(String requested) {
        // the app's platform codes: 10 own e-store, 20 Deliverect, 30 digital menu
        return requested.equalsIgnoreCase("deliverect") || requested.equals("20") ? "deliverect"
                : requested.equalsIgnoreCase("menuDigitale") || requested.equals("30") ? "menuDigitale" : "mobipos";
    }

    /** The first of the keys present, as text. */
    static String s(JsonObject o, String... keys) {
        for (String key : keys) {
            if (o.has(key) && !o.get(key).isJsonNull()) {
                return Store.text(o.get(key));
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonArray array(Iterable<JsonObject> rows) {
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return out;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply notFound() {
        return new Reply(404, obj("message", "Not found"));
    }
}
