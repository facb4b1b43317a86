/*
 * Prints a copy or a courtesy receipt of a stored sale on this till's configured printer, on a
 * background thread with a progress dialog shown. doInBackground picks the printer class from the
 * printer model and the print kind from typeOperation, then returns that printer's reply.
 * onPostExecute turns the reply into one completeOperation call: 0 on success, or -1 with a
 * message.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.utils.TreeNode;

public class StampaRapidaWorker extends AsyncTask<Void, Void, ReplyPacketData> {
    private CustomProgressDialog pd;
    private final Context mContext;
    private final Cassiere cassiere;
    private final Venban venban;
    /**
     * 0 asks for a copy of the receipt and 1 for a courtesy receipt. For the TERMICA and KOZEN
     * models any value other than 0 prints the courtesy receipt; for the other models a value
     * other than 0 or 1 prints nothing.
     */
    private final int typeOperation;
    private final IOperation operation;
    private final DBHandler dbHandler;

    public StampaRapidaWorker(Context context, Cassiere cassiere, Venban venban, int typeOperation, IOperation operation) {
        this.mContext = context;
        this.typeOperation = typeOperation;
        this.operation = operation;
        this.cassiere = cassiere;
        this.venban = venban;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    protected ReplyPacketData doInBackground(Void... voids) {
        PuntoCassa mPuntoCassa = MobiPOSApplication.getPc(mContext);
        PuntoVendita mPuntoVendita = MobiPOSApplication.getPv(mContext);
        ModelPrinter printer = mPuntoCassa.getModelloEcr();
        // This default reply is returned unchanged when nothing is printed: the
        // getNoEscludiFiscale check fails, the model has no branch below, or typeOperation has no
        // case.
        ReplyPacketData reply = new TermicReplyPacketData(0, "");
        if (dbHandler.getNoEscludiFiscale(venban.getId())) {
            try {
                // The model is cast to ModelloEcr, and a failed cast or any error thrown by a
                // printer call is caught below and turns into a null result.
                switch ((ModelloEcr) printer.getModello()) {
                    case AXONSF20:
                    case AXONSERVICE:
                    case AXONDCRFISCAL:
                        SF20Printer sf20Printer = new SF20Printer(mContext, printer);
                        // The AXON branch reads the sale rows from the database for both print
                        // kinds; the Epson and RCH branches pass only the sale.
                        TreeNode<VenbanRow> venbanSF20Rows = dbHandler.getVenbanRowsBy(venban.getId());
                        switch (typeOperation) {
                            case 0:
                                reply = sf20Printer.stampaCopiaScontrinoNonFiscale(venban, venbanSF20Rows);
                                break;
                            case 1:
                                reply = sf20Printer.stampaScontrinoCortesia(venbanSF20Rows, venban, cassiere);
                                break;
                        }
                        break;
                    case TERMICA57:
                    case TERMICA80:
                    case KOZENPRINTER:
                        TermicPrinter termicPrinter = new TermicPrinter(mContext, printer);
                        switch (typeOperation) {
                            case 0:
                                TreeNode<VenbanRow> venbanTermicRows = dbHandler.getVenbanRowsBy(venban.getId());
                                // When launchTallonTermica is true, the copy is printed as a
                                // receipt with the sale's fidelity record. Otherwise a fiscal
                                // receipt is rebuilt from the sale's cashier, its four payment
                                // values and its returned-goods payment.
                                if (launchTallonTermica(mPuntoCassa))
                                    reply = termicPrinter.stampaRicevuta(venbanTermicRows, venban, cassiere, dbHandler.getFidelityFromFidelityId(venban.getVenbanFidelity().getIdFidelity(), false), null);
                                else if (dbHandler.getNoEscludiFiscale(venban.getId()))
                                    reply = termicPrinter.stampaScontrinoFiscale(new ItemFiscaleStampa(dbHandler.getCassiereSync(venban.getIdCassiere(), null, false), mPuntoCassa, mPuntoVendita, venban, venbanTermicRows, venban.getScontrinoParlante(), dbHandler.getFidelityFromFidelityId(venban.getVenbanFidelity().getIdFidelity(), false), venban.getPaga1(), venban.getPaga2(), venban.getPaga3(), venban.getPaga4(), venban.getPagaResoMerce(), null, null, null, "", null));
                                break;
                            default:
                                reply = termicPrinter.stampaScontrinoCortesia(venban, cassiere);
                                break;
                        }
                        break;
                    case EPSONFP81:
                        switch (typeOperation) {
                            case 0:
                                // The Epson and RCH printers are obtained through getInstance with
                                // the till's IP address rather than built here.
                                reply = EpsonFP81IIPrinter.getInstance(mPuntoCassa.getIpAddress(), mContext).stampaCopiaScontrino(cassiere, venban);
                                break;
                            case 1:
                                reply = EpsonFP81IIPrinter.getInstance(mPuntoCassa.getIpAddress(), mContext).stampaCortesiaScontrino(cassiere, venban);
                                break;
                        }
                        break;
                    case RCHPRINTF:
                        switch (typeOperation) {
                            case 0:
                                reply = RCHPrinter.getInstance(mPuntoCassa.getIpAddress(), mContext).stampaCopiaScontrino(venban, cassiere);
                                break;
                            case 1:
                                reply = RCHPrinter.getInstance(mPuntoCassa.getIpAddress(), mContext).stampaScontrinoCortesia(venban, cassiere);
                                break;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result tells onPostExecute that an exception occurred, and the caller
                // then receives the generic error text.
                return null;
            }
        }
        return reply;
    }

    @Override
    protected void onPostExecute(ReplyPacketData result) {
        if (pd.isShowing()) {
            pd.dismiss();
        }
        // A reply that is not successful passes the printer's own error message to the caller with
        // code -1.
        if (result == null) operation.completeOperation(-1, mContext.getString(R.string.generic_error));
        else if (result.isSuccess()) operation.completeOperation(0, "");
        else operation.completeOperation(-1, result.getErrorMessage());
    }

    /**
     * Returns true only when getTallonBarcodeTermica() is above 0, the model id is above 0, and
     * ModelloEcr reports that model as thermal. For example, a setting of 1 with a non-thermal
     * model id gives false.
     */
    private boolean launchTallonTermica(PuntoCassa pc) {
        if (pc.getTallonBarcodeTermica() > 0 && pc.getIdModelloEcr() > 0) {
            return ModelloEcr.getModelloByID(pc.getIdModelloEcr()).isTermic();
        }
        return false;
    }
}
