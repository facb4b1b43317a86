/*
 * Lets the cashier choose a date range, then either print a GDFE report on the configured fiscal
 * or thermal printer or, for Axon models only, read the report rows from the printer into a text
 * file and send it to the cloud. The two period labels hold the range as text in the current
 * display pattern, and every action parses them again and converts them to the form its printer
 * path needs. Printing goes to a command worker chosen by printer model, which reports back
 * through iResult or iOperationAxon. The file path runs CreateGDFEFileWorker, which talks to the
 * printer itself, writes the file and uploads it, with a progress dialog shown while it runs.
 */
package it.brasabex.mobipos.dialogs.fiscal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.interfaces.ReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.MaterialDatePickerDialog;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.axon.IOperationAxon;
import it.brasabex.mobipos.interfaces.banco.IResult;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.workers.printer.CommandToAxonMicrelec;
import it.brasabex.mobipos.workers.printer.CommandToEpson;
import it.brasabex.mobipos.workers.printer.CommandToRch;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared state is the printer model, the point of sale data and the cashier, all fixed at
 * construction; the views are bound later in bindView.
 */
public class DatePicketGDFEDialog extends BasicDialog {
    private LinearLayout llPeriod;
    private TextView dalPeriodo, alPeriodo;
    private Button btnStampaGDFE, btnGDFEFile;
    private ImageButton btnClosePicker;
    private LinearLayout ll1;
    private SpinnerView spinnerType;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    /**
     * Built once from the cash point's model id and IP address, so a change to the printer
     * settings is only seen by a newly created dialog.
     */
    private final ModelPrinter modelloEcr;
    private final FileManagerController fileManagerController;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final ActivationObject ao;
    /**
     * Callback for the RCH and Epson workers: true shows the success message, false a generic
     * print error.
     */
    private final IResult iResult = result -> {
        if (result){
            MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.printComplet);
        } else {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorPrint);
        }
    };
    /**
     * Callback for the Axon worker: status 0 means success, and any other status is turned into
     * readable error text by AxonMicrelecReplyPacketData.getErrors.
     */
    private final IOperationAxon iOperationAxon = result -> {
        if(result.getStatus() == 0) {
            MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.printComplet);
        } else {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), AxonMicrelecReplyPacketData.getErrors(result.getStatus()));
        }
    };

    public DatePicketGDFEDialog(Context mContext, Cassiere cassiere) {
        super(mContext);
        this.cassiere = cassiere;
        fileManagerController = FileManagerController.getInstance(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        pc = MobiPOSApplication.getPc(mContext);
        pv = MobiPOSApplication.getPv(mContext);
        ao = MobiPOSApplication.getAo(mContext);
        // pc must not be null here, because its model id and address are read to build the printer
        // model.
        modelloEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_date_range_picker);

        // Both labels start at today's date in the current display pattern; all later parsing uses
        // that same pattern, so text written to the labels must keep it.
        dalPeriodo.setText(DateController.getInstance(getMContext()).toCurrentPatternData(DateController.internTodayDate()));
        alPeriodo.setText(DateController.getInstance(getMContext()).toCurrentPatternData(DateController.internTodayDate()));

        // Opens the range picker preset to the range now shown; if either label fails to parse,
        // that date stays null and is passed to the picker as null.
        View.OnClickListener datePicker = view -> {
            final SimpleDateFormat sdf = DateController.getInstance(getMContext()).getCurrentPatternData();
            Date dateDal = null, dateAl = null;
            try {
                dateDal = sdf.parse(dalPeriodo.getText().toString());
                dateAl = sdf.parse(alPeriodo.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cast means the dialog's context must be an AppCompatActivity, or opening the
            // picker throws ClassCastException.
            MaterialDatePickerDialog MaterialDatePickerDialog = new MaterialDatePickerDialog(getContext(), ((AppCompatActivity) getMContext()).getSupportFragmentManager(), dateDal, dateAl);
            MaterialDatePickerDialog.setOnPositiveButtonClickListener(selection -> {
                // The selection bounds are read as millisecond values and written back to the
                // labels in the display pattern, which keeps the labels parseable for the print
                // and file actions.
                Date dal = new Date(selection.first);
                Date al = new Date(selection.second);

                dalPeriodo.setText(sdf.format(dal));
                alPeriodo.setText(sdf.format(al));
            });
            MaterialDatePickerDialog.show();
        };

        llPeriod.setOnClickListener(datePicker);

        btnClosePicker.setOnClickListener(v -> DatePicketGDFEDialog.this.dismiss());

        btnStampaGDFE.setOnClickListener(v -> {
            final ConfirmDialog cd = new ConfirmDialog(getMContext());
            cd.setTitle(R.string.warning);
            cd.setSubtitle(R.string.op_8);
            cd.setPositiveButton(R.string.yes, view1 -> {
                // Each printer family takes the range in its own form; models with no case here do
                // nothing after the user confirms.
                switch ((ModelloEcr) modelloEcr.getModello()) {
                    case AXONDCRFISCAL:
                    case AXONSERVICE:
                    case AXONSF20:
                        // Axon takes a single argument of the two ddMMyy dates joined by a slash,
                        // while RCH and Epson below take them as separate arguments.
                        new CommandToAxonMicrelec(getMContext(), "GDFE", formatDateForPrinter(dalPeriodo.getText().toString()) + "/" + formatDateForPrinter(alPeriodo.getText().toString()), cassiere, iOperationAxon).execute();
                        break;
                    case RCHPRINTF:
                        new CommandToRch(getMContext(), cassiere, "GDFE", formatDateForPrinter(dalPeriodo.getText().toString()), formatDateForPrinter(alPeriodo.getText().toString()), iResult).execute();
                        break;
                    case EPSONFP81:
                        new CommandToEpson(getMContext(), cassiere, "GDFE", formatDateForPrinter(dalPeriodo.getText().toString()), formatDateForPrinter(alPeriodo.getText().toString()), iResult).execute();
                        break;
                    case TERMICA57:
                    case TERMICA80:
                    case KOZENPRINTER:
                        // The thermal report reads the range in the international pattern.
                        String pattern = DateController.getInstance(getMContext()).getStrCurrPatternData();
                        // The spinner position is passed as the report type; the worker only
                        // reports failures, since nothing is shown on success.
                        new PrintTermicGDFEWorker(getMContext(), DateController.traduceDate(dalPeriodo.getText().toString(), pattern, DateController.getInternationalPatternData().toPattern()),
                                DateController.traduceDate(alPeriodo.getText().toString(), pattern, DateController.getInternationalPatternData().toPattern()), spinnerType.getSelectedItemPosition()).execute();
                        break;
                }
            });
            cd.setNegativeButton(getString(R.string.cancel), null);
            cd.show();
        });

        btnGDFEFile.setOnClickListener(v -> {
            final ConfirmDialog cd2 = new ConfirmDialog(getMContext());
            cd2.setTitle(getString(R.string.warning));
            cd2.setSubtitle(R.string.createFilePaperFiscal);
            cd2.setPositiveButton(getString(R.string.yes), view12 -> {
                // Only the Axon models can produce the file, matching the rule below that shows
                // this button only for a configured fiscal Axon printer.
                switch ((ModelloEcr) modelloEcr.getModello()) {
                    case AXONDCRFISCAL:
                    case AXONSERVICE:
                    case AXONSF20:
                        new CreateGDFEFileWorker(getMContext(), formatDateForPrinter(dalPeriodo.getText().toString()), formatDateForPrinter(alPeriodo.getText().toString())).execute();
                        break;
                }
            });
            cd2.setNegativeButton(getString(R.string.cancel), null);
            cd2.show();
        });

        // A country id of 0 is treated as no country, so no lookup is made; ll1 is shown only when
        // the country description equals malta, ignoring case.
        if(pv.getCountryId() != 0) {

            if (dbHandler.getCountryBy(new FiltroCountry(pv.getCountryId(), "")).getDescription().equalsIgnoreCase("malta")) {
                ll1.setVisibility(View.VISIBLE);
            }
        }

        if(modelloEcr != null && modelloEcr.isConfigured()) {
            if (modelloEcr.isFiscalAxon()) {
                btnGDFEFile.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void bindView() {
        dalPeriodo = findViewById(R.id.dalPeriodo);
        alPeriodo = findViewById(R.id.alPeriodo);
        btnStampaGDFE = findViewById(R.id.btnStampaGDFE);
        btnGDFEFile = findViewById(R.id.btnGDFEFile);
        // Hidden by default, so the file button stays out of sight unless onCreate finds a
        // configured fiscal Axon printer.
        btnGDFEFile.setVisibility(View.GONE);
        ll1 = findViewById(R.id.ll1);
        llPeriod = findViewById(R.id.llPeriod);
        spinnerType = findViewById(R.id.spinner);
        btnClosePicker = findViewById(R.id.close_range_picker);
    }

    /**
     * Turns a label in the display pattern into ddMMyy, cutting the year to its last two digits
     * (yyyy 2024 gives 24). A parse failure is printed and gives an empty string, which is then
     * sent on to the printer as is.
     */
    private String formatDateForPrinter(String date) {
        try {
            SimpleDateFormat formatDate = DateController.getInstance(getMContext()).getCurrentPatternData();
            Date d = formatDate.parse(date);
            DateFormat monthFormat = new SimpleDateFormat("MM");
            DateFormat yearFormat = new SimpleDateFormat("yyyy");
            DateFormat dayFormat = new SimpleDateFormat("dd");

            return dayFormat.format(d) + monthFormat.format(d) + (yearFormat.format(d)).substring(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs on a background thread and returns a reply whose status drives onPostExecute: 0 for
     * success or no rows, -55002 when the upload fails or no internet is available, -55003 for any
     * other exception, or the printer's own status on a protocol error.
     */
    protected class CreateGDFEFileWorker extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {
        private CustomProgressDialog pd;
        private final String dal;
        private final String al;
        private final Context mContext;
        /**
         * Set in doInBackground and read in onPostExecute to tell a generated file apart from an
         * empty period.
         */
        private boolean HasRow;
        public CreateGDFEFileWorker(Context mContext, String dal, String al) {
            this.mContext = mContext;
            this.dal = dal;
            this.al = al;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the count of rows read so far; values[0] is the counter before it is
            // incremented, so the first row shows 0.
            pd.setMessage(mContext.getResources().getString(R.string.readRow, values[0]));
        }

        @Override
        protected AxonMicrelecReplyPacketData doInBackground(Void... params) {
            SF20Printer sf20Printer = null;
            PrintWriter out = null;
            try {
                sf20Printer = new SF20Printer(mContext, modelloEcr);
                sf20Printer.instanceAxon();
                // A protocol error from the status check or the opening command skips to the outer
                // catch and returns the printer's reply.
                sf20Printer.getInstance().checkPrinterStatus();

                // Both dates are already in ddMMyy form, e.g. "@/3/////" + dal + "/" + al + "/0/".
                // A later read that fails with an unexpected code returns that failed reply instead.
                AxonMicrelecReplyPacketData status = sf20Printer.getInstance().writeCommand("@/3/////" + dal + "/" + al + "/0/");

                File file = new File(fileManagerController.getGDFEDir());
                if(!file.exists()){
                    // Only the last folder level is created; the file's creation below fails if a
                    // parent folder is missing, and that ends in the -55003 reply.
                    file.mkdir();
                }

                // The name holds today's date, and the from and to dates prefixed with d and a, so
                // a repeat run for the same range on the same day replaces the earlier file.
                File data = new File(fileManagerController.getGDFEDir() + "GDFE" + "_" + DateController.todayFile("yyyy_MM_dd") + "_d" + dal + "_a" + al + ".txt");

                if(data.exists()){
                    data.delete();
                }
                data.createNewFile();
                // The file was just emptied and recreated, so append mode starts from an empty
                // file.
                out = new PrintWriter(new BufferedWriter(new FileWriter(data.getAbsolutePath(), true)));
                String row = "";
                int counter = 0;
                HasRow = false;
                // Reads rows until the printer reports the end of the data (codes 51/52)
                while (!row.equalsIgnoreCase("52") && !row.equalsIgnoreCase("51")) {
                    try {
                        // Each asterisk command fetches one row; the first slash-separated field
                        // is the row code that ends the loop, and field 3 is written only when the
                        // reply has more than four fields, else an empty line is written.
                        status = sf20Printer.getInstance().writeCommand("*");
                        String[] arrRow = status.getReceivedString().split("/");
                        row = arrRow[0];
                        HasRow = true;
                        out.println((arrRow.length > 4) ? arrRow[3] : "");
                        publishProgress(counter);
                        counter++;
                    } catch (AxonMicrelecProtocolException ape) {
                        // Protocol status 82 and 81 are mapped to the row codes 52 and 51, so an
                        // end of data reported as an error also stops the loop normally.
                        if (ape.getAxonMicrelecReplyPacketData().getStatus() == 82) {
                            row = "52";
                        }
                        if (ape.getAxonMicrelecReplyPacketData().getStatus() == 81) {
                            row = "51";
                        }
                        if (!row.equalsIgnoreCase("52") && !row.equalsIgnoreCase("51")) {
                            return ape.getAxonMicrelecReplyPacketData();
                        }
                    }
                }
                // Closed before the upload so the whole file is flushed to disk before it is sent.
                out.close();
                // Any successful row read sets HasRow, and only then is the file uploaded; with no
                // rows the worker returns 0 without contacting the cloud.
                if (HasRow) {
                    if(Utils.internetAvailability()){
                        if(MobiposController.SendToCloudGDFEFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint(), data, dal, al)){
                            return new AxonMicrelecReplyPacketData(0, null);
                        }
                        else {
                            return new AxonMicrelecReplyPacketData(-55002, null);
                        }
                    }
                    else {
                        return new AxonMicrelecReplyPacketData(-55002, null);
                    }
                }
                return new AxonMicrelecReplyPacketData(0, null);
            } catch (AxonMicrelecProtocolException ape) {
                return ape.getAxonMicrelecReplyPacketData();
            } catch (Exception ex) {
                return new AxonMicrelecReplyPacketData(-55003, null);
            } finally {
                // Runs on every exit, including the early return from the loop, so the writer is
                // closed and the printer connection released each time.
                if (out != null)
                    out.close();
                if (sf20Printer != null)
                    sf20Printer.getInstance().disconnect();
            }
        }

        @Override
        public void onPostExecute(AxonMicrelecReplyPacketData status) {
            // The dialog that owns this worker is dismissed only after a successful file with
            // rows, so the user can pick another range after any other outcome.
            if (pd.isShowing())
                pd.dismiss();

            switch (status.getStatus()) {
                case 0:
                    if(HasRow) {
                        DatePicketGDFEDialog.this.dismiss();
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.warning, R.string.generateGDFE);
                    } else {
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.noVenbanInPeriod);
                    }
                    break;
                case -55002:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
                default:
                    // Any other status, including -55003 and printer protocol codes, is passed to
                    // getErrors for its text.
                    MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getResources().getString(R.string.warning), AxonMicrelecReplyPacketData.getErrors(status.getStatus()));
            }
        }
    }

    /**
     * Prints the thermal GDFE report in the background with both dates in the international
     * pattern and the type taken from the spinner position.
     */
    protected class PrintTermicGDFEWorker extends AsyncTask<Void, Void, ReplyPacketData> {
        private CustomProgressDialog pd;
        private final String fromDate;
        private final String toDate;
        private final Context mContext;
        private final int type;

        public PrintTermicGDFEWorker(Context mContext, String fromDate, String toDate, int type) {
            this.mContext = mContext;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.type = type;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingOperation);
            pd.show();
        }

        @Override
        protected ReplyPacketData doInBackground(Void... voids) {
            TermicPrinter printer = new TermicPrinter(mContext, modelloEcr);
            // The call blocks this background thread while the printer works; its reply is handed
            // to onPostExecute on the UI thread.
            return printer.stampaGDFE(fromDate, toDate, cassiere, type);
        }

        @Override
        protected void onPostExecute(ReplyPacketData result) {
            if (pd.isShowing())
                pd.dismiss();

            // Only failures produce a message, using the error text carried by the reply; on
            // success the progress dialog just closes.
            if(!result.isSuccess()) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, result.getErrorMessage());
            }
        }
    }
}
