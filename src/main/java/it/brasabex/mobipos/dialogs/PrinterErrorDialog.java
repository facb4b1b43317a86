/*
 * Shows a fiscal printer failure and, when electronic payments have already gone through, lists
 * each of their POS receipts so the cashier can reprint or share it. The constructors only store
 * the error text, the paid payments, the till and the cashier. onCreate uses the bound views right
 * after super.onCreate returns, then drawLayouts turns every paid item with a non-empty receipt
 * into a PosItemResoconto row. All buttons go through the one clickHandler, whose print and share
 * branches read the row from the clicked view's tag. Printing starts a background worker chosen by
 * the till's ECR model, and sharing writes the receipt to a PDF and opens a share chooser.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.PosPaymentAdapter;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PosItemResoconto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PrinterErrorDialog extends BasicDialog {
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    /**
     * Each key becomes the first argument of the PosItemResoconto rows built from that entry's
     * items.
     */
    private final HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private TextView txtMessagePrinterError;
    private LinearLayout llPos, llPosPayments;
    private ListView listView;
    private ImageButton btnClose;
    /**
     * When true, drawLayouts hides both POS sections whatever the payments hold. It is read only
     * in drawLayouts, which runs from onCreate, so setting it later does not redraw the dialog.
     */
    private boolean isRecoverymode;
    /**
     * Kept as a field so a message set before onCreate is still shown, because onCreate copies it
     * into the TextView.
     */
    private String printerErrorMessage;

    /**
     * The close button and, through PosPaymentAdapter, every receipt row share this listener. The
     * print and share branches cast the view's tag to PosItemResoconto, so any button that reaches
     * them must carry one.
     */
    private final View.OnClickListener clickHandler = view -> {
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.printRicevuta:
                printRicevutaHandler(view);
                break;
            case R.id.shareRicevuta:
                shareRicevutaHandler(view);
                break;
        }
    };

    public PrinterErrorDialog(Context context, boolean recoveryMode, String printerErrorMessage, HashMap<String, ElectronicPaymentStructure> epaid, PuntoCassa pc, Cassiere cassiere) {
        super(context);
        this.isRecoverymode = recoveryMode;
        this.printerErrorMessage = printerErrorMessage;
        this.electronicPaymentsPaid = epaid;
        this.pc = pc;
        this.cassiere = cassiere;
    }

    public PrinterErrorDialog(Context context, boolean recoveryMode, HashMap<String, ElectronicPaymentStructure> epaid, PuntoCassa pc, Cassiere cassiere) {
        super(context);
        this.isRecoverymode = recoveryMode;
        // Starts empty and is meant to be filled in later through setPrinterErrorMessage.
        this.printerErrorMessage = "";
        this.electronicPaymentsPaid = epaid;
        this.pc = pc;
        this.cassiere = cassiere;
    }

    public void setPrinterErrorMessage(int printerErrorMessage) {
        // Resolves the string resource id and delegates, so both overloads follow the same update
        // rule.
        this.setPrinterErrorMessage(getString(printerErrorMessage));
    }

    public void setPrinterErrorMessage(String printerErrorMessage) {
        this.printerErrorMessage = printerErrorMessage;
        // Before onCreate the TextView is still null, so only the field is stored and onCreate
        // shows it later.
        if(this.txtMessagePrinterError != null) {
            this.txtMessagePrinterError.setText(printerErrorMessage);
        }
    }

    public void setRecoverymode(boolean recoverymode) {
        this.isRecoverymode = recoverymode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_printer_error);
        this.btnClose.setOnClickListener(this.clickHandler);
        this.txtMessagePrinterError.setText(this.printerErrorMessage);
        this.drawLayouts();
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.list);
        llPos = findViewById(R.id.llPos);
        llPosPayments = findViewById(R.id.llPosPayments);
        txtMessagePrinterError = findViewById(R.id.txtMessagePrinterError);
        btnClose = findViewById(R.id.close);
    }

    /**
     * Creates a single directory level if it is missing and replaces any earlier file of the same
     * name. The whole text goes into one centred paragraph. Failures are reported here and not
     * rethrown, so callers learn of them only by checking whether the file exists.
     */
    private void generatePdf(String toWrite, String pathSalvataggio, String pdfName) {
        try {
            Document doc = new Document();
            File dir = new File(pathSalvataggio);
            if (!dir.exists())
                dir.mkdir();
            File pdf = new File(pathSalvataggio, pdfName);
            if (pdf.exists())
                pdf.delete();
            PdfWriter.getInstance(doc, new FileOutputStream(pdf));
            doc.open();
            Paragraph prgh = new Paragraph(toWrite);
            prgh.setAlignment(Paragraph.ALIGN_CENTER);
            doc.add(prgh);
            doc.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file so the caller's existence check treats the run as
            // failed.
            new File(pathSalvataggio, pdfName).delete();
            MainLogger.getInstance(getMContext()).writeLog(this.cassiere,"Generazione PDF Ricevuta Pos - Eccezione : "+e.getMessage());
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    //AZIONI DI CONDIVISIONE RICEVUTA
    private void shareRicevutaHandler(View view) {
        try {
            String ricevutaPagareName = getString(R.string.ricevutaPdf);
            MainLogger.getInstance(getMContext()).writeLog(this.cassiere,"Avviata Condivisione PDF Ricevuta pos");
            FileManagerController fm = FileManagerController.getInstance(getMContext());
            generatePdf(((PosItemResoconto) view.getTag()).getArgenteaPaymentResult().getRicevuta(), fm.getRicevutePosDir(), ricevutaPagareName);
            // This path joins the directory string and the name directly, while generatePdf uses
            // File(parent, child). The two match only when getRicevutePosDir ends with a path
            // separator.
            File ricevutaPagare = new File(fm.getRicevutePosDir() + ricevutaPagareName);
            if (!ricevutaPagare.exists())
                return;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            // The authority is the package name plus ".fileprovider", so a provider with that
            // authority must cover this directory. Otherwise getUriForFile throws and the catch
            // below reports the error.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getMContext(), getMContext().getPackageName() + ".fileprovider", ricevutaPagare));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, ricevutaPagareName);
            getMContext().startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(getMContext()).writeLog(this.cassiere,"Condivisione PDF Ricevuta pos - Eccezione : "+e.getMessage());
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, e.getMessage()));
        } //FINE SHARE RICEVUTA
    }

    // AZIONE PER STAMPA RICEVUTA
    private void printRicevutaHandler(View view) {
        // A model id of 0 means no fiscal printer is set up for this till, so only an error
        // message is shown.
        if (this.pc.getIdModelloEcr() != 0) {
            ModelloEcr modello = ModelloEcr.getModelloByID(this.pc.getIdModelloEcr());
            MainLogger.getInstance(getMContext()).writeLog(this.cassiere,"Avviata Ristampa Ricevuta POS stampante fiscale " + modello.getDescrizione());
            // The three Axon models share the SF20 worker. Any other non-zero model is logged and
            // then ignored by the default branch.
            switch (modello) {
                case AXONSERVICE:
                case AXONDCRFISCAL:
                case AXONSF20:
                    new PrintRicevutaSF20Worker(getMContext(), (PosItemResoconto) view.getTag()).execute();
                    break;
                case EPSONFP81:
                    new PrintRicevutaEpsonFP81IIWorker(getMContext(), (PosItemResoconto) view.getTag()).execute();
                    break;
                default:
                    break;
            }
        } else {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.noFiscalConfigured);
        }
    } //FINE STAMPA RICEVUTA

    private void drawLayouts() {
        // A recovery run, or an empty map with no paid payments, hides the receipt area entirely.
        if (this.isRecoverymode || this.electronicPaymentsPaid.isEmpty()) {
            this.llPos.setVisibility(View.GONE);
            this.llPosPayments.setVisibility(View.GONE);
        } else {
            ArrayList<PosItemResoconto> items = new ArrayList<>();
            for (Map.Entry<String, ElectronicPaymentStructure> entry : this.electronicPaymentsPaid.entrySet()) {
                for (ElectronicPaymentItem item : entry.getValue().getElectronicPaymentItems()) {
                    // StringUtils.isEmpty treats null and "" alike, so paid items without receipt
                    // text get no row. For example, an entry holding one paid item with a receipt
                    // and one unpaid item yields exactly one row.
                    if (item.isPayed() && !StringUtils.isEmpty(item.getPaymentPosResult().getRicevuta())) {
                        items.add(new PosItemResoconto(entry.getKey(), item.getPaymentPosResult().getTotale(), true, item.getPaymentPosResult()));
                    }
                }
            }
            // The error is logged only when at least one receipt can be offered. With no rows, the
            // sections are hidden just as in recovery mode.
            if (!items.isEmpty()) {
                MainLogger.getInstance(getMContext()).writeLog(this.cassiere,"Payments Dialog - Transazioni elettroniche eseguite correttamente,ma si sono verificati errori nella stampa fiscale : " + this.printerErrorMessage);
                PosPaymentAdapter ricevute = new PosPaymentAdapter(getMContext(), items, clickHandler);
                listView.setAdapter(ricevute);
            } else {
                this.llPos.setVisibility(View.GONE);
                this.llPosPayments.setVisibility(View.GONE);
            }
        }
    }

    //TASKS RISTAMPA CONTABILE NON FISCALE
    private class PrintRicevutaSF20Worker extends AsyncTask<Void, AxonMicrelecReplyPacketData, AxonMicrelecReplyPacketData> {
        private final Context mContext;
        private final PosItemResoconto posItemResoconto;
        private CustomProgressDialog pd;

        public PrintRicevutaSF20Worker(Context mContext, PosItemResoconto ricevuta) {
            this.mContext = mContext;
            this.posItemResoconto = ricevuta;
        }

        @Override
        protected void onPreExecute() {
            this.pd = new CustomProgressDialog(mContext);
            this.pd.setTitle(R.string.waiting);
            this.pd.setMessage(R.string.loadingPrint);
            this.pd.show();
        }

        @Override
        protected AxonMicrelecReplyPacketData doInBackground(Void... voids) {
            SF20Printer hydra = null;
            try {
                // A new printer object is built on each run from the till's model and IP address,
                // and the finally block disconnects it.
                hydra = new SF20Printer(this.mContext, ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
                hydra.instanceAxon();
                hydra.stampaRicevutaPos(1,posItemResoconto.getArgenteaPaymentResult().getRicevuta());
                // Status 0 stands for success, and onPostExecute shows nothing for it.
                return new AxonMicrelecReplyPacketData(0, "");
            } catch (AxonMicrelecProtocolException e) {
                // Protocol errors carry their own reply data, whose status onPostExecute looks up
                // with getErrors.
                return e.getAxonMicrelecReplyPacketData();
            } catch (Exception e) {
                // Any other exception is only logged. Control then leaves through the finally
                // block to the fixed failure reply returned at the end.
                MainLogger.getInstance(this.mContext).writeLog(cassiere,"ERROR - RISTAMPA RICEVUTA POS AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            } finally {
                // hydra stays null when the constructor threw, so there is then no connection to
                // close.
                if (hydra != null)
                    hydra.getInstance().disconnect();
            }
            return new AxonMicrelecReplyPacketData(-55002, null);
        }

        @Override
        protected void onPostExecute(AxonMicrelecReplyPacketData reply) {
            // Closes the progress dialog before any error message so the two do not overlap.
            if (this.pd.isShowing())
                this.pd.dismiss();
            if (reply.getStatus() != 0)
                MessageController.generateMessage(this.mContext, DialogType.ERROR, AxonMicrelecReplyPacketData.getErrors(reply.getStatus()));
        }
    }

    /**
     * Reprints the receipt on the Epson printer, reporting only success or failure as a Boolean.
     */
    private class PrintRicevutaEpsonFP81IIWorker extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private final PosItemResoconto posItemResoconto;
        private CustomProgressDialog pd;

        public PrintRicevutaEpsonFP81IIWorker(Context mContext, PosItemResoconto posItemResoconto) {
            this.mContext = mContext;
            this.posItemResoconto = posItemResoconto;
        }

        @Override
        public void onPreExecute() {
            this.pd = new CustomProgressDialog(this.mContext);
            this.pd.setTitle(R.string.waiting);
            this.pd.setMessage(R.string.loadingPrint);
            this.pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Success means the call returned without throwing. Any exception becomes false,
                // its detail is dropped, and a connection warning is shown.
                EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), this.mContext).stampaRicevutaPos(1,this.posItemResoconto.getArgenteaPaymentResult().getRicevuta());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (this.pd.isShowing())
                this.pd.dismiss();
            if (!result)
                MessageController.generateMessage(this.mContext, DialogType.ERROR, R.string.warning, R.string.checkConnectionFiscal);
        }
    }
}
