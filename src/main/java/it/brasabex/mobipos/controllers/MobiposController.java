package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.gridlayout.widget.GridLayout;


import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.TaraObj;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.Locale;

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
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.ROOT);
        if (!model.contains("WYCASH"))
            return 0;
        String digits = model.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * I terminali L500 montano lo schermo capovolto.
     */
    public static boolean needToRotateWyCash() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).contains("L500");
    }

    public static boolean isCompileForWycash() {
        return wycashType() != 0;
    }

    /**
     * Terminali con stampante fiscale integrata Axon o Micrelec.
     */
    public static boolean canRunOnAxonMicrelecProducts() {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toUpperCase(Locale.ROOT);
        return maker.contains("AXON") || maker.contains("MICRELEC");
    }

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
        return preferences(context).getInt(Parameters.SH_SIZE_TEXT, 1);
    }

    public static void RemoveFunctionByGrid(GridLayout gridLayout) {
        if (gridLayout != null)
            gridLayout.removeAllViews();
    }

    /**
     * Abilita o disabilita la vista e tutte quelle che contiene.
     */
    public static void updateStateEnabledView(View view, boolean enabled) {
        if (view == null)
            return;
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                updateStateEnabledView(group.getChildAt(i), enabled);
        }
    }

    public static String descrizioneArrotondamentoScontrino(Context context, int tipoArrotondamento) {
        return context.getString(R.string.arrotondamento) + " " + tipoArrotondamento;
    }

    // ******************* BILANCIA E TARA *********************

    /**
     * Peso in kg dalla risposta della bilancia: il primo numero della stringa, con la virgola.
     * Se unita è dato, ne toglie il simbolo.
     */
    public static String waageToPeso(String response, String unita) {
        if (response == null)
            return "0";
        String text = unita != null ? response.replace(unita, "") : response;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+([.,]\\d+)?").matcher(text);
        return m.find() ? m.group().replace('.', ',') : "0";
    }

    public static TaraObj LoadTaraObj(Context context) {
        TaraObj taraObj = new TaraObj();
        SharedPreferences sp = preferences(context);
        taraObj.setTara(Double.longBitsToDouble(sp.getLong(Parameters.STORED_TARA, Double.doubleToLongBits(0))));
        taraObj.setBloccaTara(sp.getBoolean(Parameters.STORED_TARA + "_BLOCCATA", false));
        return taraObj;
    }

    // ******************* CODICI A BARRE *********************

    /**
     * Aggiunge a 12 cifre la cifra di controllo EAN-13.
     */
    public static String calcutateCheckDigit(String data) {
        if (data == null)
            return "";
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            int digit = Character.getNumericValue(data.charAt(data.length() - 1 - i));
            sum += i % 2 == 0 ? digit * 3 : digit;
        }
        return data + ((10 - sum % 10) % 10);
    }

    public static String generateBarcodeByPreconto(int nConto, int nRighe, double totalePezzi) {
        return PRECONTO_PREFIX + String.format(Locale.ROOT, "%06d%04d%08d", nConto, nRighe, Math.round(totalePezzi * 1000));
    }

    public static int getContoByPreconto(String barcode) {
        return Integer.parseInt(barcode.substring(2, 8));
    }

    public static int getRowRequestByPreconto(String barcode) {
        return Integer.parseInt(barcode.substring(8, 12));
    }

    public static double getTotalByPreconto(String barcode) {
        return Long.parseLong(barcode.substring(12, 20)) / 1000d;
    }

    // ******************* CHIAMATE IN ARRIVO *********************

    public static JSONArray GetCallsIncoming(Context context) {
        try {
            return new JSONArray(preferences(context).getString(Parameters.SH_CALL_INCOMING, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void SaveCallIncoming(Context context, String number) {
        JSONArray calls = GetCallsIncoming(context);
        for (int i = 0; i < calls.length(); i++)
            if (number.equals(calls.optString(i)))
                return;
        calls.put(number);
        preferences(context).edit().putString(Parameters.SH_CALL_INCOMING, calls.toString()).apply();
    }

    public static void RemoveCallIncoming(Context context, String number) {
        JSONArray calls = GetCallsIncoming(context);
        JSONArray rest = new JSONArray();
        for (int i = 0; i < calls.length(); i++)
            if (!calls.optString(i).equals(number))
                rest.put(calls.optString(i));
        preferences(context).edit().putString(Parameters.SH_CALL_INCOMING, rest.toString()).apply();
    }

    public static void ClearCallIncoming(Context context) {
        preferences(context).edit().remove(Parameters.SH_CALL_INCOMING).apply();
    }

    // ******************* RIGHE DI VENDITA *********************

    /**
     * Prodotto di una riga dell'elenco: per una variante o un componente è quello della riga di
     * primo livello a cui appartiene.
     */
    public static long getIdProductByRowOnList(TreeNode<? extends RigaVenditaAbstract> node) {
        TreeNode<? extends RigaVenditaAbstract> row = node;
        while (row.getParent() != null && row.getParent().getValue() != null)
            row = row.getParent();
        return row.getValue().getIdProdotto();
    }

    @SuppressWarnings("unchecked")
    // ******************* INVIO AL CLOUD *********************

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
