/*
 * Holds a fidelity card holder's personal data, consent values and point totals as a serializable
 * record filled entirely by one constructor. Most fields can be changed through setters, but id,
 * idProfilo and numCard stay fixed once built. Points are kept as two running totals, taken and
 * used, each with its own date string. The balance is derived from them on each call rather than
 * stored.
 */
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
    /**
     * The three accept fields are kept as the integers given, not as booleans, and no value is
     * checked or mapped here.
     */
    private int acceptCommerciale;
    private int acceptPromozionale;
    private int acceptLoyalty;
    private String sesso;
    private int id;
    private int idProfilo;
    /**
     * puntiUsati and puntiPresi are separate totals. Neither setter touches the other total or its
     * date, so updating a total leaves its date as it was.
     */
    private int puntiUsati;
    private int puntiPresi;
    private String dataPuntiUsati;
    private String dataPuntiPresi;

    /**
     * The parameters run in a different order from the field declarations: an int id, then fifteen
     * Strings, then seven ints. A swapped positional argument therefore still compiles, so match
     * each argument to the parameter names here, not to the field list.
     */
    public Fidelity(int id, String nome, String cognome, String sesso, String dataNascita, String indirizzo, String cap, String city,
                    String provincia, String phone, String email, String professione, String note, String numCard, String dataPuntiUsati,
                    String dataPuntiPresi, int countryId, int idProfilo, int puntiUsati, int puntiPresi,
                    int acceptCommerciale, int acceptPromozionale, int acceptLoyalty) {
        this.id = id;
        this.nome = nome;
        this.cognome = cognome;
        this.sesso = sesso;
        this.dataNascita = dataNascita;
        this.indirizzo = indirizzo;
        this.cap = cap;
        this.city = city;
        this.provincia = provincia;
        this.phone = phone;
        this.email = email;
        this.professione = professione;
        this.note = note;
        this.numCard = numCard;
        this.dataPuntiUsati = dataPuntiUsati;
        this.dataPuntiPresi = dataPuntiPresi;
        this.countryId = countryId;
        this.idProfilo = idProfilo;
        this.puntiUsati = puntiUsati;
        this.puntiPresi = puntiPresi;
        this.acceptCommerciale = acceptCommerciale;
        this.acceptPromozionale = acceptPromozionale;
        this.acceptLoyalty = acceptLoyalty;
    }

    /**
     * numCard has no setter, so the card number stays as constructed.
     */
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

    /**
     * There is no setter for id or idProfilo, so a record with another identity or profile needs a
     * new object.
     */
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

    /**
     * I punti presi meno quelli usati.
     */
    public int getPuntiDisponibli() {
        // Computed on each call from the two totals, so it reflects any setter change at once.
        // Example: 150 taken and 40 used gives 110. If more points were used than taken, the
        // result is negative, since nothing clamps it.
        return puntiPresi - puntiUsati;
    }

    /**
     * The dates are plain strings passed through unchanged; no format is parsed or checked here.
     */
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
