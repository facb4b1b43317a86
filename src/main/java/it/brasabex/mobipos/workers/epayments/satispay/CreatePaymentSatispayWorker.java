/*
 * Creates a Satispay payment through the backend web service, shows its QR code to the customer,
 * and then hands off status tracking. doInBackground gets a token, posts the amount to
 * satispay/payment/create and, on HTTP 200, parses the payment into satispayItem and renders a QR
 * template. The template is saved as a JPEG for the Axon printer's display, or otherwise passed to
 * DisplayController. onPostExecute reads that same satispayItem on the UI thread. For a live
 * payment it arms a cancel button and starts PaymentSatispayStatusWorker; other outcomes become
 * ErrorPagamento calls. axonPrinter is also assigned in doInBackground, and writeOnAxonDispaly
 * depends on it.
 */
package it.brasabex.mobipos.workers.epayments.satispay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.BarcodeController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.epayments.satispay.SatisPayController;
import it.brasabex.mobipos.epayments.satispay.SatispayItem;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
@SuppressLint("StaticFieldLeak")
public class CreatePaymentSatispayWorker extends AsyncTask<Void, Bitmap, HttpResponse> {
    private final Context mContext;
    private final double totaleEuro;
    private final CustomProgressDialog customProgressDialog;
    private final PosController.PagamentoListner pagamentoListner;
    /**
     * Assigned in doInBackground for every printer model. writeOnAxonDispaly dereferences it, so
     * that method is only usable once doInBackground has passed that assignment.
     */
    private SF20Printer axonPrinter;
    /**
     * Set only when the create call returns HTTP 200 and the payment JSON parses. Written on the
     * background thread and read in onPostExecute and in the cancel callbacks.
     */
    private SatispayItem satispayItem;

    public CreatePaymentSatispayWorker(Context mContext, double totaleEuro, CustomProgressDialog customProgressDialog, PosController.PagamentoListner pagamentoListner) {
        this.mContext = mContext;
        this.axonPrinter = null;
        this.totaleEuro = totaleEuro;
        this.customProgressDialog = customProgressDialog;
        this.pagamentoListner = pagamentoListner;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        // Null comes only from the catch in doInBackground. Every non-exception path returns the
        // response object, whatever its code.
        if (response == null) {
            pagamentoListner.ErrorPagamento("Errore nel recupero della risposta", "", false);
        } else {
            switch (response.getHttpCode()) {
                case 200:{
                    try{
                        // A 200 response reaches this point only after satispayItem was built,
                        // because a parse failure in doInBackground returns null instead.
                        if(!satispayItem.isExpired()){
                            //mostra pulsante di cancellazione
                            customProgressDialog.setActionButton(mContext.getString(R.string.cancel), view -> {
                                // The cancel callback clears the QR bitmap and puts the total back
                                // on the customer display.
                                new UpdatePaymentSatispayWorker(mContext, satispayItem.getId(), SatisPayController.PaymentAction.CANCEL,
                                        (aLong, jsonObject) -> {
                                            DisplayController.getInstance().writeBitmapQrCode(null);
                                            writeOnAxonDispaly();
                                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                customProgressDialog.disableActionButton();
                                // The dialog stays open with a cancelling message. The final
                                // outcome is left to the status worker started below.
                                customProgressDialog.setMessage(R.string.loadingCancelPayments);
                            });

                            // Status tracking is handed to PaymentSatispayStatusWorker with the
                            // payment id, the amount and the listener. This worker itself never
                            // calls CompletePagamento.
                            new PaymentSatispayStatusWorker(mContext, satispayItem.getId(), true, totaleEuro, pagamentoListner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // An already expired payment was never rendered as a QR code in
                            // doInBackground, so it is reported straight away.
                            pagamentoListner.ErrorPagamento(mContext.getString(R.string.satispayExpired), "", false);
                        }
                    } catch (Exception ex) {
                        // Catches failures in the expiry check or in launching the follow-up
                        // workers, and reports them as a generic error.
                        ex.printStackTrace();
                        MainLogger.getInstance(mContext).writeLog("Errore traduzione pagamento satispay  | " + ex.getMessage());
                        pagamentoListner.ErrorPagamento(mContext.getString(R.string.generic_error), "", false);
                    }
                    break;
                }
                // 409 and 400 share the bad-request message.
                case 409:
                case 400:{
                    pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorRequest), "", false);
                    break;
                }
                // 401 and 403 share the authorization message.
                case 401:
                case 403: {
                    pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorAuth), "", false);
                    break;
                }
                case -55003:{
                    // The response's own message is shown unchanged.
                    pagamentoListner.ErrorPagamento(response.getMessage(), "", false);
                    break;
                }

                case -55005:{ //errore generazione qrcode
                    // With no satispayItem there is no created payment to cancel, so the display
                    // is reset and the error reported directly.
                    if (satispayItem == null) {
                        writeOnAxonDispaly();
                        DisplayController.getInstance().writeBitmapQrCode(null);
                        pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorShowQrCode), "", false);
                        break;
                    }
                    // A payment exists on the Satispay side, so it is cancelled first. The
                    // listener is called only from the cancel callback.
                    new UpdatePaymentSatispayWorker(mContext, satispayItem.getId(), SatisPayController.PaymentAction.CANCEL,
                            (aLong, jsonObject) -> {
                                writeOnAxonDispaly();
                                DisplayController.getInstance().writeBitmapQrCode(null);
                                pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorShowQrCode), "", false);
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                }

                default:{
                    // The HTTP code is put into the message, for example errorGenericMsg with
                    // "500".
                    pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorGenericMsg, String.valueOf(response.getHttpCode())), "", false);
                    break;
                }
            }
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try{
            PuntoCassa pc = MobiPOSApplication.getPc(mContext);
            ActivationObject ao = MobiPOSApplication.getAo(mContext);
            ModelPrinter moddel = pc.getModelloEcr();

            // Built for every model, not only Axon ones, because writeOnAxonDispaly needs its
            // model's display size.
            axonPrinter = new SF20Printer(mContext, moddel);

            String token = MobiAPIController.getToken(ao.getWSEndpoint());

            //request

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Token", token);

            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/satispay/payment/create",
                    SatisPayController.bodyCreatePayment(ao.getDbName(), ao.getIdPuntoVendita(), totaleEuro), headers);

            // Logged before the status check, so error bodies are recorded too.
            MainLogger.getInstance(mContext).writeLog("Lettura stato pagamento Satispay | " + response.getJsonObject());

            // Only a 200 is parsed. Other codes are returned as is for onPostExecute to map.
            if(response.getHttpCode() == 200){
                //visualizzare qrcode se necessario
                satispayItem = new SatispayItem(response.getJsonObject().getJSONObject("payment"));

                if(!satispayItem.isExpired()){
                    //genera qrcode
                    boolean isLongTemplate = moddel.isServiceAxon() || 600 == MobiposController.wycashType();
                    BarcodeController barcodeController = new BarcodeController(mContext);
                    Bitmap bitmap = barcodeController.generateQrCode(satispayItem.getCodeIdentifier(), mContext.getColor(R.color.WhiteSmoke),
                            isLongTemplate ? 100 : 300,  !isLongTemplate ? 300 : 100);

                    //scrittura template
                    bitmap = UIController.generateTemplateSatisPay(mContext, bitmap, totaleEuro, isLongTemplate);

                    if(moddel.isServiceAxon()){
                        String path = FileManagerController.getInstance(mContext).getImage800() + "qrCode.jpg";
                        File f = new File(path);
                        // Any earlier qrCode.jpg is removed before a fresh, empty file is created.
                        if(f.exists()) f.delete();

                        f.createNewFile();
                        // Opened here but closed by the try-with-resources inside the thread.
                        FileOutputStream fos = new FileOutputStream(f);

                        Bitmap finalBitmap = bitmap;

                        // Compression and the display call run on their own thread, so
                        // doInBackground returns without waiting. onPostExecute may therefore run
                        // before the image is on the printer's display.
                        Thread thread = new Thread(() -> {
                            try (FileOutputStream out = fos) {
                                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            axonPrinter.showImageOnDisplay("qrCode.jpg");
                        });

                        thread.start();
                    } else {
                        //carica sul display
                        DisplayController.getInstance().writeBitmapQrCode(bitmap);
                    }
                }
            }

            // Returned for every HTTP code; only a 200 draws a QR code.
            return response;
        } catch (Exception e) {
            // The full stack trace is written to the main log before returning null, which makes
            // onPostExecute show its generic response error.
            MainLogger.getInstance(mContext).writeLog("Errore aggiornamento Pagamento satispay " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
            return null;
        }
    }

    private void writeOnAxonDispaly(){
        StringBuilder valueForDisplay = new StringBuilder(DigitUtils.currencyName().toUpperCase() + " ");
        // Right-aligns the amount to fill the display width. A four-letter currency name gives a
        // 5-character prefix, and a display size of 20 leaves padding 15. The formatted amount is
        // then padded to 15 columns.
        int padding = axonPrinter.getModelPrinter().displaySize() - valueForDisplay.length();
        // Kept at least 1, because a zero or negative width would make the format string invalid
        // or left-aligned.
        padding = Math.max(padding, 1);
        valueForDisplay.append(String.format("%" + padding + "s", Utils.decimalFormat(totaleEuro)));
        DisplayController.getInstance().writeOnQueues(new ItemMonitorFiscale(axonPrinter.getModelPrinter(), mContext.getString(R.string.totalUpper), valueForDisplay.toString()));
    }
}
