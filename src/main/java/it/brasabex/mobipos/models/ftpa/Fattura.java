/*
 * Holds one invoice record built from a sale: receipt and register identifiers, invoice number,
 * series, date and time, customer, payment, several flags and an FtPaData pair of references, plus
 * two JSON arrays attached later through setters. Three constructors cover a record with no id
 * yet, a full stored record, and a record whose justSync starts at zero. All three turn the
 * integer proforma and split-payment arguments into booleans. fatturaToJSONObject flattens the
 * fields and the nested FtPaData references into one JSONObject with mostly snake_case keys and
 * 1/0 flags.
 */
package it.brasabex.mobipos.models.ftpa;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fattura {
    /**
     * Section names kept as a plain array; position 0 holds an empty string, so a lookup with
     * index 0 yields "" and the named entries start at index 1.
     */
    public static final String TYPE_CONTRATTO[] = {"", "DatiOrdineAcquisto", "DatiContratto", "DatiConvenzione", "DatiRicezione", "DatiFattureCollegate"};
    private int id;
    private int numeroScontrino;
    private int idPuntoVendita;
    private int idPuntoCassa;
    private int idCassiere;
    private long numeroFattura;
    private int idCliente;
    private String serieFattura;
    private String dataFattura;
    /**
     * Both markers are kept as int rather than boolean and are stored as given, except in the
     * third constructor, which sets justSync to 0.
     */
    private int justSync, rfPrinted;
    private long idVenban;
    private double importo;
    /**
     * Kept as a single string and never parsed here; it is written unchanged under
     * list_of_venban_id.
     */
    private String listOfVenbanId;
    private int idPagamentoFTPA;
    private int fatturaDiretta;
    private String oraFattura;
    /**
     * Each constructor takes proforma and splitPayment as int, and each becomes true only when the
     * argument is exactly 1.
     */
    private boolean proforma;
    private boolean splitPayment;
    private FtPaData ftPaData;
    private String note;
    /**
     * No constructor sets these two arrays; they stay null until setVenbanFattRiep and
     * setVenbanRows are called.
     */
    private JSONArray venbanFattRiep;
    private JSONArray venbanRows;
    private boolean notaCredito;

    /**
     * Builds a record that has no id yet: id is fixed at 0 here and can be given a value later
     * with setId.
     */
    public Fattura(int numeroScontrino, int idPuntoVendita, int idPuntoCassa, int idCassiere, long numeroFattura,
                   int idCliente, String serieFattura, String dataFattura, int justSync, long idVenban, double importo,
                   String listOfVenbanId, int rfPrinted, int idPagamentoFTPA, int fatturaDiretta, String oraFattura,
                   int proforma, int splitPayment, FtPaData ftPaData, String note, boolean notaCredito) {

        this.id = 0;
        this.numeroScontrino = numeroScontrino;
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
        this.idCassiere = idCassiere;
        this.numeroFattura = numeroFattura;
        this.idCliente = idCliente;
        this.serieFattura = serieFattura;
        this.dataFattura = dataFattura;
        this.justSync = justSync;
        this.idVenban = idVenban;
        this.importo = importo;
        this.listOfVenbanId = listOfVenbanId;
        this.rfPrinted = rfPrinted;
        this.idPagamentoFTPA = idPagamentoFTPA;
        this.fatturaDiretta = fatturaDiretta;
        this.oraFattura = oraFattura;
        // Only the value 1 counts as true. A proforma argument of 1 gives true, while 0, 2 or -1
        // all give false; splitPayment follows the same rule.
        this.proforma = proforma == 1;
        this.splitPayment = splitPayment == 1;
        this.ftPaData = ftPaData;
        this.note = note;
        this.notaCredito = notaCredito;
    }

    /**
     * Same as the first constructor but also takes the id, so a record with an existing id can be
     * rebuilt with all its values, including justSync and importo.
     */
    public Fattura(int id, int numeroScontrino, int idPuntoVendita, int idPuntoCassa, int idCassiere,
                   long numeroFattura, int idCliente, String serieFattura, String dataFattura,
                   int justSync, long idVenban, double importo, String listOfVenbanId,
                   int rfPrinted, int idPagamentoFTPA, int fatturaDiretta, String oraFattura,
                   int proforma, int splitPayment, FtPaData ftPaData, String note, boolean notaCredito) {

        this.id = id;
        this.numeroScontrino = numeroScontrino;
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
        this.idCassiere = idCassiere;
        this.numeroFattura = numeroFattura;
        this.idCliente = idCliente;
        this.serieFattura = serieFattura;
        this.dataFattura = dataFattura;
        this.justSync = justSync;
        this.idVenban = idVenban;
        this.importo = importo;
        this.listOfVenbanId = listOfVenbanId;
        this.rfPrinted = rfPrinted;
        this.idPagamentoFTPA = idPagamentoFTPA;
        this.fatturaDiretta = fatturaDiretta;
        this.oraFattura = oraFattura;
        this.proforma = proforma == 1;
        this.splitPayment = splitPayment == 1;
        this.ftPaData = ftPaData;
        this.note = note;
        this.notaCredito = notaCredito;
    }

    /**
     * Takes neither importo nor justSync, and idVenban comes after splitPayment instead of after
     * justSync as in the other two. importo keeps its default of 0.0 until setImporto is called.
     */
    public Fattura(int id, int numeroScontrino, int idPuntoVendita, int idPuntoCassa, int idCassiere,
                   long numeroFattura, int idCliente, String serieFattura, String dataFattura,
                   String listOfVenbanId, int rfPrinted, int idPagamentoFTPA, int fatturaDiretta, String oraFattura,
                   int proforma, int splitPayment, long idVenban, FtPaData ftPaData, String note, boolean notaCredito) {

        this.id = id;
        this.numeroScontrino = numeroScontrino;
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
        this.idCassiere = idCassiere;
        this.numeroFattura = numeroFattura;
        this.idCliente = idCliente;
        this.serieFattura = serieFattura;
        this.dataFattura = dataFattura;
        this.listOfVenbanId = listOfVenbanId;
        this.rfPrinted = rfPrinted;
        this.idPagamentoFTPA = idPagamentoFTPA;
        this.fatturaDiretta = fatturaDiretta;
        this.oraFattura = oraFattura;
        this.proforma = proforma == 1;
        this.splitPayment = splitPayment == 1;
        this.idVenban = idVenban;
        // A record built through this constructor always starts with justSync at 0.
        this.justSync = 0;
        this.ftPaData = ftPaData;
        this.note = note;
        this.notaCredito = notaCredito;
    }

    /**
     * Puts the keys in a fixed order and returns the object. Any exception inside the try, for
     * example a NullPointerException when ftPaData, its RiferimentoAmministrativo or its
     * RiferimentoContratto is null, prints the stack trace and makes the method return null, so
     * callers must check the result. importo, justSync and rfPrinted are not written.
     */
    public JSONObject fatturaToJSONObject() {
        JSONObject fatturaJsonObj = new JSONObject();

        try {
            fatturaJsonObj.put("id", getId());
            fatturaJsonObj.put("numero_scontrino", getNumeroScontrino());
            fatturaJsonObj.put("id_punto_vendita", getIdPuntoVendita());
            fatturaJsonObj.put("id_punto_cassa", getIdPuntoCassa());
            fatturaJsonObj.put("id_cassiere", getIdCassiere());
            fatturaJsonObj.put("numero_fattura", getNumeroFattura());
            fatturaJsonObj.put("serie_fattura", getSerieFattura());
            fatturaJsonObj.put("data_fattura", getDataFattura());
            fatturaJsonObj.put("id_cliente", getIdCliente());
            fatturaJsonObj.put("list_of_venban_id", getListOfVenbanId());
            // With org.json, putting a null value removes the key. If setVenbanFattRiep was never
            // called, the output has no venban_fatt_riep key; the same applies to venbanRows and
            // to any null string such as note.
            fatturaJsonObj.put("venban_fatt_riep", getVenbanFattRiep());
            fatturaJsonObj.put("id_pagamento", getIdPagamentoFTPA());
            fatturaJsonObj.put("fattura_diretta", getFatturaDiretta());
            fatturaJsonObj.put("ora_fattura", getOraFattura());
            // Booleans are written as integers: true becomes 1 and false becomes 0. split_payment
            // and notaCredito follow the same rule.
            fatturaJsonObj.put("proforma", getProforma() ? 1 : 0);
            fatturaJsonObj.put("split_payment", isSplitPayment() ? 1 : 0);
            // These lines each walk from ftPaData to a nested reference, so all three objects must
            // be non-null for the method to return anything but null.
            fatturaJsonObj.put("rifamm", getFtPaData().getRiferimentoAmministrativo().getRiferimento());
            fatturaJsonObj.put("tipo_contratto", getFtPaData().getRiferimentoContratto().getTipoContratto());
            fatturaJsonObj.put("identificativo_contratto", getFtPaData().getRiferimentoContratto().getIdentificativoContratto());
            fatturaJsonObj.put("data_contratto", getFtPaData().getRiferimentoContratto().getDataContratto());
            fatturaJsonObj.put("codice_commessa_convenzione", getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione());
            fatturaJsonObj.put("cig", getFtPaData().getRiferimentoContratto().getCig());
            fatturaJsonObj.put("cup", getFtPaData().getRiferimentoContratto().getCup());
            fatturaJsonObj.put("note", getNote());
            fatturaJsonObj.put("id_venban", getIdVenban());
            // Unlike most keys, venbanRows and notaCredito are written in camelCase, so readers of
            // this JSON must use these exact spellings.
            fatturaJsonObj.put("venbanRows", getVenbanRows());
            fatturaJsonObj.put("notaCredito", isNotaCredito() ? 1 : 0);

            return fatturaJsonObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isNotaCredito() {
        return notaCredito;
    }

    public String getNote() {
        return note;
    }

    /**
     * Returns the same field as isProforma. Both read the boolean that the constructor set from
     * proforma == 1 or that setProforma stored.
     */
    public boolean getProforma() {
        return proforma;
    }

    public String getOraFattura() {
        return oraFattura;
    }

    public int getFatturaDiretta() {
        return fatturaDiretta;
    }

    public int getIdPagamentoFTPA() {
        return idPagamentoFTPA;
    }

    public int getRfPrinted() {
        return rfPrinted;
    }

    /**
     * Returns the stored array itself, so changes made through the returned reference appear in
     * later JSON output.
     */
    public JSONArray getVenbanFattRiep() {
        return venbanFattRiep;
    }

    public void setVenbanFattRiep(JSONArray venbanFattRiep) {
        this.venbanFattRiep = venbanFattRiep;
    }

    public String getListOfVenbanId() {
        return listOfVenbanId;
    }

    public JSONArray getVenbanRows() {
        return venbanRows;
    }

    public void setVenbanRows(JSONArray venbanRows) {
        this.venbanRows = venbanRows;
    }

    public double getImporto() {
        return importo;
    }

    public long getIdVenban() {
        return idVenban;
    }

    public int getJustSync() {
        return justSync;
    }

    public int getId() {
        return id;
    }

    public int getNumeroScontrino() {
        return numeroScontrino;
    }

    public int getIdPuntoVendita() {
        return idPuntoVendita;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public long getNumeroFattura() {
        return numeroFattura;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public String getSerieFattura() {
        return serieFattura;
    }

    public String getDataFattura() {
        return dataFattura;
    }

    public FtPaData getFtPaData() {
        return ftPaData;
    }

    public boolean isSplitPayment() {
        return splitPayment;
    }

    /**
     * This setter is the only way to give importo a value on a record built with the third
     * constructor.
     */
    public void setImporto(double importo) {
        this.importo = importo;
    }

    public boolean isProforma() {
        return proforma;
    }

    /**
     * Lets a record built with the first constructor, where id is 0, receive its id later;
     * fatturaToJSONObject writes whatever value is current.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setNumeroScontrino(int numeroScontrino) {
        this.numeroScontrino = numeroScontrino;
    }

    public void setIdPuntoVendita(int idPuntoVendita) {
        this.idPuntoVendita = idPuntoVendita;
    }

    public void setIdPuntoCassa(int idPuntoCassa) {
        this.idPuntoCassa = idPuntoCassa;
    }

    public void setIdCassiere(int idCassiere) {
        this.idCassiere = idCassiere;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public void setJustSync(int justSync) {
        this.justSync = justSync;
    }

    public void setRfPrinted(int rfPrinted) {
        this.rfPrinted = rfPrinted;
    }

    public void setIdPagamentoFTPA(int idPagamentoFTPA) {
        this.idPagamentoFTPA = idPagamentoFTPA;
    }

    public void setFatturaDiretta(int fatturaDiretta) {
        this.fatturaDiretta = fatturaDiretta;
    }

    public void setNumeroFattura(long numeroFattura) {
        this.numeroFattura = numeroFattura;
    }

    public void setIdVenban(long idVenban) {
        this.idVenban = idVenban;
    }

    public void setSerieFattura(String serieFattura) {
        this.serieFattura = serieFattura;
    }

    public void setDataFattura(String dataFattura) {
        this.dataFattura = dataFattura;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setListOfVenbanId(String listOfVenbanId) {
        this.listOfVenbanId = listOfVenbanId;
    }

    public void setOraFattura(String oraFattura) {
        this.oraFattura = oraFattura;
    }

    /**
     * Takes a boolean directly, bypassing the == 1 conversion the constructors apply.
     */
    public void setProforma(boolean proforma) {
        this.proforma = proforma;
    }

    public void setSplitPayment(boolean splitPayment) {
        this.splitPayment = splitPayment;
    }

    public void setNotaCredito(boolean notaCredito) {
        this.notaCredito = notaCredito;
    }

    public void setFtPaData(FtPaData ftPaData) {
        this.ftPaData = ftPaData;
    }
}
