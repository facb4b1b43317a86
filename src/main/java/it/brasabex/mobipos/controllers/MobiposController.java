/*
 * Static helpers whose only stored state is the till's private preferences. Device checks read the
 * Build model and maker. Bill barcodes are built and split by fixed digit positions. Sale-line
 * trees are deep-copied and merged by a key made of their fields and variants. Files go to the
 * cloud as JSON with the file's text inline. A bill's line tree is written into a sale depth
 * first, each line pointing at the stored id of its parent. Incoming calls and tare share the
 * preferences that preferences() opens.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.navigation.NavigationView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import it.brasabex.mobipos.database.DBHandler;
import java.util.ArrayList;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import java.util.UUID;

/**
 * Funzioni di servizio condivise da schermate, stampanti e servizi: dispositivo (WyCash, Axon),
 * codici segreti, raggruppamento delle righe di vendita, codici a barre del preconto, chiamate in
 * arrivo, tara, invio al cloud dei file di log.
 */
public class MobiposController {

    /**
     * Prefisso dei codici a barre del preconto: 98 + conto (6) + righe (4) + pezzi in millesimi (8).
     */
    private static final String PRECONTO_PREFIX = "98";

    // ******************* DISPOSITIVO *********************

    /**
     * Modello WyCash del dispositivo (600, 2600 ...), 0 se non è un WyCash.
     */
    public static int wycashType() {
        // A missing model counts as empty and gives 0. For example, "WyCash 2600" becomes "WYCASH
        // 2600", its digits "2600", and the result 2600.
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.ROOT);
        if (!model.contains("WYCASH"))
            return 0;
        // All digits of the model are joined wherever they appear, so letters between digit groups
        // are dropped.
        String digits = model.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * I terminali L500 montano lo schermo capovolto.
     */
    public static boolean needToRotateWyCash() {
        // The match ignores case and can occur anywhere in the model name.
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).contains("L500");
    }

    /**
     * Decided at run time from the device model, through wycashType.
     */
    public static boolean isCompileForWycash() {
        return wycashType() != 0;
    }

    /**
     * Terminali con stampante fiscale integrata Axon o Micrelec.
     */
    public static boolean canRunOnAxonMicrelecProducts() {
        // Manufacturer and brand are joined, so a match in either one counts; case is ignored.
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toUpperCase(Locale.ROOT);
        return maker.contains("AXON") || maker.contains("MICRELEC");
    }

    /**
     * Both secret-code getters return the same Parameters.MTOKEN value.
     */
    public static String getCodiceSegreto() {
        return Parameters.MTOKEN;
    }

    public static String getCodiceSegretoDrawer() {
        return Parameters.MTOKEN;
    }

    // ******************* INTERFACCIA *********************

    /**
     * Moltiplicatore dell'altezza delle righe di vendita scelto sulla postazione (1 se mai
     * impostato).
     */
    public static int GetRowSizeByLocal(Context context) {
        // Read from the private preferences named after the package; the default is 1 when nothing
        // is stored.
        return preferences(context).getInt(Parameters.SH_SIZE_TEXT, 1);
    }

    /**
     * A null grid is ignored.
     */
    public static void RemoveFunctionByGrid(GridLayout gridLayout) {
        if (gridLayout != null)
            gridLayout.removeAllViews();
    }

    /**
     * Abilita o disabilita la vista e tutte quelle che contiene.
     */
    public static void updateStateEnabledView(View view, boolean enabled) {
        // Recurses depth first, so nested containers and all their children get the same enabled
        // state; a null view is ignored.
        if (view == null)
            return;
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                updateStateEnabledView(group.getChildAt(i), enabled);
        }
    }

    /**
     * Voci del menu laterale che dipendono solo dalla postazione, dopo quelle dell'operatore.
     */
    public static void populateNav(NavigationView navigationView, Context context, PuntoCassa pc, PuntoVendita pv) {
        // Returns without changes when any argument is null; otherwise backup and database import
        // are shown only when the till has local backup enabled.
        if (navigationView == null || pc == null || pv == null)
            return;
        navigationView.getMenu().findItem(R.id.nav_backup).setVisible(pc.getLocalBackup());
        navigationView.getMenu().findItem(R.id.nav_import_db).setVisible(pc.getLocalBackup());
    }

    public static String descrizioneArrotondamentoScontrino(Context context, int tipoArrotondamento) {
        // Gives the rounding label, a space and the type number; for example, type 5 gives the
        // label followed by " 5".
        return context.getString(R.string.arrotondamento) + " " + tipoArrotondamento;
    }

    // ******************* BILANCIA E TARA *********************

    /**
     * Peso in kg dalla risposta della bilancia: il primo numero della stringa, con la virgola.
     * Se unita è dato, ne toglie il simbolo.
     */
    public static String waageToPeso(String response, String unita) {
        // A null reply reads as "0".
        if (response == null)
            return "0";
        // The unit symbol is removed first; a null unit leaves the reply unchanged.
        String text = unita != null ? response.replace(unita, "") : response;
        // Takes the first number, with an optional sign and decimal part. For example, "ST,GS
        // 1.250kg" with unit "kg" gives "1,250"; a reply with no number gives "0".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+([.,]\\d+)?").matcher(text);
        return m.find() ? m.group().replace('.', ',') : "0";
    }

    public static TaraObj LoadTaraObj(Context context) {
        TaraObj taraObj = new TaraObj();
        SharedPreferences sp = preferences(context);
        // The tare is stored as the raw bits of a double inside a long; the default is the bits of
        // 0.0, so a missing value reads as 0.0.
        taraObj.setTara(Double.longBitsToDouble(sp.getLong(Parameters.STORED_TARA, Double.doubleToLongBits(0))));
        // The lock flag is kept under the tare key plus "_BLOCCATA".
        taraObj.setBloccaTara(sp.getBoolean(Parameters.STORED_TARA + "_BLOCCATA", false));
        return taraObj;
    }

    // ******************* CODICI A BARRE *********************

    public static Barcode.TipoBarcode tipoBarcode(Barcode barcode, boolean codiciBilancia) {
        // The checks run in this order and the first match wins; a null code is treated as empty,
        // and surrounding spaces are trimmed.
        String code = barcode.getBarcode() == null ? "" : barcode.getBarcode().trim();
        if (code.startsWith("{"))
            return Barcode.TipoBarcode.MobiKiosk;
        // A bill code must be exactly 20 digits starting with 98, as generateBarcodeByPreconto
        // builds it. This test runs before the scale tests, so it applies whatever the value of
        // codiciBilancia.
        if (code.startsWith(PRECONTO_PREFIX) && code.length() == 20 && StringUtils.isNumeric(code))
            return Barcode.TipoBarcode.RowByPreconto;
        // Scale formats are recognised only when codiciBilancia is true: a code longer than 16
        // characters that starts with 01 or (01) is GS128.
        if (codiciBilancia && code.length() > 16 && (code.startsWith("01") || code.startsWith("(01)")))
            return Barcode.TipoBarcode.GS128;
        // Exactly 13 numeric digits starting with 2 is CashCarry; anything else is Standard.
        if (codiciBilancia && code.length() == 13 && code.startsWith("2") && StringUtils.isNumeric(code))
            return Barcode.TipoBarcode.CashCarry;
        return Barcode.TipoBarcode.Standard;
    }

    /**
     * Aggiunge a 12 cifre la cifra di controllo EAN-13.
     */
    public static String calcutateCheckDigit(String data) {
        if (data == null)
            return "";
        // Weights run from the rightmost digit as 3, 1, 3, 1 and so on. For example,
        // "400638133393" sums to 89, which gives check digit 1 and the code "4006381333931".
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            int digit = Character.getNumericValue(data.charAt(data.length() - 1 - i));
            sum += i % 2 == 0 ? digit * 3 : digit;
        }
        // The outer modulo turns a sum ending in 0 into check digit 0 rather than 10.
        return data + ((10 - sum % 10) % 10);
    }

    public static String generateBarcodeByPreconto(int nConto, int nRighe, double totalePezzi) {
        // Fields are zero-padded to 6, 4 and 8 digits, and pieces are kept in thousandths. For
        // example, bill 12, 3 rows and 2.5 pieces give 98 000012 0003 00002500, which is 20
        // digits. A value wider than its field lengthens the code, and tipoBarcode then no longer
        // sees it as a bill code.
        return PRECONTO_PREFIX + String.format(Locale.ROOT, "%06d%04d%08d", nConto, nRighe, Math.round(totalePezzi * 1000));
    }

    public static int getContoByPreconto(String barcode) {
        // The bill number is the six digits after the prefix; for the example above it is 12. The
        // code must follow that layout.
        return Integer.parseInt(barcode.substring(2, 8));
    }

    public static int getRowRequestByPreconto(String barcode) {
        // The row count is the next four digits, 3 in the example.
        return Integer.parseInt(barcode.substring(8, 12));
    }

    public static double getTotalByPreconto(String barcode) {
        // The last eight digits are divided by 1000, so 00002500 gives 2.5.
        return Long.parseLong(barcode.substring(12, 20)) / 1000d;
    }

    // ******************* CHIAMATE IN ARRIVO *********************

    public static JSONArray GetCallsIncoming(Context context) {
        try {
            // Calls are stored as a JSON array string in preferences; a missing value and text
            // that fails to parse both give an empty array.
            return new JSONArray(preferences(context).getString(Parameters.SH_CALL_INCOMING, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void SaveCallIncoming(Context context, String number) {
        JSONArray calls = GetCallsIncoming(context);
        // A number already in the list is not added a second time.
        for (int i = 0; i < calls.length(); i++)
            if (number.equals(calls.optString(i)))
                return;
        calls.put(number);
        // apply writes in the background, while the in-memory preferences change at once.
        preferences(context).edit().putString(Parameters.SH_CALL_INCOMING, calls.toString()).apply();
    }

    public static void RemoveCallIncoming(Context context, String number) {
        JSONArray calls = GetCallsIncoming(context);
        JSONArray rest = new JSONArray();
        // Rebuilds the array keeping only entries that differ from number, so every copy of it is
        // removed.
        for (int i = 0; i < calls.length(); i++)
            if (!calls.optString(i).equals(number))
                rest.put(calls.optString(i));
        preferences(context).edit().putString(Parameters.SH_CALL_INCOMING, rest.toString()).apply();
    }

    public static void ClearCallIncoming(Context context) {
        // Removes the key, so GetCallsIncoming then returns an empty array.
        preferences(context).edit().remove(Parameters.SH_CALL_INCOMING).apply();
    }

    // ******************* RIGHE DI VENDITA *********************

    /**
     * Prodotto di una riga dell'elenco: per una variante o un componente è quello della riga di
     * primo livello a cui appartiene.
     */
    public static long getIdProductByRowOnList(TreeNode<? extends RigaVenditaAbstract> node) {
        TreeNode<? extends RigaVenditaAbstract> row = node;
        // Climbs until the parent has no value, which stops at a first-level row under the
        // valueless root. For example, a variant under a product under the root returns the
        // product's id.
        while (row.getParent() != null && row.getParent().getValue() != null)
            row = row.getParent();
        return row.getValue().getIdProdotto();
    }

    /**
     * Somma le righe uguali (stesso prodotto, tipo, descrizione, prezzi e sconto). Le righe con
     * varianti si sommano solo se raggruppaVarianti e le varianti coincidono. Restituisce un nuovo
     * albero: le righe date non cambiano.
     */
    public static <T extends RigaVenditaAbstract> TreeNode<T> raggruppaMovimenti(TreeNode<T> root, boolean raggruppaVarianti, int decimali) {
        // Never groups by turn.
        return raggruppa(root, raggruppaVarianti, false, decimali);
    }

    public static <T extends RigaVenditaAbstract> TreeNode<T> raggruppaMovimenti(TreeNode<T> root, boolean raggruppaVarianti, it.brasabex.mobipos.models.Listino listino) {
        // Totals are rounded to the price list's decimals, or to 2 when there is no list.
        return raggruppaMovimenti(root, raggruppaVarianti, listino != null ? listino.getDecimali() : 2);
    }

    /**
     * Per le comande: somma le righe uguali con le stesse varianti e dello stesso turno.
     */
    public static TreeNode<MovimentoRisto> raggruppaMovimentiVariantiETurno(TreeNode<MovimentoRisto> root) {
        // Variants always take part in the key, and totals use 2 decimals.
        return raggruppa(root, true, true, 2);
    }

    public static int countTurniByTurni(TreeNode<MovimentoRisto> movimenti) {
        // Counts distinct turn numbers among first-level rows only; an empty tree gives 0.
        Set<Integer> turni = new HashSet<>();
        for (TreeNode<MovimentoRisto> row : movimenti.getChildren())
            turni.add(row.getValue().getnTurno());
        return turni.size();
    }

    private static <T extends RigaVenditaAbstract> TreeNode<T> raggruppa(TreeNode<T> root, boolean raggruppaVarianti, boolean perTurno, int decimali) {
        // A null root gives an empty new tree.
        TreeNode<T> result = new TreeNode<>();
        if (root == null)
            return result;
        Map<String, TreeNode<T>> gruppi = new HashMap<>();
        for (TreeNode<T> row : root.getChildren()) {
            // Each row is deep-copied before use, so summing into a group never changes the
            // caller's rows.
            TreeNode<T> copy = copia(row);
            // When variants are not grouped, each row that has children is kept on its own.
            if (row.hasChildren() && !raggruppaVarianti) {
                result.addChild(copy);
                continue;
            }
            String key = chiave(row, perTurno);
            TreeNode<T> gruppo = gruppi.get(key);
            // The first row with a given key becomes the group and keeps its place in the result;
            // later rows with the same key are summed into it and not added.
            if (gruppo == null) {
                gruppi.put(key, copy);
                result.addChild(copy);
            } else {
                somma(gruppo, copy, decimali);
            }
        }
        return result;
    }

    private static String chiave(TreeNode<? extends RigaVenditaAbstract> row, boolean perTurno) {
        RigaVenditaAbstract r = row.getValue();
        // Key fields are joined with | so that neighbouring fields cannot run together; the price
        // list id is part of the key.
        StringBuilder key = new StringBuilder()
                .append(r.getIdProdotto()).append('|').append(r.getTipo()).append('|')
                .append(r.getDescrizioneProdotto()).append('|').append(r.getPrezzo()).append('|')
                .append(r.getPrezzoScontato()).append('|').append(r.getSconto()).append('|').append(r.getIdListino());
        // The turn is added only when grouping by turn, and only for the top-level row.
        if (perTurno && r instanceof MovimentoRisto)
            key.append("|T").append(((MovimentoRisto) r).getnTurno());
        // Each child adds its own key plus its quantity per unit of the parent. For example, a row
        // of 2 with a variant of 2 and a row of 1 with the same variant of 1 both give ratio 1, so
        // they merge into a row of 3 with a variant of 3.
        for (TreeNode<? extends RigaVenditaAbstract> child : row.getChildren())
            key.append("[").append(chiave(child, false)).append(':').append(child.getValue().getQty() / r.getQty()).append("]");
        return key.toString();
    }

    private static <T extends RigaVenditaAbstract> void somma(TreeNode<T> gruppo, TreeNode<T> riga, int decimali) {
        RigaVenditaAbstract g = gruppo.getValue();
        RigaVenditaAbstract r = riga.getValue();
        // After each addition, quantities are rounded to 3 decimals and totals to the given
        // decimals.
        g.setQty(Precision.round(g.getQty() + r.getQty(), 3, 4));
        g.setTotale(Precision.round(g.getTotale() + r.getTotale(), decimali, 4));
        // Children are paired by position. Equal keys imply the same children in the same order,
        // and any extra children on one side are left out of the sum.
        for (int i = 0; i < gruppo.getChildren().size() && i < riga.getChildren().size(); i++)
            somma(gruppo.getChildren().get(i), riga.getChildren().get(i), decimali);
    }

    @SuppressWarnings("unchecked")
    private static <T extends RigaVenditaAbstract> TreeNode<T> copia(TreeNode<T> node) {
        // The cast back to T is unchecked; children are copied recursively, so the whole subtree
        // is new.
        TreeNode<T> copy = new TreeNode<>((T) copiaValore(node.getValue()));
        for (TreeNode<T> child : node.getChildren())
            copy.addChild(copia(child));
        return copy;
    }

    private static Object copiaValore(Serializable value) {
        // Makes a deep copy by writing the value with Java serialization and reading it back, so
        // the value and everything it references must be serializable; any failure becomes an
        // IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ordine online che riceve lo scontrino digitale: non già battuto in cassa (pagamento 12) e,
     * con la configurazione della cassa, sempre (modo 1) o se c'è l'email (modo 0).
     */
    public static boolean stampaScontrinoDigitaleOrdine(int tipoPagamento, int source, String email, TipoOrdineCloud tipo, PuntoCassa pc) {
        // True only when the payment type is not 12 and the till has a self-order digital receipt
        // config: always in mode 1, and in mode 0 only with a non-empty email. A null email counts
        // as empty.
        return tipoPagamento != 12 && pc.getScontrinoDigitaleSelfOrderConfig() != null
                && ((!StringUtils.isEmpty(email) && pc.getScontrinoDigitaleSelfOrderConfig().getMode() == 0)
                || pc.getScontrinoDigitaleSelfOrderConfig().getMode() == 1);
    }

    // ******************* INVIO AL CLOUD *********************

    /**
     * Invia al cloud il log di oggi delle righe cancellate.
     */
    public static boolean SendToCloudEreasedRowsLoggingFile(Context context, int clId, int idPuntoVendita, int idPuntoCassa, OperatoreAbstract operatore, String wsEndpoint) {
        // Today's file name is er_ followed by month and day, kept in the file manager's root
        // directory; if the file is missing, sendFile returns false without any request.
        String fileName = "er_" + it.brasabex.utilslibrary.DateController.currentMoth() + "_" + it.brasabex.utilslibrary.DateController.currentDay() + ".log";
        File file = new File(FileManagerController.getInstance(context).getRootDir() + fileName);
        return sendFile(context, MobiAPIController.WUPLOAD_ER_LOGGING_FILE_URL, clId, idPuntoVendita, idPuntoCassa, operatore, wsEndpoint, file, null);
    }

    /**
     * Invia al cloud il file del giornale di fondo elettronico per il periodo dal-al.
     */
    public static boolean SendToCloudGDFEFile(Context context, int clId, int idPuntoVendita, int idPuntoCassa, OperatoreAbstract operatore, String wsEndpoint, File data, String dal, String al) {
        // The dates travel in the request object, which sendFile then completes with the common
        // fields.
        JSONObject extra = new JSONObject();
        try {
            extra.put("dal", dal);
            extra.put("al", al);
        } catch (JSONException ignored) {
        }
        return sendFile(context, MobiAPIController.WUPLOAD_GDFE_FILE_URL, clId, idPuntoVendita, idPuntoCassa, operatore, wsEndpoint, data, extra);
    }

    private static boolean sendFile(Context context, String path, int clId, int idPuntoVendita, int idPuntoCassa, OperatoreAbstract operatore, String wsEndpoint, File file, JSONObject request) {
        try {
            // A null or missing file returns false before any network call.
            if (file == null || !file.exists())
                return false;
            // The given object is filled in place, so the caller's extra JSON also gains the
            // common fields.
            JSONObject jRequest = request != null ? request : new JSONObject();
            jRequest.put("customerId", String.valueOf(clId));
            jRequest.put("idPuntoVendita", String.valueOf(idPuntoVendita));
            jRequest.put("idPuntoCassa", String.valueOf(idPuntoCassa));
            jRequest.put("fileName", file.getName());
            // The whole file is read into memory and sent as UTF-8 text inside the JSON body.
            jRequest.put("content", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", MobiAPIController.getToken(wsEndpoint));
            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(wsEndpoint + path, jRequest, headers);
            // Only HTTP 200 counts as sent; any other code is logged and returns false.
            boolean sent = response.getHttpCode() == 200;
            MainLogger.getInstance(context).writeLog(operatore, "INVIO FILE " + file.getName() + " AL CLOUD : " + (sent ? "OK" : response.getHttpCode()));
            return sent;
        } catch (Exception e) {
            // Any exception, whether from reading the file, building the JSON or making the
            // request, is logged and gives false.
            MainLogger.getInstance(context).writeLog(operatore, "ECCEZIONE INVIO FILE AL CLOUD : " + e.getMessage());
            return false;
        }
    }

    private static SharedPreferences preferences(Context context) {
        // Private preferences named after the package; tare, row size and incoming calls in this
        // class all use them.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Riferimento univoco della comanda per tavolo e conto: quello già assegnato o uno nuovo.
     */
    public static RiferimentoComanda checkUniqIDTavolo(Context context, Tavolo tavolo, int nConto) {
        // Builds a fresh random reference for a table order to eat in; the result is whatever
        // updateRiferimentoTavolo returns for that table, room and bill.
        RiferimentoComanda riferimento = new RiferimentoComanda(UUID.randomUUID().toString(), SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, "");
        return DBHandler.getInstance(context).updateRiferimentoTavolo(riferimento, tavolo.getId(), tavolo.getIdSala(), nConto);
    }

    /**
     * A customer's receipts as the cloud returns them: each a sale with its columns and its
     * "rows", as the till sent them (DBHandler.getVenbanToTransmitt).
     */
    public static ArrayList<it.brasabex.mobipos.models.ItemListExpadable<Venban, VenbanRow>> getVenbanCliente(JSONArray receipts) throws JSONException {
        ArrayList<it.brasabex.mobipos.models.ItemListExpadable<Venban, VenbanRow>> ricevute = new ArrayList<>();
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            // Each receipt's plain fields become one cursor row, so the table readers that build
            // sales from database rows can build them from JSON as well.
            android.database.Cursor c = jsonCursor(receipt);
            Venban venban = it.brasabex.mobipos.database.vendite.VenbanTable.cursor(c);
            ArrayList<VenbanRow> rows = new ArrayList<>();
            // A missing rows array gives a sale with no rows.
            JSONArray jRows = receipt.optJSONArray("rows");
            for (int r = 0; jRows != null && r < jRows.length(); r++) {
                rows.add(it.brasabex.mobipos.database.vendite.VenbanRowsTable.cursor(jsonCursor(jRows.getJSONObject(r))));
            }
            ricevute.add(new it.brasabex.mobipos.models.ItemListExpadable<>(venban, rows));
        }
        return ricevute;
    }

    /**
     * One row of columns read from a JSON object's plain values, positioned on that row.
     */
    private static android.database.Cursor jsonCursor(JSONObject o) throws JSONException {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Object> values = new ArrayList<>();
        for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = o.get(key);
            // Nested arrays and objects, such as rows, are left out of the columns.
            if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                names.add(key);
                // A JSON null becomes a Java null cell.
                values.add(value == JSONObject.NULL ? null : value);
            }
        }
        android.database.MatrixCursor c = new android.database.MatrixCursor(names.toArray(new String[0]));
        c.addRow(values);
        // The cursor is moved to its first and only row so the reader can get columns at once.
        c.moveToFirst();
        return c;
    }

    /**
     * Writes the lines of a table's bill as the lines of its sale: each line under the new id of
     * the line it hangs from, in the price list of the sale when it has none of its own, and the
     * coupons, tips and deposits of the bill's lines go with them.
     */
    public static void writeVenbanMovRisto(Context context, Venban venban, PuntoCassa pc, PuntoVendita pv,
                                           int idListino, double tara, TreeNode<MovimentoRisto> tree) {
        // Starts at the root's children with parent reference 0, so first-level lines have no
        // parent.
        writeVenbanRows(DBHandler.getInstance(context), venban.getId(), idListino, tree, 0);
    }

    private static void writeVenbanRows(DBHandler dbHandler, long idVenban, int idListino, TreeNode<MovimentoRisto> node, long riferimento) {
        for (TreeNode<MovimentoRisto> child : node.getChildren()) {
            MovimentoRisto m = child.getValue();
            // A line with price list 0 takes the sale's list; printed is stored as 1 or 0, and
            // riferimento links the line to its parent line's new id.
            VenbanRow row = new VenbanRow(0, idVenban, m.getTipo(), m.getIdProdotto(),
                    m.getIdIva(), m.getIdColore(), m.getIdListino() != 0 ? m.getIdListino() : idListino, m.getStampato() ? 1 : 0, m.getIdCassiere(),
                    m.getFrazioneMix(), m.getBarcode(), m.getDataIns(), m.getDataVar(), m.getSconto(), m.getQty(), m.getPrezzo(), m.getPrezzoScontato(),
                    m.getTotale(), m.getDescrizioneProdotto(), m.getDescrizioneProdottoEcr(), riferimento, 0, m.getTara(), m.getRemoteVenbanRowId(),
                    m.getRemoteVenbanId(), m.getMatricolaReso(), m.getzClosureReso(), m.getDateReso(), m.getNumeroReso(), m.getRefundedVid(),
                    m.getIdSezioneMenu(), 0, m.isExtraMenu(), m.getIdCameriere());
            // A result of -1 means the line was not stored; its coupons are then not moved and its
            // sub-lines are not written.
            long id = dbHandler.newVenbanRowAndUpdateRef(row);
            if (id != -1) {
                // Coupons move from the bill line's id to the new sale line, and the sub-lines are
                // then written depth first under the new id.
                dbHandler.moveCouponRistoToVenban(m.getId(), idVenban, id);
                writeVenbanRows(dbHandler, idVenban, idListino, child, id);
            }
        }
    }

    /**
     * The containers of the preparation points sold with the sale: each is marked sold. True when
     * all of them were stored.
     */
    public static boolean completeWithContenitori(Context context, ArrayList<Contenitore> contenitori) {
        boolean completed = true;
        for (Contenitore contenitore : contenitori) {
            // Every container is marked sold and stored even after an earlier update fails,
            // because &= does not stop the loop.
            contenitore.setStato(it.brasabex.mobipos.evalue.StatoPreparazioneType.VENDUTO);
            completed &= DBHandler.getInstance(context).updateContenitore(contenitore);
        }
        // An empty list gives true.
        return completed;
    }

    /**
     * The rows of a sale that carry nutritional values (those of online orders), for the list that
     * follows the receipt.
     */
    public static ArrayList<VenbanRow> venbanRowsValoriNutrizionali(DBHandler dbHandler, ArrayList<VenbanRow> rows) {
        ArrayList<VenbanRow> valori = new ArrayList<>();
        for (VenbanRow row : rows) {
            // Keeps rows whose nutritional values are non-null and non-empty, in their original
            // order.
            if (row.getValoriNutrizionali() != null && !row.getValoriNutrizionali().isEmpty())
                valori.add(row);
        }
        return valori;
    }
}
