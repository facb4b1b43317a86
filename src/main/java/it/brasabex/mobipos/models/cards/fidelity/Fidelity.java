package it.brasabex.mobipos.models.cards.fidelity;


public class Fidelity implements java.io.Serializable {

    private String numCard;
    private String nome;
    private String cognome;
    private String dataNascita;
    private String indirizzo;
    private String city;
    private String cap;
    private String provincia;
    private String professione;
    private int countryId;
    private String phone;
    private String email;
    private String note;
    private int acceptCommerciale;
    private int acceptPromozionale;
    private int acceptLoyalty;
    private String sesso;
    private int id;
    private int idProfilo;
    private int puntiUsati;
    private int puntiPresi;
    private int puntiDisponibli;
    private String dataPuntiUsati;
    private String dataPuntiPresi;

    public String getNumCard() {
        return numCard;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getDataNascita() {
        return dataNascita;
    }

    public void setDataNascita(String dataNascita) {
        this.dataNascita = dataNascita;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getProfessione() {
        return professione;
    }

    public void setProfessione(String professione) {
        this.professione = professione;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getAcceptCommerciale() {
        return acceptCommerciale;
    }

    public void setAcceptCommerciale(int acceptCommerciale) {
        this.acceptCommerciale = acceptCommerciale;
    }

    public int getAcceptPromozionale() {
        return acceptPromozionale;
    }

    public void setAcceptPromozionale(int acceptPromozionale) {
        this.acceptPromozionale = acceptPromozionale;
    }

    public int getAcceptLoyalty() {
        return acceptLoyalty;
    }

    public void setAcceptLoyalty(int acceptLoyalty) {
        this.acceptLoyalty = acceptLoyalty;
    }

    public String getSesso() {
        return sesso;
    }

    public void setSesso(String sesso) {
        this.sesso = sesso;
    }

    public int getId() {
        return id;
    }

    public int getIdProfilo() {
        return idProfilo;
    }

    public int getPuntiUsati() {
        return puntiUsati;
    }

    public void setPuntiUsati(int puntiUsati) {
        this.puntiUsati = puntiUsati;
    }

    public int getPuntiPresi() {
        return puntiPresi;
    }

    public void setPuntiPresi(int puntiPresi) {
        this.puntiPresi = puntiPresi;
    }

    public int getPuntiDisponibli() {
        return puntiDisponibli;
    }

    public String getDataPuntiUsati() {
        return dataPuntiUsati;
    }

    public void setDataPuntiUsati(String dataPuntiUsati) {
        this.dataPuntiUsati = dataPuntiUsati;
    }

    public String getDataPuntiPresi() {
        return dataPuntiPresi;
    }

    public void setDataPuntiPresi(String dataPuntiPresi) {
        this.dataPuntiPresi = dataPuntiPresi;
    }
}
