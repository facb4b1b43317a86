/*
 * Starts payments and POS closings for a till by choosing a background worker from the till's POS
 * or drawer configuration and running it on AsyncTask's thread pool. Results reach the caller
 * through PagamentoListner, which the workers and the SumUp callbacks invoke; the launching
 * methods themselves only log launch failures and do not call the listener for them. The SumUp
 * path first fetches the account's devices and keeps the paired ones. It then either pays on the
 * single device or lets the user pick one in a list dialog. The static adapter and dialog fields
 * carry that picker between the two lambdas that need it.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.sumup.interfaces.SumupDevicesListHandler;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.dialogs.ListBasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneyPay;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.AbstractPosConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.EPay17;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.epayments.apolloGP.PagamentoApolloPosWorker;
import it.brasabex.mobipos.workers.epayments.argentea.ChiusuraPosArgenteaWorker;
import it.brasabex.mobipos.workers.epayments.argentea.PagamentoADVWorker;
import it.brasabex.mobipos.workers.epayments.argentea.PagamentoPosWorker;
import it.brasabex.mobipos.workers.epayments.argentea.PagamentoTicketWorker;
import it.brasabex.mobipos.workers.epayments.library17.ChiusuraPos17Worker;
import it.brasabex.mobipos.workers.epayments.library17.Pagamento17PosWorker;
import it.brasabex.mobipos.workers.epayments.pagamico.PagamentoPagAmicoPosWorker;
import it.brasabex.mobipos.workers.sumup.SumupDevicesListWorker;
import it.brasabex.mobipos.workers.sumup.SumupPagamentoPosWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PosController {
    /**
     * Hold the latest SumUp device picker; each multi-device payment replaces them, and the click
     * and dismiss lambdas read these fields rather than locals.
     */
    private static AdapterBasicString<SumupDevice> adapter;
    private static ListBasicDialog dialogListBasic;

    /**
     * Payment outcome callbacks: CompletePagamento gets the amount and result, ErrorPagamento a
     * text, an optional request id and a cancellation flag, and CancelPagamento is used when the
     * user backs out. The SumUp branch here always passes a null request id and false.
     */
    public interface PagamentoListner {
        void CompletePagamento(double paymentValue, PaymentPosResult result);
        void ErrorPagamento(String text, String requestId, boolean annullamento);
        void CancelPagamento(String text);
    }

    //pagamento carta
    public static void posPayment(String requestId, Context mContext, PuntoCassa pc, CustomProgressDialog mLoading, double amount, PagamentoListner pagamentoListner, long idVendita, ActivationObject activation) {
        try {
            AbstractPosConfiguration atp = pc.getAbstractPosConfiguration();
            AbstractDrawerConfiguration adc = pc.getDrawerConfiguration();

            // A null POS configuration or a model id of 0 or less skips the switch; models without
            // a case fall through to the PagAmico check, while every listed case returns before
            // it, so no PagAmico payment is also started.
            if(atp != null && atp.getModelloPos().getId() > 0){
                switch (atp.getModelloPos()){
                    case VERIFONE_VX:
                    case INGENICO_TELIUM:
                        new PagamentoPosWorker(mContext, pc, mLoading, amount, pagamentoListner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    case PROTOCOLLO_17:
                        new Pagamento17PosWorker(mContext, pc, mLoading, amount, pagamentoListner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    case APOLLO:
                        new PagamentoApolloPosWorker(requestId, mContext, pc, mLoading, amount, pagamentoListner, idVendita).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    case SUMUP:
                        // The device list is fetched asynchronously; each error and cancel path
                        // below dismisses mLoading, when given, before notifying the listener.
                        SumupDevicesListWorker devicesListWorker = new SumupDevicesListWorker(mContext, new SumupDevicesListHandler() {
                            @Override
                            public void complete(HttpResponse httpResponse) {
                                if(httpResponse.getHttpCode() == 200){
                                    try{
                                        JSONObject jsonObject = httpResponse.getJsonObject();
                                        JSONArray jsonArray = jsonObject.getJSONArray("items");

                                        // An empty items array and a list with no paired devices
                                        // are reported as separate errors.
                                        if(jsonArray.length() == 0){
                                            if(mLoading != null) mLoading.dismiss();
                                            pagamentoListner.ErrorPagamento("Nessun dispositivo sumup associato! Associa un nuovo dispositivo e riprova.", null, false);
                                        }
                                        else{
                                            ArrayList<SumupDevice> sumupDevices = new ArrayList<>();
                                            for(int i = 0; i < jsonArray.length(); i++){
                                                // Only devices whose status is paired, ignoring
                                                // case, are kept; the others are dropped without
                                                // notice.
                                                if(jsonArray.getJSONObject(i).getString("status").equalsIgnoreCase("paired")) sumupDevices.add(SumupDevice.fromJson(jsonArray.getJSONObject(i)));
                                            }

                                            if(sumupDevices.isEmpty()) { if(mLoading != null) mLoading.dismiss(); pagamentoListner.ErrorPagamento("Sono presenti dispositivi sumup, ma non nello stato 'Associato'! Verifica lo stato dei dipositivi e riprova.", null, false); }
                                            else {
                                                // Built once from the activation's ids and the
                                                // yyyyMMddHHmmss value from DateController, and
                                                // shared by both the direct payment and the picker
                                                // payment.
                                                String sumupRequestId = activation.getClId()+activation.getIdPuntoVendita()+activation.getIdPuntoCassa()+DateController.todayFile("yyyyMMddHHmmss");
                                                // With exactly one paired device the payment starts
                                                // at once, without a picker.
                                                if(sumupDevices.size() == 1){
                                                    SumupPagamentoPosWorker sumupPagamentoPosWorker = new SumupPagamentoPosWorker(mContext, sumupDevices.get(0), pc.getSumupConfiguration(), pagamentoListner, mLoading, amount, sumupRequestId);
                                                    sumupPagamentoPosWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                                }
                                                else{
                                                    // A tap casts the clicked view's tag to int, marks
                                                    // it selected and dismisses the dialog, which
                                                    // triggers the dismiss listener below.
                                                    adapter = new AdapterBasicString<>(mContext, sumupDevices, SumupDevice::getName, item -> {
                                                        adapter.setSelected((int) item.getTag());
                                                        dialogListBasic.dismiss();
                                                    });
                                                    dialogListBasic = new ListBasicDialog(mContext,"Pagamento SumUp " + Utils.decimalFormat(amount) + " €",adapter,"Seleziona un dispositivo dalla lista:");
                                                    // Every dismissal ends here: with a selection the
                                                    // payment starts on that device, otherwise a cancel
                                                    // is reported.
                                                    dialogListBasic.setOnDismissListener(dialogInterface -> {
                                                        if(adapter.getItemSelected() != null){
                                                            SumupPagamentoPosWorker sumupPagamentoPosWorker = new SumupPagamentoPosWorker(mContext, adapter.getItemSelected(), pc.getSumupConfiguration(), pagamentoListner, mLoading, amount, sumupRequestId);
                                                            sumupPagamentoPosWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        }
                                                        else {
                                                            if(mLoading != null) mLoading.dismiss();
                                                            pagamentoListner.CancelPagamento("Pagamento Annullato!");
                                                        }
                                                    });
                                                    dialogListBasic.show();
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e){
                                        if(mLoading != null) mLoading.dismiss();
                                        pagamentoListner.ErrorPagamento(e.getMessage(), null, false);
                                    }
                                }
                            }

                            @Override
                            public void error(HttpResponse httpResponse) {
                                if(mLoading != null) mLoading.dismiss();
                                pagamentoListner.ErrorPagamento(httpResponse.getMessage(), null, false);
                            }
                        }, pc.getSumupConfiguration());

                        devicesListWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                }
            }
            // Reached when no POS model case applied; only a PagamicoConfiguration flagged as a
            // bank POS starts a payment, otherwise nothing is launched and the listener is not
            // called.
            if(adc instanceof PagamicoConfiguration &&((PagamicoConfiguration) adc).isPosBancario()){
                PagamentoPagAmicoPosWorker pagAmicoPagamentoPosWorker = new PagamentoPagAmicoPosWorker(mContext, pc, amount, mLoading, pagamentoListner);
                pagAmicoPagamentoPosWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("LAUNCH PAYMENT POS " + e.getMessage());
        }
    }

    /**
     * Assumes the till's POS configuration is an ArgenteaAmoneyPay; any other type throws a
     * ClassCastException, which is caught and logged. Only model ids 1 and 2 start the ticket
     * worker; other ids do nothing.
     */
    public static void posPaymentBpe(Context mContext, PuntoCassa pc, CustomProgressDialog mLoading, double amount, PagamentoListner pagamentoListner) {
        try {
            ArgenteaAmoneyPay atp = (ArgenteaAmoneyPay) pc.getAbstractPosConfiguration();

            if(atp.getModelloPos().getId() > 0){
                switch (atp.getModelloPos().getId()){
                    case 1:
                    case 2:
                        new PagamentoTicketWorker(mContext, pc, mLoading, amount, pagamentoListner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("LAUNCH PAYMENT BPE " + e.getMessage());
        }
    }

    /**
     * Starts the worker only when the till has a Satispay configuration; without one the call
     * returns silently.
     */
    public static void posPaymentSatispay(Context mContext, PuntoCassa pc, CustomProgressDialog mLoading, double amount, PagamentoListner pagamentoListner) {
        try {
            if(pc.getAmoneySatisPay() != null)
                new PagamentoADVWorker(mContext, pc, mLoading, amount, pagamentoListner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("LAUNCH PAYMENT SATISPAY " + e.getMessage());
        }
    }

    /**
     * Ids 1 and 2 use ChiusuraPosArgenteaWorker with the Force flag, and id 3 uses
     * ChiusuraPos17Worker, which needs the configuration to be an EPay17. No listener is involved,
     * so failures appear only in the log.
     */
    public static void launchChiusura(Context mContext, Cassiere currentCassiere, PuntoCassa currentPuntoCassa, boolean Force) {
        try {
            AbstractPosConfiguration atp = currentPuntoCassa.getAbstractPosConfiguration();

            if(atp.getModelloPos().getId() > 0){
                switch (atp.getModelloPos().getId()){
                    case 1:
                    case 2:
                        new ChiusuraPosArgenteaWorker(mContext, currentPuntoCassa, currentCassiere, Force)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 3:
                        new ChiusuraPos17Worker(mContext, currentPuntoCassa, currentCassiere, (EPay17) atp)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("LAUNCH PAYMENT CHISURA " + e.getMessage());
        }
    }
}
