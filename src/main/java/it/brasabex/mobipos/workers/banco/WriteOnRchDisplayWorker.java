/*
 * Sends one command to an RCH printer at the given ModelPrinter's IP as an AsyncTask. A progress
 * dialog is built before the run. doInBackground wraps one or more cmd elements, picked by
 * commandType, in an XML Service document and posts it through the printer instance for that
 * address. onPostExecute closes the dialog and reports the outcome. The outcome only records
 * whether an exception was thrown: the printer's reply is not read, so true means the request went
 * out without error.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;

public class WriteOnRchDisplayWorker extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final String commandType, lineOne, lineTwo;
    private final String addressPrinter;
    private final IResult iResult;
    private CustomProgressDialog pd;
    private final boolean showDialog;

    public WriteOnRchDisplayWorker(Context context, ModelPrinter modelloEcr, String commandType, String lineOne, String lineTwo, boolean showDialog, IResult iResult) {
        this.mContext = context;
        this.commandType = commandType;
        this.lineOne = lineOne;
        this.lineTwo = lineTwo;
        this.addressPrinter = modelloEcr.getIp();
        this.showDialog = showDialog;
        this.iResult = iResult;
    }

    @Override
    protected void onPreExecute() {
        // Built even when showDialog is false, because onPostExecute calls pd.isShowing without a
        // null check.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        if (showDialog)
            pd.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            StringBuilder xmlPrinterCommand = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
            // Matching is case-sensitive. An unknown commandType sends an empty Service, and a
            // null one lands in the catch.
            switch (commandType) {
                case "ANL":
                    xmlPrinterCommand.append("<cmd>=k</cmd>");
                    break;
                case "MSG":
                    // Both display lines go inside =D1/( ) and =D2/( ) with no padding; only
                    // "&", "<" and ">" are escaped for the XML.
                    xmlPrinterCommand.append("<cmd>=D1/(").append(escapeXml(lineOne))
                            .append(")</cmd><cmd>=D2/(").append(escapeXml(lineTwo)).append(")</cmd>");
                    break;
                case "CL":
                    xmlPrinterCommand.append("<cmd>=K</cmd>");
                    break;
                case "APC":
                    xmlPrinterCommand.append("<cmd>=C86</cmd>");
                    break;
                case "PRL":
                    // lineOne must parse as a double, such as "12.5"; otherwise
                    // NumberFormatException reaches the catch and nothing is sent.
                    xmlPrinterCommand.append("<cmd>=p/$").append(Utils.formattaScontrino(Double.parseDouble(lineOne))).append("</cmd>");
                    break;
            }
            xmlPrinterCommand.append("</Service>");
            //invio
            RCHPrinter.getInstance(addressPrinter, mContext).sendBody(xmlPrinterCommand.toString());
            // ANL makes a second request holding =K after the =k one. This test ignores case while
            // the switch does not, so "anl" sends an empty Service and then the =K request.
            if (commandType.equalsIgnoreCase("ANL"))
                RCHPrinter.getInstance(addressPrinter, mContext).sendBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service><cmd>=K</cmd></Service>");
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - RCH PRINTF! - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (pd.isShowing() && showDialog)
            pd.dismiss();

        // Receives true only when the background step threw.
        if (iResult != null)
            iResult.updateRes(!result);
    }

    /**
     * Replaces "&" first so that the "&" inside "&lt;" and "&gt;" is not escaped again; "A<B&C"
     * becomes "A&lt;B&amp;C".
     */
    private static String escapeXml(String s) {
        return Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
    }

}
