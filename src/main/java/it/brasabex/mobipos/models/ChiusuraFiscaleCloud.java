/*
 * Builds the JSON body of one fiscal closure. Each constructor writes its own set of totals into
 * one shared JSONObject. Each then calls comuni to add the identifying fields both kinds share,
 * and toJSON hands out that object. The two key sets differ, letter totals against a tot_reparti
 * array, and the g100 field carries whatever flag the caller passed. JSON errors are caught and
 * printed, not thrown, so the object keeps whatever keys were added before the error.
 */
package it.brasabex.mobipos.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * I totali di una chiusura fiscale letti dalla cassa Axon, da trasmettere al cloud. La cassa
 * non G100 legge i totali per lettera (A..F), la G100 i 12 totali per reparto.
 */
public class ChiusuraFiscaleCloud {

    /**
     * The one JSON object that both constructors fill. toJSON returns this same instance, so a
     * change a caller makes to it is seen by every later call.
     */
    private final JSONObject dati = new JSONObject();

    /**
     * Chiusura letta da una cassa non G100.
     */
    public ChiusuraFiscaleCloud(String data, double totA, double totB, double totC, double totD, double totE, double totNonRiscosso, double totF,
                                double totIva, double ivaSospeso, double recuperoIvaCorrispettivi, double recuperoIvaAcquisti,
                                double ivaIndetraibile, double totIvaAnnullati, int scontriniAperti, int scontriniAnnullati, int scontriniNumerati,
                                String matricola, String tipoChiusura, int prog1, int prog2, int prog3, int prog4, String dataGiorno,
                                int numeroChiusura, int idCassiere, int option, String firmware, int g100) {
        // org.json rejects a NaN or infinite double with a JSONException, and the chain stops at
        // that key. Example: if totC is NaN, tot_a and tot_b are stored, but tot_c and every later
        // key in this chain are not. The comuni call below still adds the common fields.
        try {
            dati.put("tot_a", totA).put("tot_b", totB).put("tot_c", totC).put("tot_d", totD).put("tot_e", totE)
                    .put("tot_non_riscosso", totNonRiscosso).put("tot_f", totF).put("tot_iva", totIva).put("iva_sospeso", ivaSospeso)
                    .put("recupero_iva_corrispettivi", recuperoIvaCorrispettivi).put("recupero_iva_acquisti", recuperoIvaAcquisti)
                    .put("iva_indetraibile", ivaIndetraibile).put("tot_iva_annullati", totIvaAnnullati)
                    .put("scontrini_aperti", scontriniAperti).put("scontrini_annullati", scontriniAnnullati)
                    .put("scontrini_numerati", scontriniNumerati);
        } catch (JSONException e) {
            // The error is only printed; the object is kept with whatever keys got in.
            e.printStackTrace();
        }
        // Called outside the try, so the common fields are added even when a total was rejected.
        comuni(data, matricola, tipoChiusura, prog1, prog2, prog3, prog4, dataGiorno, numeroChiusura, idCassiere, option, firmware, g100);
    }

    /**
     * Chiusura letta da una cassa G100: i 12 totali per reparto e i totali complessivi.
     */
    public ChiusuraFiscaleCloud(String data, double rep1, double rep2, double rep3, double rep4, double rep5, double rep6, double rep7,
                                double rep8, double rep9, double rep10, double rep11, double rep12, double totImponibile, double totIva,
                                double totComplessivoIva4, double totComplessivoIva10, double totNonRiscosso, double totComplessivo,
                                double totResi, double totAnnulli, int scontriniAperti, int scontriniAnnullati, int scontriniNumerati,
                                String matricola, String tipoChiusura, int prog1, int prog2, int prog3, int prog4, String dataGiorno,
                                int numeroChiusura, int idCassiere, int option, String firmware, int g100) {
        try {
            // The twelve department totals go in as one array, in order: index 0 holds rep1 and
            // index 11 holds rep12.
            dati.put("tot_reparti", new JSONArray(new double[]{rep1, rep2, rep3, rep4, rep5, rep6, rep7, rep8, rep9, rep10, rep11, rep12}))
                    .put("tot_imponibile", totImponibile).put("tot_iva", totIva).put("tot_complessivo_iva4", totComplessivoIva4)
                    .put("tot_complessivo_iva10", totComplessivoIva10).put("tot_non_riscosso", totNonRiscosso)
                    .put("tot_complessivo", totComplessivo).put("tot_resi", totResi).put("tot_annulli", totAnnulli)
                    .put("scontrini_aperti", scontriniAperti).put("scontrini_annullati", scontriniAnnullati)
                    .put("scontrini_numerati", scontriniNumerati);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        comuni(data, matricola, tipoChiusura, prog1, prog2, prog3, prog4, dataGiorno, numeroChiusura, idCassiere, option, firmware, g100);
    }

    /**
     * Adds the fields that both closure kinds share. A null string such as matricola or firmware
     * leaves its key out, because org.json removes the mapping for a null value. g100 is written
     * as passed, whichever constructor made the call.
     */
    private void comuni(String data, String matricola, String tipoChiusura, int prog1, int prog2, int prog3, int prog4, String dataGiorno,
                        int numeroChiusura, int idCassiere, int option, String firmware, int g100) {
        try {
            dati.put("data", data).put("matricola", matricola).put("tipo_chiusura", tipoChiusura).put("prog1", prog1).put("prog2", prog2)
                    .put("prog3", prog3).put("prog4", prog4).put("data_giorno", dataGiorno).put("numero_chiusura", numeroChiusura)
                    .put("id_cassiere", idCassiere).put("option", option).put("firmware", firmware).put("g100", g100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * I dati della chiusura come li riceve il cloud (la data in formato internazionale).
     */
    public JSONObject toJSON() {
        // The keys depend on the constructor used. One gives tot_a to tot_f; the other gives
        // tot_reparti, tot_imponibile and the complessivo totals. tot_iva, tot_non_riscosso and
        // the three receipt counts appear in both.
        return dati;
    }
}
