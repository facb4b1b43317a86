/*
 * Asks Pagamento.balanceBPE for a balance reply in the background. It parses the reply into
 * FormaPagamentoOne entries and shows them in a BalanceFormePagamentoDialog, or shows an error
 * message. doInBackground fills the buoni field and returns true, and onPostExecute reads buoni
 * only when the result is true.
 */
package it.brasabex.mobipos.workers.epayments.argentea;

import android.content.Context;
import android.os.AsyncTask;

import com.arg.pagamento.Pagamento;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.BalanceFormePagamentoDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;

import java.util.ArrayList;

public class CheckDisponibilitaBuoniWorker extends AsyncTask<Void, Void, Boolean> {

    /**
     * Stays null unless the reply's first field is something other than "KO".
     */
    private ArrayList<FormaPagamentoOne> buoni;
    private CustomProgressDialog progress;
    private final Context mContext;

    public CheckDisponibilitaBuoniWorker(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progress = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingCheckBuoni);
        progress.show();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (progress != null && progress.isShowing())
            progress.dismiss();
        if (aBoolean)
            new BalanceFormePagamentoDialog(mContext, buoni).show();
        else
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.checkBuoniError);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            String[] reply = new String[1];
            Pagamento.balanceBPE(reply);
            // The reply is separated by semicolons. Field 0 equal to "KO" means failure, field 2
            // holds the list separated by pipes, and field 4 is the description shared by every
            // entry.
            String[] params = reply[0].split(";");
            if (params[0].equalsIgnoreCase("KO"))
                return false;
            else {
                buoni = new ArrayList<>();
                String[] ticketInfo = params[2].split("\\|");
                String desc = params[4];
                try {
                    // Element 0 is the count, followed by pairs. For "2|3|500|1|1000", i=1 gives
                    // integer 3 and amount 500/100 = 5.0. i=3 gives integer 1 and amount 10.0, and
                    // the loop stops because i reaches 4.
                    int numeroBuoni = Integer.parseInt(ticketInfo[0]);
                    for (int i = 1; i < numeroBuoni * 2; i = i + 2) {
                        FormaPagamentoOne paymentMethod = new FormaPagamentoOne(0, desc, 0, 0, 0, 3, Double.parseDouble(ticketInfo[i + 1]) / 100, null, Integer.parseInt(ticketInfo[i]), false, true, 0);
                        buoni.add(paymentMethod);
                    }
                } catch (Exception ignored) {
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("VERIFICARE FILE " + ex.getMessage());
            return false;
        }
    }

}
