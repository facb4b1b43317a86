/*
 * Fetches the list of Sumup devices in the background behind a progress dialog, then passes the
 * HttpResponse to the handler. It goes to complete or error depending on its HTTP code.
 */
package it.brasabex.mobipos.workers.sumup;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.eletronicpayment.sumup.controllers.SumupController;
import it.brasabex.eletronicpayment.sumup.interfaces.SumupDevicesListHandler;
import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.utilslibrary.Utils;

public class SumupDevicesListWorker extends AsyncTask<Void, HttpResponse, HttpResponse> {
    private final Context mContext;
    private final SumupConfiguration sumupConfiguration;
    private final SumupDevicesListHandler sumupDevicesListHandler;
    private CustomProgressDialog pd;

    public SumupDevicesListWorker(Context mContext, SumupDevicesListHandler sumupDevicesListHandler, SumupConfiguration sumupConfiguration) {
        this.mContext = mContext;
        this.sumupDevicesListHandler = sumupDevicesListHandler;
        this.sumupConfiguration = sumupConfiguration;
    }

    @Override
    public void onPreExecute() {
        this.pd = new CustomProgressDialog(mContext);
        this.pd.setTitle(R.string.waiting);
        this.pd.setMessage(R.string.loading);
        this.pd.show();
    }

    @Override
    protected HttpResponse doInBackground(Void... voids) {
        try {
            // With no internet the Sumup API is never contacted, and a locally built 408 response
            // is returned instead.
            if (Utils.internetAvailability())
                return new SumupController(sumupConfiguration, MainLogger.getInstance(mContext)).getDevicesList();
            else
                return new HttpResponse(408, "Verificare la connessione ad internet e riprovare!");
        } catch (Exception err) {
            // Exceptions become a 500 response whose message is the exception text, so the
            // handler's error path receives them.
            return new HttpResponse(500, "Exception " + err.getMessage());
        }
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        if (pd.isShowing())
            pd.dismiss();

        // Only exactly 200 counts as success. The local 408, the 500 and any other code all go to
        // error.
        if (httpResponse.getHttpCode() == 200)
            sumupDevicesListHandler.complete(httpResponse);
        else sumupDevicesListHandler.error(httpResponse);
    }
}
