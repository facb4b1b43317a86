package it.brasabex.mobipos.models.booking;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.SorgeteBooking;
import it.brasabex.mobipos.evalue.StatoBooking;
import it.brasabex.mobipos.evalue.StatoExtBooking;
import it.brasabex.utilslibrary.DateController;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A table booking as the cloud keeps it (bookings/list, the bookings of sync/checkupdates) and the
 * till stores it: who (prenotazione, its customer and phone), when (dates yyyy-MM-dd, hours HH:mm),
 * covers, tables, deposit, colour on the planner, where it was made and its platform state.
 */
public class BookingOnline implements java.io.Serializable {

    private long id;
    private String prenotazione;
    private String dataInizio;
    private String dataFine;
    private String oraInizio;
    private String oraFine;
    private int idCliente;
    private transient it.brasabex.mobipos.models.anagrafica.Cliente cliente;
    private int coperti;
    private String note;
    private String cellulare;
    private String color;
    private ArrayList<Long> idTavoli;
    private double acconto;
    private SorgeteBooking sorgente;
    private StatoExtBooking statoExt;
    private boolean arrived;

    /**
     * A booking as the cloud sends it (the keys the till posts to bookings/new, and "id").
     */
    public BookingOnline(JSONObject o) throws JSONException {
        this.id = o.has("id") ? o.getLong("id") : o.optLong("bookingId");
        this.prenotazione = o.optString("prenotazione", "");
        this.dataInizio = o.getString("fromDate");
        this.oraInizio = o.getString("fromHour");
        this.dataFine = o.optString("toDate", dataInizio);
        this.oraFine = o.optString("toHour", oraInizio);
        this.idCliente = o.optInt("idCliente");
        this.coperti = o.optInt("coperti");
        this.note = o.optString("note", "");
        this.cellulare = o.optString("phone", "");
        this.color = o.optString("hexColor", "");
        this.acconto = o.optDouble("acconto", 0);
        this.sorgente = SorgeteBooking.getByValue(o.optInt("sorgente"));
        this.statoExt = StatoExtBooking.getStato(o.optInt("ext_stato"), SorgeteBooking.PLATEFORM);
        this.idTavoli = new ArrayList<>();
        JSONArray tavoli = o.optJSONArray("tavoli");
        for (int i = 0; tavoli != null && i < tavoli.length(); i++)
            idTavoli.add(tavoli.getLong(i));
    }

    public BookingOnline(long id, int idCliente, int coperti, String oraInizio, String oraFine, String dataInizio, String dataFine,
                         String note, String cellulare, String color, SorgeteBooking sorgente, ArrayList<Long> idTavoli, double acconto) {
        this.id = id;
        this.prenotazione = "";
        this.idCliente = idCliente;
        this.coperti = coperti;
        this.oraInizio = oraInizio;
        this.oraFine = oraFine;
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
        this.note = note;
        this.cellulare = cellulare;
        this.color = color;
        this.sorgente = sorgente;
        this.statoExt = StatoExtBooking.CONFERMATO;
        this.idTavoli = idTavoli;
        this.acconto = acconto;
    }

    /**
     * The same booking under the id the cloud gave it.
     */
    public BookingOnline(long id, BookingOnline b) {
        this(id, b.idCliente, b.coperti, b.oraInizio, b.oraFine, b.dataInizio, b.dataFine, b.note, b.cellulare, b.color, b.sorgente,
                b.idTavoli, b.acconto);
        this.prenotazione = b.prenotazione;
        this.statoExt = b.statoExt;
    }

    /**
     * The same booking for the single day dataInizio (one booking a day of a range).
     */
    public BookingOnline(long id, BookingOnline b, String dataInizio) {
        this(id, b);
        this.dataInizio = dataInizio;
        this.dataFine = dataInizio;
    }

    /**
     * The keys the JSON constructor reads, with the booking's id.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("prenotazione", prenotazione);
        o.put("fromDate", dataInizio);
        o.put("fromHour", oraInizio);
        o.put("toDate", dataFine);
        o.put("toHour", oraFine);
        o.put("idCliente", idCliente);
        o.put("coperti", coperti);
        o.put("note", note);
        o.put("phone", cellulare);
        o.put("hexColor", color);
        o.put("acconto", acconto);
        o.put("sorgente", sorgente.ordinal());
        o.put("ext_stato", statoExt.getVal());
        o.put("tavoli", getIdTavoliJs());
        return o;
    }

    public long getId() {
        return id;
    }

    public ArrayList<Long> getIdTavoli() {
        return idTavoli;
    }

    public JSONArray getIdTavoliJs() {
        return new JSONArray(idTavoli);
    }

    public String getNote() {
        return note;
    }

    public double getAcconto() {
        return acconto;
    }

    public String getPrenotazione() {
        return prenotazione;
    }

    public void setPrenotazione(String prenotazione) {
        this.prenotazione = prenotazione;
    }

    public String getDataInizio() {
        return dataInizio;
    }

    public String getDataFine() {
        return dataFine;
    }

    public String getOraInizio() {
        return oraInizio;
    }

    public String getOraFine() {
        return oraFine;
    }

    public SorgeteBooking getSorgente() {
        return sorgente;
    }

    public StatoExtBooking getStatoExt() {
        return statoExt;
    }

    public void setStatoExt(StatoExtBooking statoExt) {
        this.statoExt = statoExt;
    }

    public String getStatoExtVal() {
        return String.valueOf(statoExt.getVal());
    }

    public String getCellulare() {
        return cellulare;
    }

    public int getCoperti() {
        return coperti;
    }

    public String getColor() {
        return color;
    }

    public int getIdCliente() {
        return idCliente;
    }

    /**
     * Whether the customer is seated: a table's bill holds the booking.
     */
    public boolean isArrived() {
        return arrived;
    }

    public void setArrived(boolean arrived) {
        this.arrived = arrived;
    }

    /**
     * A no-show at that time: not seated, its start passed, and not closed, cancelled or refused.
     */
    public boolean getNoShow(Date now) {
        if (arrived || statoExt == StatoExtBooking.CHIUSO || statoExt == StatoExtBooking.ELIMINATO || statoExt == StatoExtBooking.RIGETTATO)
            return false;
        try {
            return DateController.getInternationalPatterNoSec().parse(dataInizio + " " + oraInizio).before(now);
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * The states the booking may go to from its own (the moves UpdateStateBookingWorker allows for
     * a platform's booking; a till's booking goes back to open, is cancelled or is a no-show).
     */
    private int[] getStatiPossibili() {
        if (sorgente != SorgeteBooking.PLATEFORM)
            return new int[]{StatoBooking.ATTIVE.ordinal(), StatoBooking.ANNULLATE.ordinal(), StatoBooking.NO_SHOW.ordinal()};
        switch (statoExt) {
            case NO_CONFERMATO:
                return new int[]{StatoExtBooking.CONFERMATO.getVal(), StatoExtBooking.RIGETTATO.getVal(), StatoExtBooking.ELIMINATO.getVal()};
            case CONFERMATO:
                return new int[]{StatoExtBooking.ARRIVATO.getVal(), StatoExtBooking.NO_ARRIVATO.getVal(), StatoExtBooking.ELIMINATO.getVal()};
            case ARRIVATO:
                return new int[]{StatoExtBooking.ELIMINATO.getVal(), StatoExtBooking.CHIUSO.getVal()};
            default:
                return new int[]{StatoExtBooking.ELIMINATO.getVal()};
        }
    }

    /**
     * The names of getStatiPossibili, in its order, for the state picker.
     */
    public int getArrayStatoByCurrentStato() {
        if (sorgente != SorgeteBooking.PLATEFORM)
            return R.array.statoBookingMobipos;
        switch (statoExt) {
            case NO_CONFERMATO:
                return R.array.statoBookingNoConfermato;
            case CONFERMATO:
                return R.array.statoBookingConfermato;
            case ARRIVATO:
                return R.array.statoBookingArrivato;
            default:
                return R.array.statoBookingFinale;
        }
    }

    /**
     * The state value for the position picked in getArrayStatoByCurrentStato.
     */
    public int getUpdateStatoByVal(int position) {
        return getStatiPossibili()[position];
    }

    /**
     * The customer of the booking, as DBHandler.getBooking finds it (an empty one when unknown).
     */
    public it.brasabex.mobipos.models.anagrafica.Cliente getCliente() {
        return cliente;
    }

    public void setCliente(it.brasabex.mobipos.models.anagrafica.Cliente cliente) {
        this.cliente = cliente;
    }
}
