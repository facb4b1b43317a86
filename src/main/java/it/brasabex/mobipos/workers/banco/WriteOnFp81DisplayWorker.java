/*
 * Runs one command on an Epson FP81 II at the IP of the given ModelPrinter as an AsyncTask.
 * onPreExecute builds a progress dialog on the UI thread. doInBackground wraps a command chosen by
 * commandType in a SOAP envelope and sends it through the printer instance for that address.
 * onPostExecute closes the dialog and reports the reply to IResult. lineOne and lineTwo serve as
 * amount and payment form for cash movements, or as two display lines for MSG. Any exception while
 * building or sending is logged and yields a null result, and then IResult is not called.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.utilslibrary.Utils;

import java.util.Arrays;

public class WriteOnFp81DisplayWorker extends AsyncTask<Void, Boolean, EpsonFP81IIReplyPacketData> {

    private final Context mContext;
    private final String commandType, lineOne, lineTwo, addressPrinter;
    private final IResult iResult;
    private CustomProgressDialog pd;
    private final boolean showLoading;

    public WriteOnFp81DisplayWorker(Context context, ModelPrinter modelloEcr, String commandType, String lineOne, String lineTwo, boolean showLoading, IResult result) {
        mContext = context;
        this.commandType = commandType;
        this.lineOne = lineOne;
        this.lineTwo = lineTwo;
        this.addressPrinter = modelloEcr.getIp();
        this.iResult = result;
        this.showLoading = showLoading;
    }

    @Override
    protected void onPreExecute() {
        // Created even when showLoading is false, since onPostExecute calls pd.isShowing without a
        // null check.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingOperation);
        if (showLoading) pd.show();
    }

    @Override
    protected EpsonFP81IIReplyPacketData doInBackground(Void... voids) {
        try {
            EpsonFP81IIPrinter printer = EpsonFP81IIPrinter.getInstance(addressPrinter, mContext);

            StringBuilder xmlPrinterCommand = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");

            // The switch is case-sensitive. A commandType matching no case still sends an envelope
            // with an empty Body, and a null one throws into the catch below.
            switch (commandType) {
                // Cash movement: PRL sets direction "out", while VRS and FND set "in". The form is
                // "cash" only when lineTwo equals "contanti" ignoring case, else "cheque", and
                // lineOne goes into amount as is. Example: PRL, "10.00", "Contanti" gives
                // direction="out" form="cash" amount="10.00".
                case "VRS":
                case "FND":
                case "PRL":
                    xmlPrinterCommand.append("<printerCommand>");
                    xmlPrinterCommand.append("<printRecCash operator=\"1\" direction=\"")
                            .append(commandType.equalsIgnoreCase("PRL") ? "out" : "in").append("\" form=\"")
                            .append(lineTwo.equalsIgnoreCase("contanti") ? "cash" : "cheque")
                            .append("\" amount=\"").append(lineOne).append("\" />");
                    xmlPrinterCommand.append("</printerCommand>");
                    break;
                // CGNF asks for an X report and CGF below asks for an XZ report, both inside
                // printerFiscalReport rather than printerCommand.
                case "CGNF":
                    xmlPrinterCommand.append("<printerFiscalReport>");
                    xmlPrinterCommand.append("<printXReport operator=\"1\" />");
                    xmlPrinterCommand.append("</printerFiscalReport>");
                    break;
                case "CGF":
                    xmlPrinterCommand.append("<printerFiscalReport>");
                    xmlPrinterCommand.append("<printXZReport operator=\"1\" />");
                    xmlPrinterCommand.append("</printerFiscalReport>");
                    break;
                case "MSG":
                    // Each line is right-aligned in at least 20 characters, so "Totale" gets 14
                    // leading spaces. Longer lines are not cut. Ampersands, double quotes and
                    // less-than signs are escaped for the XML attribute.
                    xmlPrinterCommand.append("<printerCommand><displayText operator=\"1\" data=\"")
                            .append(String.format("%20s", Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(lineOne, "&", "&amp;"), "\"", "&quot;"), "<", "&lt;")))
                            .append(String.format("%20s", Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(lineTwo, "&", "&amp;"), "\"", "&quot;"), "<", "&lt;")))
                            .append("\" /></printerCommand>");
                    break;
                case "APC":
                    xmlPrinterCommand.append("<printerCommand><openDrawer operator=\"1\" /></printerCommand>");
                    break;
                case "ANL":
                    xmlPrinterCommand.append("<printerCommand><resetPrinter operator=\"1\" /></printerCommand>");
                    break;
            }

            xmlPrinterCommand.append("</s:Body></s:Envelope>");

            String newRequest = xmlPrinterCommand.toString();
            return printer.sendBody(newRequest);
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - SEND COMMAND EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }

        return null;
    }

    @Override
    public void onPostExecute(EpsonFP81IIReplyPacketData result) {
        if (pd.isShowing() && showLoading) pd.dismiss();
        // A null result means the background step failed, and then IResult is not told. Otherwise
        // it gets true only when the reply is not successful and its status is not 2. A failed
        // reply with status 2 gives false; one with status 1 gives true.
        if (result != null)
            iResult.updateRes(!result.isSuccess() && result.getStatus() != 2);
    }

}
