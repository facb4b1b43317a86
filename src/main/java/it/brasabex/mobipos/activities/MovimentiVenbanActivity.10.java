package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MailerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

public class MovimentiVenbanActivity extends AppCompatActivity {
    private SwipeRefreshLayout swipeRefreshLayout;

    private DBHandler dbHandler;

    private ArrayList<Venban> venbans;
    private MovimentiVenbansAdapter myCustomAdapter;
    private ModelPrinter printerEcr;

    /**
     * Filter items
     */
    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    /**
     * Set true when a load starts; after it ends, stays true only if the last page returned no
     * rows.
     */
    private boolean mFirstLoader = true;
    private Cassiere cassiere;
    private PuntoCassa pc;
    private ActivationObject ao;

    private class LoadMovimentiWorker extends AsyncTask< Void, Boolean, Boolean > {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final FilterItemMovimentiCassa filterItemMovimentiCassa;

        private ArrayList< Venban > venban;

        /**
         * With clear set, the shared list is emptied so the next page query starts again at offset
         * 0.
         */
        public LoadMovimentiWorker(Context mContext, boolean clear, FilterItemMovimentiCassa filterItemMovimentiCassa) {
            if (clear)
                venbans.clear();
            this.mContext = mContext;
            this.filterItemMovimentiCassa = filterItemMovimentiCassa;
            mFirstLoader = true;
        }

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The current list size is the paging offset, so each run appends the next page after
            // the rows already shown.
            venban = dbHandler.getAllVenbans(venbans.size(), filterItemMovimentiCassa, false);
            venbans.addAll(venban);
            // True whenever the accumulated list has rows, even if this page added none. The "no
            // results" message therefore shows only when the whole list is empty.
            return venbans != null && !venbans.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (pd.isShowing()) pd.dismiss();
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            if (result) {
                // An empty page means the end of the data was reached.
                mFirstLoader = venban.isEmpty();
                myCustomAdapter.notifyDataSetChanged();
            } else
                MessageController.generateMessage(mContext, true, R.string.ftr25);
        }
    }

    private class EliminaDocumentoGestionaleWorker extends AsyncTask< Void, Object, Object > {
        private CustomProgressDialog pd;
        private final Context context;
        private final Venban venban;

        public EliminaDocumentoGestionaleWorker(Context context, Venban venban) {
            this.context = context;
            this.venban = venban;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(context);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.deleteDocumentoLoading);
            pd.show();
        }

        @Override
        public void onPostExecute(Object resp) {
            if (pd.isShowing())
                pd.dismiss();
            // The Axon reply arrives here through the protocol exception; a non-zero status means
            // the void failed and the row stays.
            if (resp instanceof AxonMicrelecReplyPacketData) {
                AxonMicrelecReplyPacketData result = (AxonMicrelecReplyPacketData) resp;
                if (result.getStatus() != 0) {
                    MessageController.generateMessage(context, DialogType.ERROR, MovimentiVenbanActivity.this.getString(R.string.warning),
                            AxonMicrelecReplyPacketData.getErrors(result.getStatus()));
                } else {
                    venbans.remove(myCustomAdapter.getSelect());
                    myCustomAdapter.notifyDataSetChanged();
                }
            } else if (resp instanceof EpsonFP81IIReplyPacketData) {
                EpsonFP81IIReplyPacketData result = (EpsonFP81IIReplyPacketData) resp;
                if (result.isSuccess() && result.getStatus() == 2) {
                    venbans.remove(myCustomAdapter.getSelect());
                    myCustomAdapter.notifyDataSetChanged();
                } else {
                    switch (result.getCode()) {
                        case "PARSER ERROR":
                        case "NO DATA":
                        case "CONFIGURATION FILE ERROR":
                        case "NO RAM":
                        case "INCOMPLETE FILE":
                        case "INVALID XML COMMAND": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.errorSendFiscalCommand);
                            break;
                        }
                        case "PRINTER ERROR": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.errorFiscalProtocol);
                            break;
                        }
                        case "FP NO ANSWER":
                        case "LAN TIME OUT":
                        case "LAN ERROR": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.checkConnectionFiscal);
                            break;
                        }
                        case "EPTR REC EMPTY": {
                            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.p_09);
                            break;
                        }
                    }
                }
            } else if (resp instanceof Integer) {
                // Only 200 removes the selected row. The list is refreshed for every integer
                // result.
                switch ((Integer) resp) {
                    case 200:
                        venbans.remove(myCustomAdapter.getSelect());
                        break;
                    case 408:
                        MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                        break;
                    default:
                        MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.generic_error);
                        break;
                }
                myCustomAdapter.notifyDataSetChanged();
            }
        }

        @SneakyThrows
        @Override
        public Object doInBackground(Void... params) {
            Object response;
            SF20Printer sf20Printer = null;
            try {
                // A synced movement is refused offline before any fiscal void. This keeps the
                // printer from voiding a document whose server record cannot then be updated. Note
                // that it returns 500, not 408.
                if (venban.getSync() && (venban.getSync() && !Utils.internetAvailability())) {
                    return 500;
                }

                // The printer void is issued only in mode 1, for a fiscally printed "SC" document.
                // Other modes go straight to deleting or marking the movement.
                if (cassiere.getEliminaMovimenti() == 1 && venban.getFiscaleStampato() && venban.getTipoMovimento().equalsIgnoreCase("SC")) {
                    ModelloEcr modelloEcr = ModelloEcr.getModelloByID(pc.getIdModelloEcr());
                    MainLogger.getInstance(context).writeLog(cassiere, "Emissione Documento Annullo Fiscale del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    switch (modelloEcr) {
                        case EPSONFP81:
                            EpsonFP81IIReplyPacketData epsonFP81IIReplyPacketData = EpsonFP81IIPrinter.getInstance(pc.getIpAddress(), context).voidFiscalDocument(context, venban);
                            if (!epsonFP81IIReplyPacketData.isSuccess())
                                return 500;
                            break;
                        case AXONDCRFISCAL:
                        case AXONSERVICE:
                        case AXONSF20:
                            // The printer is kept in sf20Printer so the finally block can
                            // disconnect it. A protocol error arrives as
                            // AxonMicrelecProtocolException and its reply packet becomes the
                            // result.
                            sf20Printer = new SF20Printer(context, modelloEcr, pc.getIpAddress());
                            sf20Printer.instanceAxon();
                            sf20Printer.voidFiscalDocument(venban);
                            break;
                        case RCHPRINTF:
                            if (!RCHPrinter.getInstance(pc.getIpAddress(), context).voidFiscalDocument(venban)) {
                                return 500;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Unsynced movements are handled only in the local database. Mode above 1 deletes
                // the row; otherwise it is kept as "AN" with today's void date.
                if (!venban.getSync()) {
                    MainLogger.getInstance(context).writeLog(cassiere, (cassiere.getEliminaMovimenti() == 2 ? "Eliminato Movimento in locale " : "Contrassegnato come AN movimento in locale ") + "- Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    if (cassiere.getEliminaMovimenti() > 1) {
                        dbHandler.deleteVenbanById(venban, MovimentiVenbanActivity.class.getSimpleName(), cassiere);
                        return 200;
                    }
                    venban.setTipoMovimento("AN");
                    venban.setFiscalVoidDate(DateController.internToday());
                    dbHandler.updateVenbanById(venban);
                    return 200;
                }

                if (!Utils.internetAvailability())
                    return 408;
                // The server is told whether the warehouse module is active (1 or 0) and receives
                // the cashier's mode unchanged.
                HttpResponse result = new MobiAPIController(ao.getWSEndpoint(), ao.getDbName()).venbanVoid(venban, ao.isModuloMagazzino() ? 1 : 0, cassiere.getEliminaMovimenti());
                if (result.getHttpCode() == 200) {
                    if (cassiere.getEliminaMovimenti() == 2)
                        MainLogger.getInstance(context).writeLog(cassiere, "Eliminato movimento in remoto - Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    if (cassiere.getEliminaMovimenti() > 1) {
                        MainLogger.getInstance(context).writeLog(cassiere, "Eliminato Movimento in locale - Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                        // The final flag is true for mode 2 and false for mode 3.
                        dbHandler.deleteVenbanById(venban, MovimentiVenbanActivity.class.getSimpleName(), cassiere, cassiere.getEliminaMovimenti() != 3);
                        return 200;
                    }
                    MainLogger.getInstance(context).writeLog(cassiere, "Contrassegnato come AN movimento in remoto - Documento del " + venban.getData() + " numero " + venban.getNumero() + " di euro " + venban.getTotale());
                    venban.setFiscalVoidDate(DateController.internToday());
                    venban.setTipoMovimento("AN");
                    dbHandler.updateVenbanById(venban);
                    return 200;
                } else {
                    // Any non-200 code is passed through. onPostExecute shows the connectivity
                    // message for 408 and a generic error for everything else.
                    return result.getHttpCode();
                }
            } catch (AxonMicrelecProtocolException e) {
                response = e.getAxonMicrelecReplyPacketData();
            } catch (Exception e) {
                e.printStackTrace();
                response = 500;
            } finally {
                // This runs on every exit, including the early returns, so the Axon connection
                // never stays open.
                if (sf20Printer != null)
                    sf20Printer.getInstance().disconnect();
            }
            return response;
        }
    }

    private class StampaAxonHydraSocketProtocol extends AsyncTask< Void, Integer, AxonMicrelecReplyPacketData > {
        private final Context mContext;
        private final int operation;
        private final boolean fiscalReprint;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private final ItemDigitalVenban itemDigitalVenban;
        private CustomProgressDialog pd;
        private Venban venban;
        private int oldNumero;
        private String oldData;
        private int numeroOperazione;

        @Override
        public void onPostExecute(AxonMicrelecReplyPacketData result) {
            if (pd.isShowing())
                pd.dismiss();
            // The invoice is saved before the status check, so it is stored even when the printer
            // reports an error.
            if (operation == 2)
                salvaFattura(itemInvoicePrintable);
            if (result.getStatus() != 0) {
                MessageController.generateMessage(mContext, DialogType.ERROR, getResources().getString(R.string.warning), AxonMicrelecReplyPacketData.getErrors(result.getStatus()));
                return;
            }
            // Only operations 4, 5 and 6 update the stored movement; others stop after the status
            // check.
            if (operation != 4 && operation != 5 && operation != 6)
                return;

            // Zero means the printer returned no document number, so the existing one is kept.
            if (numeroOperazione != 0)
                venban.setNumero(numeroOperazione);

            venban.setFiscaleStampato(true);
            // A reprint rewrites the movement using its previous number and date instead of a
            // plain update.
            if (fiscalReprint)
                riscriviVenban(venban, operation, oldNumero, oldData);
            else
                dbHandler.updateVenbanById(venban);

            // A "PR" movement becomes "SC" and folds the paga10 amount into paga1. For example,
            // paga1 10 and paga10 5 become paga1 15 and paga10 0.
            if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                venban.setTipoMovimento("SC");
                venban.setPaga1(venban.getPaga10() + venban.getPaga1());
                venban.setPaga10(0d);
                dbHandler.updateVenbanPRById(venban);
            }

            if (itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                dbHandler.saveDigitalVenban(itemDigitalVenban.getEmail(), venban.getId(), itemDigitalVenban.getUniqueId());
                // The per-printer digital receipt counter, keyed by printer IP, goes up by one
                // before the mail is sent.
                ItemFiscaleStampa.setValueDigitalSc(mContext, ItemFiscaleStampa.getLastNumberDigitalSc(mContext, printerEcr.getIp()) + 1, printerEcr.getIp());
                MailerController.sendScontrinoDigitale(mContext, printerEcr, true, false, itemDigitalVenban, (status, message) -> {
                    MessageController.generateMessage(mContext, status >= 0 ? DialogType.SUCCESS : DialogType.ERROR, message, view -> {
                        // The list is reloaded only after the user closes the mail result message.
                        new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
                    });
                });
            } else
                new LoadMovimentiWorker(mContext, true, filterItemMovimentiCassa).execute();
        }

        private void printNonFiscalInScontrino(SF20Printer sf20Printer, boolean newDoc) throws AxonMicrelecProtocolException, IOException, InterruptedException {
            // A break line separates this block from earlier printed content when a new document
            // starts.
            if (newDoc)
                sf20Printer.getInstance().printNonFiscalBreakLine();
            sf20Printer.stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
            // The ticket number is printed only when the movement has one and the till enables it.
            if (venban.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                sf20Printer.getInstance().printNonFiscalEmptyLine();
                sf20Printer.getInstance().printNonFiscalLine("* TICKET NUMERO : " + venban.getNumeroTicket() + " *", false, true, false, false);
                sf20Printer.getInstance().printNonFiscalEmptyLine();
            }

            if (pc.getStampaAssociaCliente() && venban.getIdCliente() != 0) {
                Cliente c = dbHandler.getClienteById(venban.getIdCliente());
                // A customer id that no longer resolves is skipped rather than printed.
                if (c != null)
                    sf20Printer.stampaDatiClientiNonFiscale(c);
            }

            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                // Barcode payload is the 3-digit store id, the 4-digit till id and the 9-digit
                // next movement id, all zero-padded. Store 5, till 12, next id 345 gives
                // "0050012000000345", 16 characters. Longer ids are not cut, so the length sent in
                // the command is taken from the built string.
                String puntoCassa = String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0') + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(dbHandler.getNextVenbanId()), 9, "0");
                sf20Printer.getInstance().writeCommand("[/60/2/2/73/" + puntoCassa.length() + "/" + puntoCassa + "/");
            }
        }
    }
}
