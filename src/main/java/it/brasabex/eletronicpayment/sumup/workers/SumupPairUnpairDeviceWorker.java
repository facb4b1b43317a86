/*
 * Runs a pair or unpair request for one reader off the main thread and reports the outcome through
 * a SumupDeviceActionHandler. doInBackground checks connectivity, builds a SumupController from
 * the given configuration and logger, and picks the call from the action code. onPostExecute then
 * sends the response to complete or error.
 */
package it.brasabex.eletronicpayment.sumup.workers;

import android.os.AsyncTask;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.interfaces.SumupDeviceActionHandler;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.eletronicpayment.sumup.models.SumupDevice;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;

import java.net.InetAddress;

public class SumupPairUnpairDeviceWorker extends AsyncTask<Void, HttpResponse, HttpResponse> {
    private final SumupDeviceActionHandler sumupDeviceActionHandler;
    private final SumupConfiguration sumupConfiguration;
    private final SumupDevice sumupDevice;
    private final int action;
    private final LoggerDefault mainLogger;

    /**
     * Connectivity is judged by resolving a fixed public host name, and a failed lookup or an
     * empty address counts as offline. The lookup blocks, so it must run inside doInBackground.
     */
    private boolean hasInternet() {
        boolean hasInternet;
        try {
            InetAddress ipAddr = InetAddress.getByName("google.it");
            hasInternet = !ipAddr.getHostAddress().isEmpty();
        } catch (Exception e) {
            hasInternet = false;
            e.printStackTrace();
        }
        return hasInternet;
    }

    public SumupPairUnpairDeviceWorker(SumupDeviceActionHandler sumupDeviceActionHandler,
                                       SumupConfiguration sumupConfiguration, SumupDevice sumupDevice, int action, LoggerDefault mainLogger) {
        this.sumupDeviceActionHandler = sumupDeviceActionHandler;
        this.sumupConfiguration = sumupConfiguration;
        this.sumupDevice = sumupDevice;
        this.action = action;
        this.mainLogger = mainLogger;
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        try {
            if (hasInternet()) {
                SumupController sumupController = new SumupController(sumupConfiguration, mainLogger);
                // Action 0 pairs; any other value, not just 1, unpairs.
                if (this.action == 0) {
                    return sumupController.pairDevice(sumupDevice);
                } else {
                    return sumupController.unpairDevice(sumupDevice);
                }

            } else {
                // Offline is reported as a locally built 408, which onPostExecute sends to the
                // error callback.
                return new HttpResponse(408, "Verificare la connessione ad internet e riprovare!");
            }
        } catch (Exception e) {
            return new HttpResponse(500, "Exception " + e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // Only 200 and 201 count as success, so the locally made 408 and 500 responses reach
        // error.
        if (httpResponse.getHttpCode() == 200 || httpResponse.getHttpCode() == 201) {
            sumupDeviceActionHandler.complete(httpResponse);
        } else {
            sumupDeviceActionHandler.error(httpResponse);
        }
    }
}
