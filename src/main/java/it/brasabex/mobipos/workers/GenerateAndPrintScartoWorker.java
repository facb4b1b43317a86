/*
 * Saves the items currently on the counter as a waste (scarto) record, then prints a waste report
 * on the till's configured printer, with the work done off the UI thread. onPreExecute shows a
 * progress dialog. doInBackground builds the record from the counter's sale rows and stores it
 * through DBHandler; only if storing succeeds does it pick a printer class by the till's
 * waste-report model. onPostExecute dismisses the dialog and turns the reply into a message: null
 * means nothing was saved, and non-null means the record exists and only printing may have failed.
 */
package it.brasabex.mobipos.workers;

import android.os.AsyncTask;
import android.view.View;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoCausale;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.mobipos.models.products.Uom;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

public class GenerateAndPrintScartoWorker extends AsyncTask<Void,Void, ReplyPacketData> {
    private final IBanco iBanco;
    private final ScartoCausale scartoCausale;
    private final PuntoCassa puntoCassa;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it is null until execute() runs.
     */
    private CustomProgressDialog pd;

    public GenerateAndPrintScartoWorker(IBanco iBanco, ScartoCausale scartoCausale, PuntoCassa puntoCassa, Cassiere cassiere) {
        this.iBanco = iBanco;
        this.dbHandler = DBHandler.getInstance(iBanco.getMContext());
        this.scartoCausale = scartoCausale;
        this.puntoCassa = puntoCassa;
        this.cassiere = cassiere;
    }

    @Override
    public void onPreExecute(){
        pd = new CustomProgressDialog(iBanco.getMContext());
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrintReportScarto);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... voids) {
        // Records whether the record reached the database, so the catch block can tell a failed
        // save (null result) from a failure while printing (error reply).
        boolean saved = false;
        try {
            // Header with id 0, the cashier's id and name and today's date; the rows are attached
            // below before the save.
            Scarto scarto = new Scarto(0L, cassiere.getId(),
                    DateController.internToday(),
                    0, cassiere.getNominativo(),
                    scartoCausale);
            ArrayList<ScartoRiga> rows = new ArrayList<>();
            for (RigaVenditaAbstract riga : iBanco.getRows()) {
                // Only sale rows are copied; any other kind of counter row is left out of the
                // waste record.
                if(riga.isRowVendita()){
                    Uom um = dbHandler.getUomFromProductId(riga.getIdProdotto());
                    // When the product has no unit of measure, the row gets an empty unit code and
                    // unit id 0 instead of failing.
                    ScartoRiga sr = new ScartoRiga(0L, riga.getIdProdotto(),
                            riga.getDescrizioneProdotto(),
                            um != null ? um.getCodice() : "",
                            um != null ? um.getId() : 0,
                            riga.getQty(), riga.getTotale(),
                            riga.getTipo());
                    rows.add(sr);
                }
            }
            scarto.setRigheScarto(rows);
            // Printing is tried only after newScarto reports success; on false the method returns
            // null and onPostExecute shows the save-failed message.
            if(dbHandler.newScarto(scarto)){
                saved = true;
                ModelPrinter mp = puntoCassa.getModelloScarto();
                //Creo il log
                MainLogger.getInstance(iBanco.getMContext()).writeLog(cassiere, "Generata operazione di scarto.");
                //Stampa lo scontrino
                switch ((ModelloScarto) mp.getModello()){
                    case EPSONFP81:
                        return EpsonFP81IIPrinter.getInstance(mp.getIp(), iBanco.getMContext()).stampaMovimentoScarto(scarto,cassiere);

                    case KOZENPRINTER:
                    case TERMICA80:
                        return new TermicPrinter(iBanco.getMContext(), mp).stampaReportScarto(scarto,cassiere);

                    case AXONSF20:
                    case AXONSERVICE:
                    case AXONDCRFISCAL:
                        return new SF20Printer(iBanco.getMContext(),mp).PrintReportScarto(scarto,cassiere);

                    case RCHPRINTF:
                        return RCHPrinter.getInstance(mp.getIp(), iBanco.getMContext()).PrintReportScarto(scarto,cassiere);

                    // A model with no printer branch still counts as saved and returns a reply
                    // with code 0 and an empty message instead of printing.
                    default:
                        return new TermicReplyPacketData(0,"");
                }
            }else return null;
        }catch (Exception e){
            // An exception before or during saving gives null, the same outcome as a refused save;
            // after saving it gives code -2 carrying the exception text, which onPostExecute shows
            // as a print error.
            return saved ? new TermicReplyPacketData(-2, iBanco.getMContext().getString(R.string.errorExceptionMsg, e.getMessage())) : null;
        }
    }

    @Override
    public void onPostExecute(ReplyPacketData rep){
        if(pd.isShowing())
            pd.dismiss();

        // The counter's loaded movements are reset only when the user dismisses a message about a
        // saved record; the save-failed message gets no listener, so the counter is left as it
        // was.
        View.OnClickListener ocl = view -> iBanco.resetMovimentiLoaded();
        if(rep == null)
            MessageController.generateMessage(iBanco.getMContext(),
                    DialogType.ERROR, R.string.scarto5);
        else{
            if(!rep.isSuccess())
                MessageController.generateMessage(iBanco.getMContext(),
                        DialogType.ERROR, iBanco.getMContext().getString(R.string.scarto9)  + "\n" + rep.getErrorMessage(), ocl);
            else MessageController.generateMessage(iBanco.getMContext(),
                    DialogType.SUCCESS, R.string.scarto4, ocl);
        }
    }
}
