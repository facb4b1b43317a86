/*
 * Runs a dialog where the cashier enters meal-voucher codes and converts each one, through the
 * Argentea Pagamento calls, into an electronic payment. Tapping the dematerialize button or
 * pressing Enter starts a DematerializzazioneWorker. On a background thread the worker runs
 * realignment (first run only), open ticket, dematerialization and close ticket in that order, and
 * carries a progressive counter from one call to the next. The counter is persisted under the
 * "PROG_BP_ARGENTEA" preference. On success the voucher amount is merged per issuer into
 * paymentsTicket, which backs the on-screen list and is returned by getPaymentsTicket.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.arg.pagamento.Pagamento;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.ArgenteaPaymentAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.epayments.argentea.ArgenteaBPResult;
import it.brasabex.mobipos.epayments.argentea.ArgenteaPayment;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.epayment.ArgenteaBPAck;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class DematerializzazioneBPDialog extends BasicDialog {
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    /**
     * Accumulated voucher payments, one entry per issuer. Only onPostExecute adds to it; a second
     * voucher from the same issuer raises that entry's amount instead of adding a row.
     */
    private final ArrayList<ArgenteaPayment> paymentsTicket;
    private final PuntoVendita pv;
    /**
     * Upper bound for vouchers: the button starts a new dematerialization only while the sum
     * already collected is below this value.
     */
    private final double totale;
    private EditText txtBuonoPasto;
    private ImageButton close;
    private Button btnDematerializza, btnClear;
    private LinearLayout llPayment;
    private ListView listPayment;

    /**
     * Point of sale and cash desk are read from the application once here; their ids later build
     * the terminal and receipt codes.
     */
    public DematerializzazioneBPDialog(Context context, Cassiere cassiere, double totale) {
        super(context);
        this.pc = MobiPOSApplication.getPc(context);
        this.pv = MobiPOSApplication.getPv(context);
        this.cassiere = cassiere;
        this.paymentsTicket = new ArrayList<>();
        this.totale = totale;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_dematerializzazione_bp);
        // Shared handler for the close, clear and dematerialize buttons, dispatched on the clicked
        // view's id.
        View.OnClickListener listener = v -> {
            switch (v.getId()){
                case R.id.clear:
                    txtBuonoPasto.setText("");
                    break;
                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.dematerializza:
                    // Adds up every voucher already accepted, so the new request is checked
                    // against what remains of the total.
                    double somma = 0;
                    for(ArgenteaPayment ag : paymentsTicket){
                        somma += ag.getImportoTotale();
                    }
                    // Strict comparison: with totale 20.00 and vouchers summing 20.00 the warning
                    // is shown, while at 19.99 another voucher may still be read.
                    if(totale > somma) {
                        dematerializza();
                    }else{
                        MessageController.generateMessage(getMContext(), it.brasabex.mobipos.evalue.DialogType.WARNING, R.string.totalBuoniOverTotal);
                    }
                    break;
            }
        };
        close.setOnClickListener(listener);
        btnDematerializza.setOnClickListener(listener);
        btnClear.setOnClickListener(listener);
        llPayment.setVisibility(View.GONE);
        // Enter on key-down calls dematerializza directly, without the sum check the button
        // applies. Returning false leaves the key event unconsumed.
        txtBuonoPasto.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN)
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    dematerializza();
                }
            return false;
        });
        // Focus is requested after a short delay so the code field is focused once the dialog is
        // on screen.
        txtBuonoPasto.postDelayed(() -> txtBuonoPasto.requestFocus(), 200);
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.cancel);
        btnDematerializza = findViewById(R.id.dematerializza);
        btnClear = findViewById(R.id.clear);
        txtBuonoPasto = findViewById(R.id.txtBuonoPasto);
        llPayment = findViewById(R.id.llArgenteaPagamenti);
        listPayment = findViewById(R.id.listPayment);
    }

    private void dematerializza() {
        // Blank or whitespace-only input shows an info message and starts no worker. Otherwise the
        // trimmed code is sent.
        if(StringUtils.isEmpty(txtBuonoPasto.getText().toString().trim()))
            MessageController.generateMessage(getMContext(), it.brasabex.mobipos.evalue.DialogType.INFO, R.string.warning, R.string.errorBuoniInsert);
        else{
            DematerializzazioneWorker worker = new DematerializzazioneWorker(getMContext(), txtBuonoPasto.getText().toString().trim());
            worker.execute();
        }
    }

    /**
     * Returns the live list held by the dialog, not a copy, so callers see later additions.
     */
    public ArrayList<ArgenteaPayment> getPaymentsTicket() {
        return paymentsTicket;
    }

    /**
     * Handles one voucher code per instance: progress dialog on the UI thread, Argentea calls in
     * the background, list update or error message back on the UI thread.
     */
    private class DematerializzazioneWorker extends AsyncTask<Void, ArgenteaBPResult, ArgenteaBPResult> {
        private final String codiceBP;
        private CustomProgressDialog pd;
        private final Context mContext;
        /**
         * Counter shared between doInBackground and onPostExecute. onPostExecute stores its final
         * value only after a successful run.
         */
        private int codiceProgressivo;

        public DematerializzazioneWorker(Context context, String code){
            this.mContext = context;
            this.codiceBP = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new CustomProgressDialog(mContext);
            // The progress dialog created here is dismissed in onPostExecute, whatever the result.
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingbuoniDem);
            pd.show();
        }

        @Override
        protected ArgenteaBPResult doInBackground(Void... params) {
            //Ritorno dal metodo di dematerializzazione del buono pasto
            String argenteaResult[] = new String[2];
            try {
                MainLogger.getInstance(mContext).writeLog(cassiere, "AVVIATA PROCEDURA DEMATERIALIZZAZIONE BP " + codiceBP);
                //Controllo su presenza connessione
                if (Utils.internetAvailability()) {
                    // Terminal code is both ids zero-padded to 5 digits: pv id 12 and pc id 3 give
                    // "0001200003".
                    String codiceTerminale = StringUtils.leftPad(String.valueOf(pv.getId()), 5, "0")
                            + StringUtils.leftPad(String.valueOf(pc.getId()), 5, "0");
                    // A value of -1 marks that no counter was ever saved, which triggers the
                    // realignment branch below.
                    codiceProgressivo = (int) Utils.LoadPreferences("PROG_BP_ARGENTEA", mContext, "int");
                    if (codiceProgressivo == -1) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - PRIMO AVVIO - NO CODICE PROGRESSIVO. AVVIO RIALLINEAMENTO TICKET");
                        // Realignment receives 8-digit padded ids followed by "1", the terminal
                        // code joined with the RUPP by '|', and the RUPP. Only a return of 1 with
                        // an "ok" reply sets the counter to 1.
                        long resultRiallineamento = Pagamento.riallineamentoDBPV2(1L,
                                StringUtils.leftPad(String.valueOf(pv.getId()), 8, "0")
                                        + StringUtils.leftPad(String.valueOf(pc.getId()), 8, "0") +
                                        "1",
                                codiceTerminale + "|"
                                        + pc.getArgenteaAmoneyBPE().getArgenteaRUPP(),
                                argenteaResult,
                                pc.getArgenteaAmoneyBPE().getArgenteaRUPP());
                        if (resultRiallineamento == 1L) {
                            Log.e("RIALLINEAMENTO TICKET", argenteaResult[0]);
                            String[] dataRiall = argenteaResult[0].split(";");
                            if (!dataRiall[0].equalsIgnoreCase("ok")) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - RIALLINEAMENTO TICKET ERRORE " + argenteaResult[0]);
                                codiceProgressivo = -1;
                            }else{
                                MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - RIALLINEAMENTO TICKET COMPLETATO - CODICE PROGRESSIVO  = 1");
                                codiceProgressivo = 1;
                            }
                        } else {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - RIALLINEAMENTO TICKET ERRORE " + argenteaResult[0]);
                            codiceProgressivo = -1;
                        }
                    } else {
                        // With a stored counter of 10, the run uses 11 for open ticket, 12 for
                        // dematerialization and 13 for close ticket.
                        codiceProgressivo += 1;
                    }
                    Log.e("Progressivo INIZIO ", "" + codiceProgressivo);
                    if (codiceProgressivo != -1) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - CODICE PROGRESSIVO ATTUALE " + codiceProgressivo);
                        // The ids are added as numbers, not concatenated: pv 12, pc 3 and counter
                        // 11 give receipt code "1511".
                        int idasInt = pv.getId() + pc.getId();
                        String codiceScontrino = String.valueOf(idasInt) + codiceProgressivo;
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - AVVIO OPEN TICKET - Cod.Sco. " + codiceScontrino + "| Cod. Device " + codiceTerminale);
                        long resultOpenTicket = Pagamento.openTicketBC(codiceProgressivo, codiceScontrino, codiceTerminale, argenteaResult);
                        if (resultOpenTicket == 1L) {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - OPEN TICKET RESULT " + argenteaResult[0]);
                            Log.e("OPEN TICKET RESULT", argenteaResult[0]);
                            Log.e("Progressivo ", String.valueOf(codiceProgressivo));
                            String[] outOpen = argenteaResult[0].split(";");
                            // Saves one less than the next counter (10 in the example above)
                            // before the reply is checked. The preference therefore moves even
                            // when open ticket answers with an error.
                            Utils.SavePreference("PROG_BP_ARGENTEA", codiceProgressivo - 1, mContext);
                            codiceProgressivo += 1;
                            if (outOpen[0].equalsIgnoreCase("ok")) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - CODICE PROGRESSIVO ATTUALE " + codiceProgressivo);
                                // Request string of key=value pairs separated by '-', with both
                                // RFU fields left empty.
                                String chiamataDemat = "COUP_CODE=" + codiceBP + "-PROG=" + codiceProgressivo + "-" +
                                        "CASSA=" + pc.getArgenteaAmoneyBPE().getArgenteaRUPP() + "-COD_DEV=" + codiceTerminale + "-" +
                                        "COD_SCON=" + codiceScontrino + "-RFU_1=-RFU_2=-";
                                MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - AVVIO DEMATERIALIZZAZIONE " + chiamataDemat);
                                long result = Pagamento.dematerializazioneBP(chiamataDemat, argenteaResult, codiceProgressivo);
                                if (result == 1L) {
                                    // Same step as after open ticket: with counter 12, 11 is
                                    // stored and 13 is used for close ticket.
                                    Utils.SavePreference("PROG_BP_ARGENTEA", codiceProgressivo - 1, mContext);
                                    Log.e("Progressivo ", String.valueOf(codiceProgressivo));
                                    codiceProgressivo += 1;
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - DEMATERIALIZZAZIONE RESULT " + argenteaResult[0]);
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - CODICE PROGRESSIVO ATTUALE " + codiceProgressivo);
                                    Log.e("DEM RESULT", argenteaResult[0]);
                                    String[] out = argenteaResult[0].split(";");
                                    if (out[0].equalsIgnoreCase("ok")) {
                                        MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - AVVIO CLOSE TICKET Cod. Scon. " + codiceScontrino);
                                        // Close ticket sends the terminal code joined with the
                                        // RUPP by '|', unlike open ticket, which sends the
                                        // terminal code alone.
                                        long resultCloseTicket = Pagamento.closeTicketBC(codiceProgressivo, codiceScontrino, codiceTerminale
                                                + "|" + pc.getArgenteaAmoneyBPE().getArgenteaRUPP(), argenteaResult);
                                        if (resultCloseTicket == 1L) {
                                            MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - CLOSE TICKET RESULT " + argenteaResult[0]);
                                            String[] outClose = argenteaResult[0].split(";");
                                            if (outClose[0].equalsIgnoreCase("ok")) {
                                                Log.e("CLOSE TICKET RESULT", argenteaResult[0]);
                                                // Success is built from the dematerialization reply,
                                                // not the close reply. Field 4 is in cents, so "750"
                                                // becomes 7.50.
                                                return new ArgenteaBPResult(out[0], out[2], new ArgenteaBPAck(
                                                        Double.parseDouble(out[4]) / 100,
                                                        out[5],
                                                        out[6],
                                                        out[8]
                                                ));
                                            }else{
                                                // Error replies use field 2 as the message when
                                                // present, else field 1, so "KO;E01" yields "E01".
                                                return new ArgenteaBPResult(outClose[0], outClose.length > 2 ? outClose[2] : outClose[1], null);
                                            }
                                        }
                                    } else {
                                        //Significa che si è verificato un errore Argentea, dobbiamo notificarlo all'utente con il messaggio e con il codice d'errore.
                                        return new ArgenteaBPResult(out[0], out.length > 2 ? out[2] : out[1], null);
                                    }
                                }
                            } else {
                                //Significa che si è verificato un errore Argentea, dobbiamo notificarlo all'utente con il messaggio e con il codice d'errore.
                                return new ArgenteaBPResult(outOpen[0], outOpen.length > 2 ? outOpen[2] : outOpen[1], null);
                            }
                        }
                    }
                    // Reached when realignment fails or any Pagamento call returns something other
                    // than 1. The result is a generic KO with no data.
                    MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - GENERIC ERROR");
                    return new ArgenteaBPResult("KO", mContext.getResources().getString(R.string.generic_error), "");
                } else {
                    //Non esiste connessione a internet
                    MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - NO CONNESSIONE INTERNET");
                    return new ArgenteaBPResult("KO", mContext.getResources().getString(R.string.connectivity_check), "");
                }
            } catch (Exception e) {
                // Any exception, including a reply with fewer fields than indexed above, ends as
                // KO. The message includes whatever raw reply slot 0 holds.
                MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - EXCEPTION " + e.getMessage());
                return new ArgenteaBPResult("KO", "Exception : " + e.getMessage() + "\nArgentea result " + argenteaResult[0], "");
            }
        }

        @Override
        protected void onPostExecute(ArgenteaBPResult aBoolean) {
            // The parameter holds the ArgenteaBPResult built above, not a boolean.
            if (pd.isShowing())
                pd.dismiss();
            if (aBoolean.getResult().equalsIgnoreCase("ok")) {
                Log.e("Progressivo ", "" + codiceProgressivo);
                MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATERIALIZZAZIONE BP - SALVO PROGRESSIVO CORRENTE " + codiceProgressivo);
                // Stores the counter after the last increment (13 in the example), so the next run
                // starts from 14.
                Utils.SavePreference("PROG_BP_ARGENTEA", codiceProgressivo, mContext);
                ArgenteaBPAck ack = (ArgenteaBPAck) aBoolean.getData();
                txtBuonoPasto.setText("");
                // The issuer match is case-insensitive on the payment description. A new issuer
                // gets its own entry and a fresh adapter over the same list.
                if (!paymentsTicket.isEmpty()) {
                    boolean noAg = true;
                    for (ArgenteaPayment a : paymentsTicket) {
                        if (a.getDescrizione().equalsIgnoreCase(ack.getIssuerOfBuono())) {
                            a.addImporto(ack.getImporto());
                            noAg = false;
                            break;
                        }
                    }
                    if (noAg) {
                        paymentsTicket.add(new ArgenteaPayment(1, ack.getImporto(), ack.getIssuerOfBuono()));
                        listPayment.setAdapter(new ArgenteaPaymentAdapter(mContext, paymentsTicket));
                    }
                } else {
                    paymentsTicket.add(new ArgenteaPayment(1, ack.getImporto(), ack.getIssuerOfBuono()));
                    listPayment.setAdapter(new ArgenteaPaymentAdapter(mContext, paymentsTicket));
                }
                ((ArgenteaPaymentAdapter)listPayment.getAdapter()).notifyDataSetChanged();
                llPayment.setVisibility(View.VISIBLE);
            } else {
                // Failures of every kind (no connection, Argentea error, exception) are shown with
                // the message carried in the result.
                MessageController.generateMessage(mContext, it.brasabex.mobipos.evalue.DialogType.ERROR, mContext.getResources().getString(R.string.warning), aBoolean.getMessage());
            }
        }
    }
}
