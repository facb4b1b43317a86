package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.vendite.Venban;

public class MovimentiVenbanActivity extends AppCompatActivity {

    private DBHandler dbHandler;
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private MovimentiVenbansAdapter myCustomAdapter;

    private class StampaAxonHydraSocketProtocol extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData>{
        private final Context mContext;
        private final int operation;
        private String oldData;
        private int oldNumero;
        private int numeroOperazione;
        private Venban venban;
        private CustomProgressDialog pd;
        private final boolean fiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private final ItemDigitalVenban itemDigitalVenban;

        /**
         * Same as the full constructor with no digital movement.
         */
        public StampaAxonHydraSocketProtocol (Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean fiscalReprint){
            this(context, operation, itemInvoicePrintable, null, fiscalReprint);
        }

        public StampaAxonHydraSocketProtocol (Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, ItemDigitalVenban itemDigitalVenban, boolean fiscalReprint){
            this.mContext = context;
            this.operation = operation;
            this.numeroOperazione = 0;
            this.fiscalReprint = fiscalReprint;
            this.itemInvoicePrintable = itemInvoicePrintable;
            this.itemDigitalVenban = itemDigitalVenban;
        }
        @Override
        public void onPreExecute() {
            // Created on the UI thread so the dialog is visible before the background work starts.
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.loadingPrint));
            pd.show();
        }

    }
    private class StampaEpsonFP81II extends AsyncTask<Void, Void, EpsonFP81IIReplyPacketData>{
        private final Context mContext;
        private final int operation;
        private CustomProgressDialog pd;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private final boolean isFiscalReprint;

        public StampaEpsonFP81II(Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, boolean isFiscalReprint){
            mContext = context;
            this.operation = operation;
            this.itemInvoicePrintable = itemInvoicePrintable;
            this.isFiscalReprint = isFiscalReprint;
        }

        @Override
        public void onPostExecute(EpsonFP81IIReplyPacketData reply){
            if (pd.isShowing()) {
                pd.dismiss();
            }
            // A null reply shows the generic error but does not return, so the operation 2 save
            // below still runs.
            if (reply == null) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
            // For operation 2 the invoice is saved whatever the printer answered, even when the
            // reply is null or reports a failure.
            if(operation == 2)
                salvaFattura(this.itemInvoicePrintable);
            if(reply != null) {
                // Success needs both isSuccess() and status 2; anything else falls through to the
                // error mapping.
                if (reply.isSuccess() && reply.getStatus() == 2) {
                    // Only operations 4 and 5 touch the stored movement; other successful
                    // operations just return.
                    if(this.operation == 4 || this.operation == 5){
                        // The movement updated is whatever the adapter has selected when printing
                        // finishes, not when the task started.
                        Venban venban = myCustomAdapter.getSelect();
                        venban.setFiscaleStampato(true);
                        // A fiscal reprint rewrites the movement keeping its current number and
                        // date; otherwise it is updated by id.
                        if(this.isFiscalReprint)
                            riscriviVenban(venban, this.operation, venban.getNumero(), venban.getData());
                        else
                            dbHandler.updateVenbanById(venban);
                        //Modifico tutti i PR all'acconto
                        if(venban.getTipoMovimento().equalsIgnoreCase("PR")){
                            // This runs after the first write, so that write stores the row still
                            // as PR and updateVenbanPRById stores the SC version.
                            venban.setTipoMovimento("SC");
                            // paga10 is folded into paga1, e.g. paga1 5.0 and paga10 20.0 become
                            // paga1 25.0 and paga10 0.0.
                            venban.setPaga1(venban.getPaga10()+venban.getPaga1());
                            venban.setPaga10(0.0);
                            dbHandler.updateVenbanPRById(venban);
                        }
                        // Reloads the list with the current filter so the changed movement shows
                        // its new state.
                        new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
                    }
                    // Returning here skips the error dialogs below.
                    return;
                }
                // map the printer reply code to an error group
                int errorCode;
                // getCode() must not be null, since switching on a null String throws
                // NullPointerException. Unknown codes map to -1.
                switch (reply.getCode()) {
                    case "NO_DATA":
                        errorCode = 0;
                        break;
                    case "NO_RAM":
                        errorCode = 1;
                        break;
                    case "PARSER_ERROR":
                        errorCode = 2;
                        break;
                    case "CONFIGURATION_FILE_ERROR":
                        errorCode = 3;
                        break;
                    case "INCOMPLETE_FILE":
                        errorCode = 4;
                        break;
                    case "INVALID_XML_COMMAND":
                        errorCode = 5;
                        break;
                    case "LAN_ERROR":
                        errorCode = 6;
                        break;
                    case "LAN_TIME_OUT":
                        errorCode = 7;
                        break;
                    case "FP_NO_ANSWER":
                        errorCode = 8;
                        break;
                    case "EPTR_REC_EMPTY":
                        errorCode = 9;
                        break;
                    case "PRINTER_ERROR":
                        errorCode = 10;
                        break;
                    // Both spellings are matched; codes 10, 11 and -1 all reach the default
                    // message below.
                    case "PRINTER ERROR":
                        errorCode = 11;
                        break;
                    default:
                        errorCode = -1;
                        break;
                }
                // Codes 0-5 are command errors, 6-8 connection errors, 9 has its own message.
                switch (errorCode) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorSendFiscalCommand);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.checkConnectionFiscal);
                        break;
                    case 9:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.p_09);
                        break;
                    default:
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorFiscalProtocol, R.string.p_09);
                        break;
                }
            }
        }
    }
}
