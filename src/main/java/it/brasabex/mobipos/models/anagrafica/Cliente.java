/*
 * Builds a customer record from a JSON object with snake-case keys and then serves its fields,
 * almost all read-only; only id and pagamentoDefault have setters. Every field comes from
 * optString or optInt, so a missing key gives an empty string or 0, never null. That lets the
 * address helpers call isEmpty and concatenate without null checks. localita joins postcode, town
 * and province, and both address methods build on it: one returns a single line, the other splits
 * street and locality into fixed-width print lines.
 */
package it.brasabex.mobipos.models.anagrafica;

import java.util.ArrayList;

import org.json.JSONObject;


public class Cliente implements java.io.Serializable {

    private boolean splitPayment;
    private int id;
    private int pagamentoDefault;
    private String descrizione;
    private String cf;
    private String piva;
    private String note;
    private String tipoSoggetto;
    private String codiceDestinatario;
    private String ragioneSociale;
    private String nome;
    private String cognome;
    private String indirizzo;
    private String city;
    private String cap;
    private String provincia;
    private int countryId;
    private String pec;
    private String email;
    private String phone;
    private String fax;
    private String jsonRiferimenti;
    private int idListino;

    /**
     * A customer with no data yet.
     */
    public Cliente() {
        // Delegating with an empty object gives every string field "", every number 0 and
        // splitPayment false, so a blank customer can still go through the address helpers.
        this(new JSONObject());
    }

    /**
     * A customer as the customers table keeps it (clienti.json), one key a field in snake case.
     */
    public Cliente(JSONObject o) {
        this.id = o.optInt("id");
        this.descrizione = o.optString("descrizione");
        this.ragioneSociale = o.optString("ragione_sociale");
        this.nome = o.optString("nome");
        this.cognome = o.optString("cognome");
        this.cf = o.optString("cf");
        this.piva = o.optString("piva");
        this.indirizzo = o.optString("indirizzo");
        this.city = o.optString("city");
        this.cap = o.optString("cap");
        this.provincia = o.optString("provincia");
        this.countryId = o.optInt("country_id");
        this.pec = o.optString("pec");
        this.email = o.optString("email");
        this.phone = o.optString("phone");
        this.fax = o.optString("fax");
        this.codiceDestinatario = o.optString("codice_destinatario");
        this.tipoSoggetto = o.optString("tipo_soggetto");
        // Only the value 1 turns split payment on; 0, a missing key or any other number leaves it
        // off.
        this.splitPayment = o.optInt("split_payment") == 1;
        this.pagamentoDefault = o.optInt("pagamento_default");
        this.idListino = o.optInt("id_listino");
        this.note = o.optString("note");
        this.jsonRiferimenti = o.optString("json_riferimenti");
    }

    private String localita() {
        // Trimming keeps a blank cap or city from leaving a stray space between them, and the
        // province is added in brackets only when one is set. Example: cap "00100", city "Roma",
        // provincia "RM" gives "00100 Roma (RM)"; with provincia empty it gives "00100 Roma".
        return (cap + " " + city).trim() + (provincia.isEmpty() ? "" : " (" + provincia + ")");
    }

    /**
     * The address on one line; completo adds postcode, town and province.
     */
    public String getIndirizzoInfo(boolean completo) {
        // When completo is false, localita is empty and the street comes back alone. The comma
        // goes in only when both parts are non-empty: "Via Po 3" with "00100 Roma (RM)" gives "Via
        // Po 3, 00100 Roma (RM)", and an empty street gives just the locality.
        String localita = completo ? localita() : "";
        return indirizzo + (!indirizzo.isEmpty() && !localita.isEmpty() ? ", " : "") + localita;
    }

    /**
     * The address as printed lines no longer than larghezza: street, then postcode, town and
     * province.
     */
    public ArrayList<String> getIndirizzoInfoToPrintArray(int larghezza) {
        ArrayList<String> righe = new ArrayList<>();
        for (String riga : new String[]{indirizzo, localita()}) {
            // Cuts each line into chunks of exactly larghezza characters, without regard for word
            // boundaries; the last chunk holds the remainder, and an empty line adds no entry.
            // With larghezza 10, "Via Roma 12" becomes "Via Roma 1" and "2".
            for (int i = 0; i < riga.length(); i += larghezza) {
                righe.add(riga.substring(i, Math.min(riga.length(), i + larghezza)));
            }
        }
        return righe;
    }

    public boolean isSplitPayment() {
        return splitPayment;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPagamentoDefault(int pagamentoDefault) {
        this.pagamentoDefault = pagamentoDefault;
    }

    public int getPagamentoDefault() {
        return pagamentoDefault;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getCf() {
        return cf;
    }

    public String getPiva() {
        return piva;
    }

    public String getNote() {
        return note;
    }

    public String getTipoSoggetto() {
        return tipoSoggetto;
    }

    public String getCodiceDestinatario() {
        return codiceDestinatario;
    }

    public String getRagioneSociale() {
        return ragioneSociale;
    }

    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public String getCity() {
        return city;
    }

    public String getCap() {
        return cap;
    }

    public String getProvincia() {
        return provincia;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getPec() {
        return pec;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getJsonRiferimenti() {
        return jsonRiferimenti;
    }

    public int getIdListino() {
        return idListino;
    }
}
