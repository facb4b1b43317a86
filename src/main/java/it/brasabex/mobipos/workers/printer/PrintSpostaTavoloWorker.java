package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.booking.BookingOnline;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;

import java.util.ArrayList;

/**
 * Classe che si occupa della stampa dello spostamento del tavolo sulle stampanti comande
 */
public class PrintSpostaTavoloWorker extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private final Cassiere cassiere;
    private final PuntoCassa pc;
    private final Tavolo tavoloDestinazione;
    private final Tavolo tavoloSorgente;
    private final DBHandler dbHandler;
    private final int contoPartenza;
    private CustomProgressDialog pd;

    /**
     * contoPartenza is passed unchanged to every spostaTavoloTallon call; the destination account
     * is read from tavoloDestinazione.
     */
    public PrintSpostaTavoloWorker(Context mContext, Cassiere cassiere, PuntoCassa pc, Tavolo tavoloDestinazione, Tavolo tavoloSorgente, int contoPartenza) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.pc = pc;
        this.tavoloDestinazione = tavoloDestinazione;
        this.tavoloSorgente = tavoloSorgente;
        this.contoPartenza = contoPartenza;
        this.dbHandler = DBHandler.getInstance(mContext);

    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintReportScarto);
        pd.show();
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    public Void doInBackground(Void... params) {
        try {
            // Printing runs only when this till point has at least one command printer.
            // The booking move runs whether or not the list is empty. A bill moved from the
            // counter has no source table, and so no booking to move.
            ArrayList<StpComanda> stpComandas = dbHandler.getStpComande(pc.getId());
            if (!stpComandas.isEmpty()) {
                ArrayList<Integer> idStampanti = dbHandler.getIdSTPComande(tavoloDestinazione.getId(), tavoloDestinazione.getIdSala(), tavoloDestinazione.getnConto(), true);
                // Slips are printed only when the destination has printer ids and the till point's
                // getOpSpostaTavolo value is above zero. The booking move below does not depend on
                // this check.
                if (!idStampanti.isEmpty() && pc.getOpSpostaTavolo() > 0) { //devo stampare lo spostamento del tavolo / conto sulle stampanti
                    // Ids of zero or less are skipped. Each id is matched against every configured
                    // printer, so an id listed twice prints twice and an id with no match prints
                    // nothing.
                    for (int i = 0; i < idStampanti.size(); i++) {
                        //se il mio id è > di 0 devo stampare
                        if (idStampanti.get(i) > 0) {
                            StpComanda stc;
                            //ciclo tutte le stampanti
                            for (int j = 0; j < stpComandas.size(); j++) {
                                stc = stpComandas.get(j);
                                //se è quella giusta stampo
                                if (stc.getId() == idStampanti.get(i)) {
                                    TermicPrinter stpRT = new TermicPrinter(mContext, stc);
                                    stpRT.spostaTavoloTallon(cassiere, tavoloSorgente, tavoloDestinazione, contoPartenza);
                                }
                            }
                        }
                    }
                }
            }
            //se il tavolo che sto spostando ha una prenotazione assegnata
            if (tavoloSorgente != null && tavoloSorgente.currentBooking() > 0) {
                //provo a spostare la prenotazione; se l'operazione va a buon fine
                if (MobiAPIController.SpostaTavoloBooking(mContext, cassiere, tavoloDestinazione, tavoloSorgente.currentBooking()).getHttpCode() == 200) {
                    //prendo la prenotazione e aggiorno i tavoli
                    BookingOnline bookingOnline = dbHandler.getBooking(tavoloSorgente.currentBooking());
                    bookingOnline.getIdTavoli().clear(); //pulisco i tavoli prima (comunque ora ne può esistere uno solo)
                    // The cast is needed because the booking's table list holds Long values,
                    // and a plain int would autobox to Integer. The local booking is rewritten
                    // only after the server answered 200, so a refused move leaves it as it
                    // was.
                    bookingOnline.getIdTavoli().add((long) tavoloDestinazione.getId());
                    dbHandler.newOrEditBooking(bookingOnline); //rimetto la prenotazione nel database! :D
                }
            }
        } catch (Exception e) {
            // An exception from printing, the API call or the database ends the task at that
            // point. Later printers and the booking update are skipped, and onPostExecute shows no
            // error because it only closes the dialog.
            Log.e("PrintSpostaTavoloWorker", "Errore durante lo spostamento del tavolo", e);
            return null;
        }
        return null;
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param aVoid The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @Override
    public void onPostExecute(Void aVoid) {
        if (pd.isShowing())
            pd.dismiss();
    }
}
