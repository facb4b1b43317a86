package it.brasabex.cimalibrary.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.brasabex.cimalibrary.api.PaymentOperationApi;
import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.model.CurrencyAmount;
import it.brasabex.cimalibrary.model.response.CommandFailedResponse;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.PaymentOperationStatus;
import it.brasabex.cimalibrary.model.response.RefillOperationStatus;
import it.brasabex.stubs.drawers.CimaStandIn;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CimaDrawerTest {
    private final CimaStandIn device = new CimaStandIn("7", "app");
    /**
     * One worker thread is enough because only the blocking refill call runs off the test thread;
     * shutdownNow in tearDown tries to interrupt it if a test stops midway.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String address;

    @Before
    public void setUp() throws Exception {
        address = "127.0.0.1:" + device.start(0);
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        device.stop();
    }

    /**
     * Refills the drawer with change through versamento, then pays 12.50 with a 20 note.
     */
    private ApiResponse<DefaultResponse> refill(CimaDrawer drawer, int... pieces) throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Future<ApiResponse<DefaultResponse>> refill = executor.submit(() -> drawer.versamento(started::countDown));
        started.await();
        for (int p : pieces)
            device.insert(p);
        // Ends the refill so the submitted versamento returns; refill.get then yields its response
        // or rethrows its failure.
        drawer.stopVersamento();
        return refill.get();
    }

    /**
     * Polls every 100 ms, and the test timeout bounds the loop if the payment never leaves
     * RUNNING.
     */
    private PaymentOperationStatus payUntilEnd(PaymentOperationApi api) throws Exception {
        PaymentOperationStatus status;
        do {
            Thread.sleep(100);
            status = (PaymentOperationStatus) api.callStatus().getData();
        } while (status.getStatus() == OperationStatusEnum.RUNNING);
        return status;
    }

    @Test(timeout = 60000)
    public void refillThenPaymentGivesChangeFromTheRefill() throws Exception {
        CimaDrawer drawer = new CimaDrawer(null, address, "7", "app");
        // 5 + 2 + 0.50 loads 7.50 of change in three pieces, which matches the amount and the
        // three counting entries checked below.
        RefillOperationStatus refilled = (RefillOperationStatus) refill(drawer, 500, 200, 50).getData();
        assertEquals(OperationStatusEnum.COMPLETED, refilled.getStatus());
        assertEquals(7.50, refilled.getAmount(), 0.001);
        assertEquals(3, refilled.getCounting().size());

        PaymentOperationApi api = new PaymentOperationApi(new CimaClient(address, "7", "app"));
        // getCode maps the raw status code onto CodeReponse so the start can be compared with
        // SUCCES.
        assertEquals(DefinationProtocol.CodeReponse.SUCCES, DefinationProtocol.CodeReponse.getCode(api.callStart(new CurrencyAmount(new BigDecimal("12.50"), "EUR")).getStatusCode()));
        // A 20 against 12.50 needs exactly the 7.50 refilled, so the first dispense total is 7.50
        // and the box keeps only the 2000 note.
        device.insert(2000);
        PaymentOperationStatus end = payUntilEnd(api);
        assertEquals(OperationStatusEnum.COMPLETED, end.getStatus());
        // compareTo ignores BigDecimal scale, so 7.50 also matches 7.5.
        assertEquals(0, new BigDecimal("7.50").compareTo(end.getDispenseTotal().get(0).getValue()));
        assertEquals(2000, device.getBox().total());
    }

    @Test(timeout = 60000)
    public void refusedCallsCarryTheirCodeAndError() throws Exception {
        ApiResponse<DefaultResponse> denied = new CimaDrawer(null, address, "7", "wrong").getDeviceInfo();
        assertEquals(DefinationProtocol.CodeReponse.AUTH_REQUIRED, DefinationProtocol.CodeReponse.getCode(denied.getStatusCode()));
        assertEquals("Unauthorized", denied.getData().getException());

        PaymentOperationApi api = new PaymentOperationApi(new CimaClient(address, "7", "app"));
        api.callStart(new CurrencyAmount(new BigDecimal("3.00"), "EUR"));
        // The 3.00 payment is still running, so a second start fails with NOT_READY and a
        // DEVICE_BUSY error.
        ApiResponse<DefaultResponse> busy = api.callStart(new CurrencyAmount(new BigDecimal("1.00"), "EUR"));
        assertEquals(DefinationProtocol.CodeReponse.NOT_READY, DefinationProtocol.CodeReponse.getCode(busy.getStatusCode()));
        assertEquals(ErrorCode.DEVICE_BUSY, ((CommandFailedResponse) busy.getData()).getErrorDescription());

        // the drawer is empty: a 5 note for 3.00 can't be changed, the payment faults
        device.insert(500);
        PaymentOperationStatus end = payUntilEnd(api);
        assertEquals(OperationStatusEnum.FAULTED, end.getStatus());
        assertEquals(ErrorCode.NOT_ENOUGH_CHANGE, end.getErrorDescription());
        // The faulted payment does not keep the 5 note, so the box total stays 0.
        assertTrue(device.getBox().total() == 0);
    }
}
