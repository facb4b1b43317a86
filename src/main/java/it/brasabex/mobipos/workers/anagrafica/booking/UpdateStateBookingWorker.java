/*
 * Changes the state of a booking on the web service in the background, then deletes or updates the
 * local copy. For bookings whose source is PLATEFORM, doInBackground first checks that the move
 * from the current external state to the requested value is allowed. It also decides whether the
 * booking stays in the local database, and only then sends the request. onPostExecute dismisses
 * the progress dialog, writes a log line on success, and always hands the result code and a
 * message to the IOperation callback.
 */
package it.brasabex.mobipos.workers.anagrafica.booking;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.SorgeteBooking;
import it.brasabex.mobipos.evalue.StatoBooking;
import it.brasabex.mobipos.evalue.StatoExtBooking;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.users.Cassiere;

public class UpdateStateBookingWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final BookingOnline bookingOnline;
    private final IOperation iOperation;
    private final StatoBooking  statoBooking;
    private CustomProgressDialog pd;
    /**
     * Target state value sent to the server. For a PLATEFORM booking being closed, it is replaced
     * by the external CHIUSO value before sending.
     */
    private int valueStato;

    public UpdateStateBookingWorker(Context context, Cassiere cassiere, BookingOnline booking, IOperation iOperation) {
        // Defaults to closing the booking.
        this(context, cassiere, booking , StatoBooking.CHIUSE, StatoBooking.CHIUSE.ordinal() ,iOperation );
    }


    public UpdateStateBookingWorker(Context context, Cassiere cassiere, BookingOnline booking, int valueStato  ,IOperation iOperation) {
        // With no StatoBooking given, the value is used as the target external state and, for
        // PLATEFORM bookings, goes through the transition check.
        this(context, cassiere, booking , null, valueStato, iOperation);

    }

    public UpdateStateBookingWorker(Context context, Cassiere cassiere, BookingOnline booking, StatoBooking statoBooking, int valueStato, IOperation iOperation ) {
        this.mContext = context;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(context);
        this.bookingOnline = booking ;
        this.iOperation = iOperation;
        this.valueStato = valueStato;
        this.statoBooking =  statoBooking;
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
            ActivationObject ao = MobiPOSApplication.getAo(mContext) ;
            // A null booking skips the request and counts as success; onPostExecute then logs that
            // the state will be applied at the next sync.
            if(this.bookingOnline == null ) return 200;
            boolean remove = true;
            switch (this.bookingOnline.getSorgente()) {
                case PLATEFORM:
                    // Closing through CHIUSE skips the transition check below.
                    if(statoBooking != null && statoBooking.equals(StatoBooking.CHIUSE))
                        valueStato = StatoExtBooking.CHIUSO.getVal();
                    else{
                        //Controlliamo che il passaggio di stato sia consentito
                        switch (bookingOnline.getStatoExt()){
                            // Allowed moves: not confirmed to confirmed, rejected or deleted;
                            // confirmed to arrived, not arrived or deleted; arrived to deleted or
                            // closed; rejected, closed and not arrived only to deleted; deleted to
                            // nothing. Any other target returns -11 before a request is made.
                            case NO_CONFERMATO:
                                if(valueStato != StatoExtBooking.CONFERMATO.getVal() && valueStato != StatoExtBooking.RIGETTATO.getVal() && valueStato != StatoExtBooking.ELIMINATO.getVal())
                                    return -11;
                                break;
                            case CONFERMATO:
                                if(valueStato != StatoExtBooking.ARRIVATO.getVal()&& valueStato != StatoExtBooking.NO_ARRIVATO.getVal() && valueStato != StatoExtBooking.ELIMINATO.getVal())
                                    return -11;
                                break;
                            case ARRIVATO:
                                if(valueStato !=  StatoExtBooking.ELIMINATO.getVal() && valueStato != StatoExtBooking.CHIUSO.getVal())
                                    return -11;
                                break;
                            case RIGETTATO:
                            case CHIUSO:
                            case NO_ARRIVATO:
                                if(valueStato !=  StatoExtBooking.ELIMINATO.getVal())
                                    return -11;
                                break;
                            case ELIMINATO:
                                return -11;
                        }
                    }
                    //Negli stati finali la prenotazione resta in locale con lo stato aggiornato
                    switch (StatoExtBooking.getStato(valueStato,SorgeteBooking.PLATEFORM)){
                        case RIGETTATO:
                        case CHIUSO:
                        case NO_ARRIVATO:
                        case ELIMINATO:
                            remove = false;
                            break;
                        default:
                            break;
                    }
                    break;
            }

            // Bookings from other sources reach this point with remove still true, so a successful
            // update deletes them locally.
            HttpResponse resp = MobiAPIController.UpdateStatoBooking(this.mContext, this.cassiere, ao,valueStato, this.bookingOnline);
            // On any code other than 200 the local database is left unchanged and the code is
            // returned as it is.
            if(resp.getHttpCode() == 200){
                if(remove)
                    this.dbHandler.deleteBookingById(bookingOnline.getId());
                else if(this.bookingOnline.getSorgente().equals(SorgeteBooking.PLATEFORM)){
                    this.bookingOnline.setStatoExt(StatoExtBooking.getStato(valueStato,SorgeteBooking.PLATEFORM));
                    this.dbHandler.newOrEditBooking(this.bookingOnline);
                }
            }
            return resp.getHttpCode();
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }



    @Override
    protected void onPostExecute(Integer response) {
        if (this.pd.isShowing())
            this.pd.dismiss();

        // The message starts with the general update text and gets the reason appended; success
        // clears it to an empty string.
        String message =  mContext.getString(R.string.updateStatoBooking);
        switch (response) {
            case 200:
            case 0:
                if(bookingOnline == null)
                    MainLogger.getInstance(mContext).writeLog(this.cassiere,"UPDATE STATO BOOKING : null  --> "+valueStato+" | VERRA' AGGIORNATO AL MOMENTO DELL SYNC DEL VENBAN");
                else
                    MainLogger.getInstance(mContext).writeLog(this.cassiere,"AGGIORNATO STATO BOOKING : " + bookingOnline.getId() + " --> "  + valueStato);
                message = "";
                break;
            case 404:
                message += mContext.getString(R.string.notFoundBooking);
                break;
            case 403:
            case -1:
                message += mContext.getString(R.string.noAuth);
                break;
            case -3:
                message += mContext.getString(R.string.connectivity_check);
                break;
            // -11 is only returned after the null check, so the booking is present here to
            // describe its current and requested states.
            case -11:
                message += mContext.getString(R.string.cantChangeStautsBooking,bookingOnline.getStatoExt().getDesc(mContext), StatoExtBooking.getStato(valueStato,bookingOnline.getSorgente()).getDesc(mContext));
                break;
            default:
                message += mContext.getString(R.string.generic_error);
                break;
        }

        // The callback is always called, with an empty message on success and the composed message
        // otherwise; no dialog is shown here.
        this.iOperation.completeOperation(response,message);
    }

}
