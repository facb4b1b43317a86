package it.brasabex.cimalibrary.protocol;

import android.content.Context;

import it.brasabex.cimalibrary.api.BagCollectionApi;
import it.brasabex.cimalibrary.api.CassetteCollectionApi;
import it.brasabex.cimalibrary.api.DeviceInfoApi;
import it.brasabex.cimalibrary.api.PaymentOperationApi;
import it.brasabex.cimalibrary.api.RefillOperationApi;
import it.brasabex.cimalibrary.api.ResetOperationApi;
import it.brasabex.cimalibrary.api.WithDrawalOperationApi;
import it.brasabex.cimalibrary.evalue.BagCollectionTypeEnum;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.model.CurrencyAmount;
import it.brasabex.cimalibrary.model.request.StopPaymentReqData;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.OperationStatus;
import it.brasabex.cimalibrary.model.response.PaymentOperationStatus;
import it.brasabex.cimalibrary.model.response.WithdrawalOperationStatus;

import java.math.BigDecimal;
import java.util.function.Consumer;

/**
 * The CIMA drawer operations the till uses, over the device api.
 */
public class CimaDrawer {
    /**
     * Pause between two status polls of a running operation.
     */
    private static final long POLL_MS = 500;

    private final CimaClient client;

    public CimaDrawer(Context context, String ip, String user, String password) {
        this.client = new CimaClient(ip, user, password);
    }

    public ApiResponse<DefaultResponse> getDeviceInfo() throws Exception {
        return new DeviceInfoApi(client).callInfomation();
    }

    public ApiResponse<DefaultResponse> resetOperation() throws Exception {
        return new ResetOperationApi(client).callStart();
    }

    /**
     * Ends the running payment, giving back what was inserted.
     */
    public ApiResponse<DefaultResponse> cancellaPamento() throws Exception {
        return new PaymentOperationApi(client).callEnd(new StopPaymentReqData(true));
    }

    public ApiResponse<DefaultResponse> unLockBag(BagCollectionTypeEnum bagCollectionTypeEnum) throws Exception {
        return new BagCollectionApi(client).callStart(bagCollectionTypeEnum);
    }

    public ApiResponse<DefaultResponse> unLockCassette() throws Exception {
        return new CassetteCollectionApi(client).callStart();
    }

    /**
     * Starts a refill, calls onStarted once the device accepts it, then polls its status until
     * it is completed or faulted (stopVersamento ends it) and returns the last status. A refused
     * start or status call is returned as it is.
     */
    public ApiResponse<DefaultResponse> versamento(Runnable onStarted) throws Exception {
        RefillOperationApi api = new RefillOperationApi(client);
        ApiResponse<DefaultResponse> r = api.callStart();
        if (DefinationProtocol.CodeReponse.getCode(r.getStatusCode()) != DefinationProtocol.CodeReponse.SUCCES)
            return r;
        onStarted.run();
        while (true) {
            Thread.sleep(POLL_MS);
            r = api.callStatus();
            if (!(r.getData() instanceof OperationStatus))
                return r;
            OperationStatusEnum status = ((OperationStatus) r.getData()).getStatus();
            if (status == OperationStatusEnum.COMPLETED || status == OperationStatusEnum.FAULTED)
                return r;
        }
    }

    /**
     * Ends the running refill: the device keeps what was inserted.
     */
    public ApiResponse<DefaultResponse> stopVersamento() throws Exception {
        return new RefillOperationApi(client).callEnd();
    }

    /**
     * Starts a payment of importo, calls onStarted once the device accepts it and onStatus at
     * each poll, until the payment is completed or faulted (cancellaPamento or
     * completaPagamento end it), and returns the last status. A refused call is returned as it is.
     */
    public ApiResponse<DefaultResponse> pagamento(double importo, Runnable onStarted, Consumer<PaymentOperationStatus> onStatus) throws Exception {
        PaymentOperationApi api = new PaymentOperationApi(client);
        ApiResponse<DefaultResponse> r = api.callStart(new CurrencyAmount(BigDecimal.valueOf(importo).setScale(2, BigDecimal.ROUND_HALF_UP), "EUR"));
        if (DefinationProtocol.CodeReponse.getCode(r.getStatusCode()) != DefinationProtocol.CodeReponse.SUCCES)
            return r;
        onStarted.run();
        while (true) {
            Thread.sleep(POLL_MS);
            r = api.callStatus();
            if (!(r.getData() instanceof PaymentOperationStatus))
                return r;
            PaymentOperationStatus status = (PaymentOperationStatus) r.getData();
            if (status.getStatus() == OperationStatusEnum.COMPLETED || status.getStatus() == OperationStatusEnum.FAULTED)
                return r;
            onStatus.accept(status);
        }
    }

    /**
     * Status of the payment operation, the last one or the running one.
     */
    public ApiResponse<DefaultResponse> statoPagamento() throws Exception {
        return new PaymentOperationApi(client).callStatus();
    }

    /**
     * Ends the running payment with what was inserted so far.
     */
    public ApiResponse<DefaultResponse> completaPagamento() throws Exception {
        return new PaymentOperationApi(client).callEnd(new StopPaymentReqData(false));
    }

    /**
     * Dispenses importo and polls the withdrawal until it is completed or faulted; returns the
     * last status. A refused call is returned as it is.
     */
    public ApiResponse<DefaultResponse> prelievo(double importo) throws Exception {
        WithDrawalOperationApi api = new WithDrawalOperationApi(client);
        ApiResponse<DefaultResponse> r = api.callStart(new CurrencyAmount(BigDecimal.valueOf(importo).setScale(2, BigDecimal.ROUND_HALF_UP), "EUR"));
        if (DefinationProtocol.CodeReponse.getCode(r.getStatusCode()) != DefinationProtocol.CodeReponse.SUCCES)
            return r;
        while (true) {
            Thread.sleep(POLL_MS);
            r = api.callStatus();
            if (!(r.getData() instanceof WithdrawalOperationStatus))
                return r;
            OperationStatusEnum status = ((WithdrawalOperationStatus) r.getData()).getStatus();
            if (status == OperationStatusEnum.COMPLETED || status == OperationStatusEnum.FAULTED)
                return r;
        }
    }
}
