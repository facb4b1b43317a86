/*
 * Sends a command to the RCH printer at the current cash point's IP in the background, under a
 * progress dialog, and reports success as a boolean to an optional IResult. "CF" in any letter
 * case runs a closure using lineOne as an integer. Every other command goes to SendMessage with
 * both text lines.
 */
package it.brasabex.mobipos.workers.printer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.utilslibrary.Utils;

public class CommandToRch extends AsyncTask<Void, Void, ReplyPacketData> {

    private final Context mContext;
    private final IResult iResult;
    private final String commandType;
    private final String lineOne;
    private final String lineTwo;
    private final Cassiere cassiere;
    private CustomProgressDialog pd;

    public CommandToRch(Context mContext, Cassiere cassiere, String commandType, String lineOne, String lineTwo, IResult iResult) {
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
    protected ReplyPacketData doInBackground(Void... params) {
        PuntoCassa pc = MobiPOSApplication.getPc(mContext);
        RCHPrinter rch = RCHPrinter.getInstance(pc.getIpAddress(), mContext);
        // equalsIgnoreCase makes "cf" and "Cf" start the closure too, and lineTwo is ignored on
        // that path.
        if (commandType.equalsIgnoreCase("CF")) {
            return rch.sendClousure(cassiere, Utils.zeroIfNullOrEmptyToInt(lineOne));
        } else {
            return rch.SendMessage(commandType, lineOne, lineTwo);
        }
    }

    @Override
    protected void onPostExecute(ReplyPacketData result) {
        if (pd.isShowing())
            pd.dismiss();
        if (iResult != null) {
            // A null reply counts as failure, so the callback always gets a definite true or
            // false.
            iResult.updateRes(result != null && result.isSuccess());
        }
    }
}
