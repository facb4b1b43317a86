package it.brasabex.mobipos.models.anagrafica;


public class Cliente implements java.io.Serializable {

    private boolean splitPayment;
    private int id;
    private int pagamentoDefault;
    private String descrizione;
    private String cf;
    private String piva;
    private boolean note;
    private String tipoSoggetto;
    private String codiceDestinatario;
    private String ragioneSociale;
    private String nome;
    private String cognome;
    private boolean indirizzo;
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

    public boolean getNote() {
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

    public boolean getIndirizzo() {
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
