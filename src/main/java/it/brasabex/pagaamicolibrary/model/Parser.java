/*
 * Converts JSON replies from the cash device into typed result objects, and turns raw POS receipt
 * strings into 32-column printable text. parse reads the response and errorCode fields, lets the
 * response override the caller's type, and selects the matching result class. formatRicevuta cuts
 * the raw string at fixed offsets and lays the fields out line by line, using centerString to
 * centre headings.
 */
package it.brasabex.pagaamicolibrary.model;

import android.util.Log;

import it.brasabex.pagaamicolibrary.protocol.Precision;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
    /**
     * Package-private key names shared with the result classes in this package, which read their
     * own fields with them.
     */
    static final String RESPONSE = "response";
    static final String ERROR_CODE = "errorCode";
    static final String ERROR_TYPE = "errorType";
    static final String ERROR_LIST = "errorList";
    static final String MONETE = "coins";
    static final String BANCONOTE = "bankNotes";
    static final String MONETE_FONDO = "coinsInStock";
    static final String BANCONOTE_FONDO = "bankNotesInStock";
    static final String RESTO_MONETE = "changeCoins";
    static final String RESTO_BANCONOTE = "changeBanknotes";
    static final String BANCONOTE_INCASSATE = "collectedBanknotes";
    static final String BANCONOTE_VALIGIA = "bankNotes_BTA";
    static final String MONETE_INCASSATE = "collectedCoins";
    static final String IMP_DAPRELEVARE = "amountToCollect";
    static final String MONETE_LIMITI = "coinsLimits";
    static final String FIRMWARE_VERS = "firmwareVers";
    static final String SERIAL_NUMBER = "serialNumber";
    static final String IMP_INCASSARE = "amountRequested";
    static final String IMP_INCASSATO = "collectedAmount";
    static final String IMP_NONEROGATO = "amountUnpaid";
    static final String RESTO_TOTALE = "amountPaid";
    static final String RESULT_POS = "posFinancialTransactionEndResponseMessage";


    public static PagAmicoResultAbstract parse(JSONObject jsonObject, String type) throws JSONException{
        String response = jsonObject.getString(RESPONSE);
        String errorCode = jsonObject.getString(ERROR_CODE);
        // An empty errorCode or "OK" in any letter case gives 0; any other value, for example
        // "E12", gives -1.
        int error = !errorCode.isEmpty() && !errorCode.equalsIgnoreCase("OK") ? -1 : 0;
        // The response value takes precedence over the type passed in; because the match ignores
        // case, "P" and "an" also map here.
        if(response.equalsIgnoreCase("p")){
            type = "p";
        }
        else if(response.equalsIgnoreCase("AN")){
            type = "AN";
        }
        switch (type){
            case "AF":
            case "BT":
            case "AZ2":
                return new PagAmicoResultGeneric(jsonObject, error, type);
            case "p":
                // For this case the error value passed is fixed at 10, not the one computed from
                // errorCode.
                return new PagAmicoResultIncasso(jsonObject, 10);
            case "IN":
                return new PagAmicoResultIncasso(jsonObject, error);
            case "AN":
                return new PagAmicoResultAnnullo(jsonObject, error);
            case "PA":
            case "PB":
            case "PM":
            case "M2":
            case "MB":
            case "P2":
                return new PagAmicoResultPrelievo(jsonObject, error);
            case "PO":
                return new PagAmicoResultIncassoPos(jsonObject, error);
            case "ST":
                return new PagAmicoResultSituazione(jsonObject, error);
            case "FR":
                return new PagAmicoResultVersamento(jsonObject, type, error);
        }
        // Reached only by type strings with no case above; callers get null and must check for it.
        return null;
    }

    //Ricevuta formattata lunghezza 32
    public static String formatRicevuta(String ricevuta){
        // Each character outside the POSIX printable class becomes two spaces, so the string grows
        // by one character for each replacement before the fixed offsets below are read.
        ricevuta = ricevuta.replaceAll("\\P{Print}","  ");
        char[] received = ricevuta.toCharArray();
        Log.e("Ricevuta clean", ricevuta);
        StringBuilder ricevutaFormat = new StringBuilder();
        // Every field is copied before anything is appended. A raw string shorter than 285
        // characters therefore throws at a copy, and an empty string is returned. A failure after
        // appending begins returns the lines built so far.
        try {
            // Each field comes from a fixed offset and length in the raw record. For example,
            // characters 12–13 hold the response code and characters 41–48 hold the amount in
            // cents.
            String codiceRisposta = String.copyValueOf(received, 12, 2).trim();
            String aiic = String.copyValueOf(received, 14, 11).trim();
            String bottoniera = String.copyValueOf(received, 25, 3).trim();
            String ticketSum = String.copyValueOf(received, 28, 6).trim();
            String RFUT = String.copyValueOf(received, 37, 1).trim();
            String stan = String.copyValueOf(received, 35, 6).trim();
            String imp = String.copyValueOf(received, 41, 8).trim();
            String dateTime = String.copyValueOf(received, 49, 12).trim();
            String mod = String.copyValueOf(received, 61, 1).trim();
            String termId = String.copyValueOf(received, 62, 16).trim();
            String carta = String.copyValueOf(received, 78, 19).trim();
            String scadenza = String.copyValueOf(received, 97, 1).trim();
            String numServizio = String.copyValueOf(received, 98, 4).trim();
            String numCarta = String.copyValueOf(received, 102, 12).trim();
            String RFU = String.copyValueOf(received, 114, 1).trim();
            String messaggio = String.copyValueOf(received, 115, 120);
            //dividi string - 5 righe lunghe 24
            List<String> linesMessaggio = new ArrayList<>((messaggio.length() + 23) / 24);
            for (int i = 0; i < messaggio.length(); i += 24) {
                linesMessaggio.add(messaggio.substring(i, Math.min(messaggio.length(), i + 24)).trim());
            }
            String host = String.copyValueOf(received, 235, 16).trim();
            String authCode = String.copyValueOf(received, 251, 6).trim();
            String merchantId = String.copyValueOf(received, 257, 15).trim();
            String cod1C1 = String.copyValueOf(received, 272, 5).trim();
            String cod17C1 = String.copyValueOf(received, 277, 3).trim();
            String authcode = String.copyValueOf(received, 280, 2).trim();
            String rilevazione = String.copyValueOf(received, 282, 1).trim();
            String cserial = String.copyValueOf(received, 283, 2).trim();
            ricevutaFormat.append(centerString(linesMessaggio.get(0).trim(), 32)).append("\n");
            ricevutaFormat.append(centerString(linesMessaggio.get(1).trim(), 32)).append("\n");
            ricevutaFormat.append("A.I.I.C").append(String.format("%14s", "")).append(aiic).append("\n");
            // dateTime is read as day, month, two-digit year, hours, minutes and seconds. It is
            // printed as dd-MM-yyyy and HH:mm with eight spaces between the two.
            SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss");
            String date;
            try {
                Date data = formatter.parse(dateTime);
                date = "Data " + new SimpleDateFormat("dd-MM-yyyy").format(data) + String.format("%8s", "") + "Ora " + new SimpleDateFormat("HH:mm").format(data);
            } catch (Exception e) {
                // If the date cannot be parsed, a fixed placeholder date and 00:00 are printed, so
                // the line is still written.
                date = "Data 31/12/2111" + String.format("%8s", "") + "Ora 00:00";
                e.printStackTrace();
            }
            ricevutaFormat.append(date).append("\n");
            // "0" prints "Offline" and any other value prints "Online " with a trailing space.
            // Both words are then seven characters, so the B.C. field keeps the same column.
            ricevutaFormat.append("Mod. ").append(mod.equals("0") ? "Offline" : "Online ")
                    .append(String.format("%12s", "")).append("B.C. ").append(bottoniera).append("\n");
            // Each value is right-aligned in the 32 columns by padding with 32 minus the label and
            // value lengths. For example, a 16-character PAN gets 32 − (16 + 4) = 12 spaces.
            int lenPan = 32 - (carta.length() + 4);
            ricevutaFormat.append("PAN:").append(String.format("%" + lenPan + "s", "")).append(carta).append("\n");
            int lenScontrino = 32 - (ticketSum.length() + 14);
            ricevutaFormat.append("Ticket number:").append(String.format("%" + lenScontrino + "s", "")).append(ticketSum).append("\n");
            int lenSTAN = 32 - (stan.length() + 5);
            ricevutaFormat.append("STAN:").append(String.format("%" + lenSTAN + "s", "")).append(stan).append("\n");
            int lenRFU = 32 - (RFU.length() + 4);
            ricevutaFormat.append("RFU:").append(String.format("%" + lenRFU + "s", "")).append(RFU).append("\n");
            int lenMID = 32 - (merchantId.length() + 12);
            ricevutaFormat.append("Merchant ID:").append(String.format("%" + lenMID + "s", "")).append(merchantId).append("\n");
            int lenAC = 32 - (authcode.length() + 12);
            ricevutaFormat.append("Author Code:").append(String.format("%" + lenAC + "s", "")).append(authcode).append("\n");
            int lenTID = 32 - (cserial.length() + 15);
            ricevutaFormat.append("Transaction ID:").append(String.format("%" + lenTID + "s", "")).append(cserial).append("\n");
            // Unlike the labelled lines, the terminal id is left-aligned and padded to 32 columns.
            ricevutaFormat.append(String.format("%-32s", termId)).append("\n");
            // The amount is in cents, so it is divided by 100 and rounded half-up to two decimals.
            // For example, "00001250" gives 12.5. Commas are removed and the decimal point becomes
            // a comma for display.
            String impString = String.valueOf(Precision.round(Double.parseDouble(imp) / 100, 2, BigDecimal.ROUND_HALF_UP)).replace(",", "").replace(".", ",");
            int lenImp = 32 - (impString.length() + 8);
            ricevutaFormat.append("\n").append("IMPORTO ").append(String.format("%" + lenImp + "s", "")).append(impString).append("\n");
            ricevutaFormat.append("--------------------------------").append("\n");
            // Only response code "00" prints the approved text; every other code prints the
            // declined text.
            ricevutaFormat.append(centerString(codiceRisposta.equals("00") ? "Transazione eseguita" : "Transazione negata", 32)).append("\n");
            ricevutaFormat.append("--------------------------------").append("\n");
            ricevutaFormat.append(centerString(linesMessaggio.get(2).trim(), 32)).append("\n");
            ricevutaFormat.append(centerString(linesMessaggio.get(3).trim(), 32)).append("\n");
            ricevutaFormat.append("\n");
        }catch (Exception e){
            e.printStackTrace();
        }
        return ricevutaFormat.toString();
    }

    /**
     * Pads only on the left. For a 20-character text at width 32, (32 − 20) / 2 = 6, so the format
     * width is 26, giving 6 leading spaces and no trailing ones. Text at least as wide as the line
     * is returned unchanged, and an empty string becomes 16 spaces.
     */
    private static String centerString (String s, int width) {
        int len = s.length();
        if(len >= width)
            return s;
        // left padding so the text sits in the middle of the line
        int spazzi = len + (width - len) / 2;
        return String.format("%" + spazzi + "s", s);
    }
}
