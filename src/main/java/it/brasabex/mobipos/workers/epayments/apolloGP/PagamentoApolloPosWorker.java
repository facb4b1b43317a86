/*
 * Sends a card, Octopus, QR or PayMe sale to an Apollo Global Payments terminal in the background
 * and reports the result through a PosController.PagamentoListner. The constructor builds the
 * terminal connection from the till's EPay17 configuration. doInBackground builds and logs the
 * request and returns one of three things: the terminal response, a built 504 response when no
 * route to the host exists, or null on any other exception. onPostExecute dismisses the caller's
 * progress dialog and routes on the HTTP code and then the response code, to CompletePagamento,
 * CancelPagamento or ErrorPagamento.
 */
package it.brasabex.mobipos.workers.epayments.apolloGP;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.apollogp.models.AbstractPaymentRequest;
import it.brasabex.eletronicpayment.apollogp.models.ApolloGPBodyPaymentRequest;
import it.brasabex.eletronicpayment.apollogp.models.ApolloGPPaymentResponse;
import it.brasabex.eletronicpayment.apollogp.models.ApolloPayMePaymentRequest;
import it.brasabex.eletronicpayment.apollogp.protocol.ApolloGlobalPayments;
import it.brasabex.eletronicpayment.protocol17.models.EletronicConfiguration;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.PosController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.pos.EPay17;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.utilslibrary.DateController;

import java.net.NoRouteToHostException;
import java.util.Arrays;

public class PagamentoApolloPosWorker extends AsyncTask<Void, Void, ApolloGPPaymentResponse> {
    private final ApolloGlobalPayments pagamentoPos;
    /**
     * Supplied by the caller and possibly null. This class never shows it and only dismisses it
     * once the reply arrives.
     */
    private final CustomProgressDialog customCustomProgressDialog;
    private final PuntoCassa pc;
    private final Context mContext;
    private final double value;
    private final PosController.PagamentoListner pagamentoListner;
    /**
     * Used as the suffix of the invoice number and in the PayMe receipt texts.
     */
    private final long id;
    private final String paymentType;

    public PagamentoApolloPosWorker(String paymentType, Context context, PuntoCassa pc, CustomProgressDialog customCustomProgressDialog, double value, PosController.PagamentoListner pagamentoListner, long id) {
        this.mContext = context;
        this.value = value;
        this.customCustomProgressDialog = customCustomProgressDialog;
        this.pc = pc;
        this.pagamentoListner = pagamentoListner;
        // Throws ClassCastException from the constructor, before execute is ever called, if the
        // till's configuration is not an EPay17.
        EPay17 pay17 = (EPay17) pc.getAbstractPosConfiguration();
        EletronicConfiguration configuration = new EletronicConfiguration(pay17.getIpModelloPos(), pay17.getPortaModelloPos(), pay17.getIdDev(), pay17.getIdCassa());
        configuration.setTimeoutComando(65); // timeout in attesa di una risposta dal POS (65 secondi)
        this.pagamentoPos = new ApolloGlobalPayments(configuration);
        this.id = id;
        this.paymentType = paymentType;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(ApolloGPPaymentResponse response) {
        super.onPostExecute(response);
        // Dismissed before any listener callback, so the listener can open its own dialogs.
        if (this.customCustomProgressDialog != null) this.customCustomProgressDialog.dismiss();
        // Null comes only from the generic exception branch of doInBackground. It is the only
        // error path that passes false as the last argument, while the others pass true.
        if (response == null) {
            pagamentoListner.ErrorPagamento(mContext.getString(R.string.errorReadResponse), "", false);
            return;
        }
        MainLogger.getInstance(mContext).writeLog("GlobalPayments - Apollo POS | Http code " + response.getHttpCode() + " Response " + response.getResponseCode() + "|" + response.getResponseResult() + " | Json received -> " + response.getRawJsonResponse());
        // The response code is read only when the HTTP code is 200. For example, HTTP 200 with
        // code "3010" calls CancelPagamento with the message followed by " (3010)".
        switch (response.getHttpCode()) {
            case 200:
                switch (response.getResponseCode()) {
                    case "0000":
                        // The completed amount is the requested value, not an amount read from the
                        // response.
                        this.pagamentoListner.CompletePagamento(value, new PaymentPosResult("OK", "OK", "", 0, value));
                        break;
                    case "3010":
                        this.pagamentoListner.CancelPagamento(response.getResponseMessage() + " (" + response.getResponseCode() + ")");
                        break;
                    default:
                        this.pagamentoListner.ErrorPagamento(response.getResponseMessage() + " (" + response.getResponseCode() + ")", "", true);
                        break;
                }
                break;
            case 504:
                // Also reached by the NoRouteToHostException branch of doInBackground, which
                // builds a response with only this HTTP code.
                this.pagamentoListner.ErrorPagamento("Connection Error. Please check your internet connection and try again (CE01)", "", true);
                break;
            default:
                this.pagamentoListner.ErrorPagamento("Generic Error (GE01)", "", true);
                break;
        }
    }

    @Override
    protected ApolloGPPaymentResponse doInBackground(Void... voids) {
        try {
            // The method is picked by case-sensitive substring checks, and QR wins over the first
            // choice. For example, "WECHAT_OCTOPUS" first gets OCTOPUS and then QR.
            String paymentMethod = paymentType.contains("OCTOPUS") ? "OCTOPUS" : "CARD";

            if (paymentType.contains("ALIPAY") || paymentType.contains("WECHAT") || paymentType.contains("WALLET"))
                paymentMethod = "QR";

            // Built from a yyyyMMddHHmmss timestamp, "_" and the id, so id 42 yields the timestamp
            // followed by "_42". Two requests with the same id in the same second get the same
            // invoice number.
            String invoiceNumber = DateController.todayFile("yyyyMMddHHmmss") + "_" + id;

            AbstractPaymentRequest paymentRequest = new ApolloGPBodyPaymentRequest(invoiceNumber,
                                                                                    String.valueOf(pc.getId()),
                                                                                    "SALE",
                                                                                    value,
                                                                                    "HKD",
                                                                                    paymentMethod,
                                                                                    null);
            // A type matching "payme" in any case replaces the body request entirely, so
            // paymentMethod is not used. The invoice number is passed both as the first and the
            // last argument.
            if (paymentType.equalsIgnoreCase("payme"))
                paymentRequest = new ApolloPayMePaymentRequest(invoiceNumber,
                                                                String.valueOf(pc.getId()),
                                                                "SALE",
                                                                value,
                                                                pc.getPaymeStoreId(),
                                                                pc.getPaymeTermId(),
                                                                "Receipt #" + id,
                                                                "Receipt #" + id,
                                                                invoiceNumber);

            // Logged before sending, so the request appears in the log even when the payment call
            // throws.
            MainLogger.getInstance(mContext).writeLog("GlobalPayments | Apollo POS -> Trying to send data request: " + paymentRequest.toJson());

            return this.pagamentoPos.payment(paymentRequest);
        } catch (NoRouteToHostException ex) {
            ApolloGPPaymentResponse errorResponse = new ApolloGPPaymentResponse();
            errorResponse.setHttpCode(504);
            return errorResponse;
        } catch (Exception ex) {
            // The stack trace is flattened into one log line with Arrays.toString.
            MainLogger.getInstance(mContext).writeLog("GlobalPayments | Apollo POS EXCEPTION : " + ex.getMessage() + " | " + Arrays.toString(ex.getStackTrace()));
            return null;
        }
    }
}
