/*
 * Sends a booking to the web service in the background, either creating it or editing it, and can
 * repeat this once per day over the booking's date range. Each booking the server accepts is then
 * copied into the local database. onPreExecute shows a progress dialog, doInBackground gets a
 * token and posts one JSON body per booking built by createBooking, and onPostExecute dismisses
 * the dialog and reports to the IOperation callback. A rejected request does not stop the run: its
 * error is stored in errorList under its start date, turned into text by getErrore, and shown when
 * the task finishes.
 */
package it.brasabex.mobipos.workers.anagrafica.booking;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrEditBookingWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final BookingOnline booking;
    private final IOperation iOperation;
    private CustomProgressDialog pd;
    /**
     * Maps a booking start date string to its error text. A failed request writes here and
     * onPostExecute reads it, so two requests with the same date would share one entry.
     */
    private final HashMap<String, String> errorList;
    /**
     * When true, doInBackground sends one booking per day from the start date instead of a single
     * booking.
     */
    private final boolean creaMore ;

    public NewOrEditBookingWorker(Context context, Cassiere cassiere, BookingOnline booking, IOperation iOperation ) {
        // Defaults to a single booking rather than one per day.
        this(context,cassiere,booking,iOperation,false);
    }

    public NewOrEditBookingWorker(Context context, Cassiere cassiere, BookingOnline booking, IOperation iOperation, boolean creaMore) {
        this.mContext = context;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(context);
        this.booking = booking;
        this.iOperation = iOperation;
        this.errorList = new HashMap<>();
        this.creaMore = creaMore;
    }


    @Override
    protected void onPreExecute() {
        this.pd = new CustomProgressDialog(mContext);
        this.pd.setTitle(R.string.waiting);
        this.pd.setMessage(R.string.loading);
        this.pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // Returns -3 when there is no connection. Returns -2 when the activation data, point
            // of sale or token is missing, or when anything throws. Returns 200 once all requests
            // were sent, even if some of them were rejected.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                PuntoCassa pc = MobiPOSApplication.getPc(mContext);
                if (ao == null || pc == null)
                    return -2;

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                if (token != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", token);
                    // A positive id means the booking already exists on the server, so the edit
                    // path is used and the id goes into the body; otherwise the new path is used.
                    boolean isUpdate =  booking.getId() > 0;
                    final String path = "/ws/punto-cassa-api.php/bookings/edit";
                    if(creaMore){
                        Date startDate = DateController.getInternationalPatternData().parse(this.booking.getDataInizio());
                        Date endDate = DateController.getInternationalPatternData().parse(this.booking.getDataFine());
                        int daysBetween = DateController.timesBetween(startDate,endDate, 6);
                        Calendar start = Calendar.getInstance();
                        start.setTime(startDate);
                        // Example: with a count of 3 and start day D, the loop sends bookings
                        // starting on D, D+1 and D+2. Only the first keeps the original id, so an
                        // existing booking is edited for the first day and the following days are
                        // created as new ones.
                        for(int i =0; i<daysBetween ; i++){
                            String dataInizio = DateController.formatToInternationalData(start.getTime());
                            BookingOnline book = new BookingOnline(i==0 ? booking.getId():0l,booking,dataInizio);
                            boolean isUpdateMore =  book.getId() > 0;
                            JSONObject jref = createBooking(book,ao);
                            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + (isUpdateMore ? path:"/ws/punto-cassa-api.php/bookings/new"), jref, headers);
                            // For a new booking, the server-assigned id from the response field
                            // bookingId is copied into the local record, so later edits of that
                            // record go to the edit path.
                            if (response.getHttpCode() == 200)
                                dbHandler.newOrEditBooking(isUpdateMore ? book : new BookingOnline(response.getJsonObject().getLong("bookingId"),book));
                            else
                                errorList.put(dataInizio,getErrore(book,response.getHttpCode()));
                            // Advances the calendar by one day after each request, whether or not
                            // it succeeded.
                            start.add(Calendar.DATE,1);
                        }
                    }else {
                        JSONObject jref = createBooking(booking,ao);
                        HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + (isUpdate ? path:"/ws/punto-cassa-api.php/bookings/new"), jref, headers);
                        if (response.getHttpCode() == 200)
                            dbHandler.newOrEditBooking(!isUpdate ? new BookingOnline(response.getJsonObject().getLong("bookingId"),booking) : booking);
                        else
                            errorList.put(booking.getDataInizio(),getErrore(booking,response.getHttpCode()));
                    }
                    // Posted after all requests whatever their outcome, so screens listening on
                    // the event bus reload what was saved.
                    EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, false).toString()));
                    return 200;
                } else
                    return -2;
            } else
                return -3;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Integer response) {
        if (this.pd.isShowing())
            this.pd.dismiss();

        // Only codes other than 0 and 200 reach here, that is the -2 and -3 results of
        // doInBackground, and the callback receives that code.
        if(response != 0 && response != 200){
            //ERRORE GENERICO
            MessageController.generateMessage(this.mContext, DialogType.ERROR, R.string.warning, R.string.generic_error, view -> this.iOperation.completeOperation(response,""));
        }else{
            // In single mode the only possible error entry is keyed by the booking's start date,
            // so it is fetched by that key and the callback gets -1 instead of 200.
            if(!creaMore){
                //Se ce stato un errore proviamo a spiegare
                if(!errorList.isEmpty())
                    MessageController.generateMessage(this.mContext, DialogType.ERROR, mContext.getString(R.string.warning), errorList.get(booking.getDataInizio()) , view -> this.iOperation.completeOperation(-1,""));
                else
                    this.iOperation.completeOperation(response,"");
            }else {
                //Se ce stato un errore proviamo a spiegare
                if(!errorList.isEmpty()){
                    // Builds one line per failed day: the date in the current display pattern, a
                    // colon, and the text from getErrore, which already ends in a comma and
                    // newline. The callback still receives 200 afterwards.
                    StringBuilder message = new StringBuilder(mContext.getString(R.string.errorListBooking));
                    for (String key:errorList.keySet()) {
                        message.append(DateController.getInstance(mContext).toCurrentPatternData(key)).append(" : ").append(errorList.get(key));
                    }

                    MessageController.generateMessage(this.mContext, DialogType.SUCCESS, mContext.getString(R.string.warning), message.toString().trim(), view -> this.iOperation.completeOperation(response,""));
                }else
                    this.iOperation.completeOperation(response,"");
            }
        }
    }

    /**
     * Turns a response code into a localized message. 200 and 0 give an empty text, while 409 and
     * -8 pick the conflict wording depending on whether the booking has tables. Every result ends
     * with a comma and newline so it can be listed.
     */
    private String getErrore(BookingOnline booking, int resp) {
        String error = "";
        switch (resp) {
            case 404:
                error = mContext.getString(R.string.notFoundBooking);
                break;
            case 200:
                break;
            case -8:
            case 409:
                error = mContext.getString(booking.getIdTavoli().isEmpty() ? R.string.alreadyExistBookingNoTav : R.string.alreadyExistBooking);
                break;
            case 403:
            case -1:
                error = mContext.getString(R.string.noAuth);
                break;
            case -3:
                error = mContext.getString(R.string.connectivity_check);
                break;
            case 0:
                break;
            default:
                error =mContext.getString(R.string.generic_error);
                break;
        }

        return error + ",\n";
    }

    /**
     * Builds the request body. bookingId is only included for existing bookings, matching the edit
     * path the caller chose. sorgente is sent as the enum ordinal, so reordering that enum changes
     * the value sent. user is the cashier id and name joined by a dash.
     */
    private JSONObject createBooking(BookingOnline booking, ActivationObject ao) throws JSONException {
        JSONObject jref = new JSONObject();
        jref.put("authCode", ao.getDbName());
        if(booking.getId() > 0)
            jref.put("bookingId", booking.getId());
        jref.put("fromDate",booking.getDataInizio());
        jref.put("fromHour",booking.getOraInizio());
        jref.put("toDate",booking.getDataFine());
        jref.put("toHour",booking.getOraFine());
        jref.put("idCliente",booking.getIdCliente());
        jref.put("coperti",booking.getCoperti());
        jref.put("note",booking.getNote());
        jref.put("hexColor", booking.getColor());
        jref.put("phone",booking.getCellulare());
        jref.put("user",this.cassiere.getId()+" - "+this.cassiere.getNominativo());
        jref.put("tavoli",booking.getIdTavoliJs());
        jref.put("acconto",booking.getAcconto());
        jref.put("sorgente",booking.getSorgente().ordinal());
        jref.put("ext_stato",booking.getStatoExtVal() );
        jref.put("idPuntoVendita",ao.getIdPuntoVendita());
        return jref;
    }
}
