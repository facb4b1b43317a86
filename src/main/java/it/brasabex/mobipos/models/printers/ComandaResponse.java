/*
 * Collects the outcome of sending an order to the kitchen printers: an overall error code plus one
 * item per printer. getMessageToShow builds the cashier's text from the per-printer failures and
 * falls back to the overall code.
 */
package it.brasabex.mobipos.models.printers;

import android.content.Context;

import java.util.ArrayList;

public class ComandaResponse implements java.io.Serializable {

    private int errorCode;
    private ArrayList<ComandaResponseItem> responseItems;

    public ComandaResponse(int errorCode, ArrayList<ComandaResponseItem> responseItems) {
        this.errorCode = errorCode;
        this.responseItems = responseItems;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setResponseItems(ArrayList<ComandaResponseItem> responseItems) {
        this.responseItems = responseItems;
    }

    public ArrayList<ComandaResponseItem> getResponseItems() {
        return responseItems;
    }

    /**
     * What the cashier is told after the order went to the kitchen printers: empty when every
     * printer took it, else one line per printer that failed.
     */
    public String getMessageToShow(Context context) {
        StringBuilder message = new StringBuilder();
        // A null list is treated like an empty one, leaving only the overall code to report.
        if (responseItems != null) {
            for (ComandaResponseItem item : responseItems) {
                // Items with error code 0 succeeded and add nothing.
                if (item.getErrorCode() != 0)
                    message.append(item.getPrinterDescription()).append(": ").append(ComandaResponseItem.getErrorMessageFromErrorCode(context, item.getErrorCode())).append("\n");
            }
        }
        // The overall code is used only when no printer line was written. For example, if all
        // items have code 0 and errorCode is 3, the result is just the message for 3.
        if (message.length() == 0 && errorCode != 0)
            message.append(ComandaResponseItem.getErrorMessageFromErrorCode(context, errorCode));
        // trim removes the newline left after the last printer line.
        return message.toString().trim();
    }
}
