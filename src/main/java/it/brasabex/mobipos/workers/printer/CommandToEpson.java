/*
 * Sends a two-line command to the Epson FP81II printer at the current cash point's IP in the
 * background, under a progress dialog. It reduces the reply to a boolean that goes to an optional
 * IResult callback.
 */
package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;

public class CommandToEpson extends AsyncTask<Void, Boolean, Boolean> {

    private final Context mContext;
    private CustomProgressDialog pd;
    private final IResult iResult;
    private final String commandType;
    private final String lineOne;
    private final String lineTwo;
    private final Cassiere cassiere;

    public CommandToEpson(Context mContext, Cassiere cassiere, String commandType, String lineOne, String lineTwo, IResult iResult) {
        this.mContext = mContext;
        this.cassiere = cassiere;
        this.commandType = commandType;
        this.lineOne = lineOne;
        this.iResult = iResult;
        this.lineTwo = lineTwo;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        pd.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        PuntoCassa pc = MobiPOSApplication.getPc(mContext);
        EpsonFP81IIPrinter epsonFP81IIPrinter = EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), mContext);
        // Only the success flag is kept; the reply's error message does not reach the caller.
        return epsonFP81IIPrinter.SendMessage(cassiere, commandType, lineOne, lineTwo).isSuccess();
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Dismissed only if still showing, so closing it elsewhere first does no harm.
        if (pd.isShowing())
            pd.dismiss();
        // Without a callback the outcome is dropped after the dialog closes.
        if (iResult != null) {
            iResult.updateRes(result);
        }
    }
}
