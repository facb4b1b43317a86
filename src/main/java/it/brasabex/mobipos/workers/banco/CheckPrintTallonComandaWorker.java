/*
 * Prints "tallon" codes for a sale on the point of sale's invoice printer, then may send the
 * pending order onward before returning the printer reply. doInBackground loads the point-of-sale,
 * sales-point and activation data, gathers EliminaCode entries for the sale only when both table
 * and room have id 0, and dispatches to a driver chosen by printer model. onPostExecute closes the
 * dialog and either runs TrasmettiComandaWorker, then hands the print reply to IGenericResponse
 * when it answers, or hands the reply over at once. pc, pv and ao are set on the background thread
 * and read afterwards in onPostExecute.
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
import it.brasabex.mobipos.interfaces.banco.IGenericResponse;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemStampaComanda;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.workers.risto.TrasmettiComandaWorker;

import java.util.ArrayList;
import java.util.Arrays;

public class CheckPrintTallonComandaWorker extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private final IGenericResponse iGenericResponse;
    private final Tavolo tavolo;
    private final Venban venban;
    private final Cassiere cassiere;
    private final Sala sala;
    private final ArrayList<EliminaCode> eliminaCodes;
    private CustomProgressDialog pd;
    private PuntoCassa pc;
    private final DBHandler dbHandler;
    private PuntoVendita pv;
    private ActivationObject ao;

    public CheckPrintTallonComandaWorker(Context mContext, Tavolo tavolo, Sala sala, Venban venban, Cassiere c, IGenericResponse iGenericResponse) {
        this.mContext = mContext;
        this.iGenericResponse = iGenericResponse;
        this.tavolo = tavolo;
        this.venban = venban;
        this.cassiere = c;
        // Starts empty and is filled at most once, so it stays empty unless the table and room
        // condition in doInBackground holds.
        this.eliminaCodes = new ArrayList<>();
        this.sala = sala;
        dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingPrint);
        pd.show();
    }

    @Override
    public ReplyPacketData doInBackground(Void... voids) {
        try {
            pc = MobiPOSApplication.getPc(mContext);
            pv = MobiPOSApplication.getPv(mContext);
            ao = MobiPOSApplication.getAo(mContext);
            final ModelPrinter modelloFattura = pc.getModelloFattura();
            // Entries are fetched only for table id 0 and room id 0; any other table, or a null
            // table or room, prints nothing.
            if (tavolo != null && tavolo.getId() == 0 && sala != null && sala.getId() == 0)
                eliminaCodes.addAll(dbHandler.getEliminaCodeWithPunti(venban.getId()));
            if (eliminaCodes != null && !eliminaCodes.isEmpty()) {
                // The model is cast to ModelloFattura; a model not listed here falls out of the
                // switch to the code 0 reply.
                switch ((ModelloFattura) modelloFattura.getModello()) {
                    case AXONSERVICE:
                    case AXONDCRFISCAL:
                    case AXONSF20:
                        // The Axon and thermal drivers are built fresh for each print, while the
                        // RCH and Epson drivers come from getInstance keyed by the printer IP.
                        return new SF20Printer(mContext, modelloFattura).printTallonCode(eliminaCodes);
                    case RCHPRINTF:
                        return RCHPrinter.getInstance(modelloFattura.getIp(), mContext).printTallonCode(eliminaCodes);
                    case TERMICA80:
                    case KOZENPRINTER:
                        return new TermicPrinter(mContext, modelloFattura).printTallonCode(eliminaCodes);
                    case EPSONFP81:
                        return EpsonFP81IIPrinter.getInstance(modelloFattura.getIp(), mContext).printTallonCode(eliminaCodes);
                }
            }
            // No entries, or an unlisted model, gives a reply with code 0 and empty text, unlike
            // the null returned after an exception.
            return new TermicReplyPacketData(0, "");
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT TALLON - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
        // Reached only after an exception, so the callback then receives null.
        return null;
    }

    @Override
    public void onPostExecute(ReplyPacketData replyPacketData) {
        // pd is always created in onPreExecute, so it is not null here.
        if (pd.isShowing())
            pd.dismiss();

        // The database checks run only after the flag and id checks pass, and they run on the UI
        // thread; all of the conditions must hold before the order is sent.
        if (pc.getMetodoStampaComanda()
                && tavolo != null
                && tavolo.getId() == 0 && tavolo.getIdSala() == 0 &&
                (dbHandler.checkMovimentiRistoToTrasmit(tavolo) || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(tavolo))) {
            // The callback waits for TrasmettiComandaWorker and passes on the print reply, not the
            // transmission response; the same EliminaCode list goes into the ItemStampaComanda.
            new TrasmettiComandaWorker(mContext, new ItemStampaComanda(pc, pv, tavolo, sala, cassiere, ao, venban.getNumeroTicket(), false,
                    eliminaCodes, response -> {
                if (iGenericResponse != null)
                    iGenericResponse.result(replyPacketData);
            })).execute();
        } else if (iGenericResponse != null)
            iGenericResponse.result(replyPacketData);
    }
}
