/*
 * Loads one e-store order's product rows from the remote API and attaches them to the order object
 * passed in. onPreExecute shows a progress dialog. doInBackground posts the order id, a platform
 * code and a fidelity id with a token header. onPostExecute then parses the "order" JSON according
 * to the order's concrete type, filling products, variants and nutrition values, and reports
 * through the IOperation callback. The order is changed in place, so the caller reads the result
 * from its own reference after completeOperation(200, "").
 */
package it.brasabex.mobipos.workers.estore;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyVarianteDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineBodyMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineRowVariantiMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type parameter only bounds the order to AbstractOrdine. The parsing branches test for
 * OrdineDeliverect and OrdineMenuDigitale, and every other order falls to the last branch, which
 * casts it to OrdineEstore, so callers pass one of those three types.
 */
public class GetOrdineWorker<T extends AbstractOrdine> extends AsyncTask<Void, Void, HttpResponse> {

    /**
     * Created in onPreExecute, so it is null until the task starts. onPostExecute checks it before
     * dismissing.
     */
    private CustomProgressDialog customDialogProgress;
    private final IOperation iOperation;
    private final DBHandler dbHandler;
    /**
     * This is the same object the caller holds, and its product list is replaced in onPostExecute
     * rather than copied.
     */
    private final T ordine;
    private final Context mContext;

    public GetOrdineWorker(Context context, T ordine, IOperation iOperation) {
        this.mContext = context;
        this.ordine = ordine;
        this.iOperation = iOperation;
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is showing for the whole
        // network call.
        customDialogProgress = new CustomProgressDialog(mContext);
        customDialogProgress.setTitle(R.string.listOrdine);
        customDialogProgress.setMessage(R.string.loading);
        customDialogProgress.show();
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        // Null comes only from the catch in doInBackground, which has already logged the
        // exception.
        if (response == null) {
            iOperation.completeOperation(-1, mContext.getString(R.string.errorLoadResponse));
        } else {
            switch (response.getHttpCode()) {
                case 200:
                    try {
                        // A missing "order" key, or any missing key read below, throws
                        // JSONException. That is caught at the end of the case, and the callback
                        // then gets code -1 together with the error text.
                        JSONObject obj = response.getJsonObject().getJSONObject("order");
                        // Read from the database on the UI thread. Only the e-store branch uses
                        // it, for the country id in product lookups.
                        PuntoVendita puntoVendita = dbHandler.getPuntoVendita();
                        // The runtime type of the order chooses the JSON layout to expect,
                        // matching the platform code sent in doInBackground.
                        if(ordine instanceof OrdineDeliverect) {
                            ArrayList<OrdineBodyDeliverect> prodotti = new ArrayList<>();
                            for (int i = 0; i < obj.getJSONArray("prodotti").length(); i++) {
                                // Each row is built from its own JSON object plus the order id.
                                // Its variants come from that row's "varianti" array, which must
                                // be present even when empty.
                                OrdineBodyDeliverect ordineBodyDeliverect = new OrdineBodyDeliverect(obj.getJSONArray("prodotti").getJSONObject(i), ordine.getId());
                                ArrayList<OrdineBodyVarianteDeliverect> varianti = new ArrayList<>();
                                for(int j = 0;j<obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("varianti").length();j++)
                                    varianti.add(new OrdineBodyVarianteDeliverect(obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("varianti").getJSONObject(j), ordine.getId()));
                                ordineBodyDeliverect.setVarianti(varianti);
                                prodotti.add(ordineBodyDeliverect);
                            }
                            ((OrdineDeliverect)ordine).setProdotti(prodotti);
                        }else if(ordine instanceof OrdineMenuDigitale){
                            // The menu branch takes the point of sale from the application object,
                            // not from the database copy read above.
                            PuntoVendita pv = MobiPOSApplication.getPv(mContext);
                            ArrayList<OrdineBodyMenuDigitale> prodotti = new ArrayList<>();
                            for (int i = 0; i < obj.getJSONArray("prodotti").length(); i++) {
                                Prodotto productById;
                                long idP = obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto");
                                long idPAssociato = obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto_associato");
                                // The lookup id is id_prodotto_associato when it differs, else
                                // id_prodotto. For example, id_prodotto 12 with associato 40 looks
                                // up 40, and 12 with 12 looks up 12. The id looked up always
                                // equals the associato value.
                                if(idP!=idPAssociato)
                                    productById = dbHandler.getProductById(obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto_associato"), pv.getCountryId(), 0);
                                else
                                    productById = dbHandler.getProductById(obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto"), pv.getCountryId(), 0);
                                // A row with no matching local product is dropped without error,
                                // so the order can end up with fewer rows than the response holds.
                                if(productById == null)
                                    continue;
                                // Unlike the other two branches, the menu row takes the local
                                // product instead of the order id.
                                OrdineBodyMenuDigitale ordineBodyMenuDigitale = new OrdineBodyMenuDigitale(obj.getJSONArray("prodotti").getJSONObject(i), productById);
                                ArrayList<OrdineRowVariantiMenuDigitale> varianti = new ArrayList<>();
                                for(int j = 0;j< obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("varianti").length();j++)
                                    varianti.add(new OrdineRowVariantiMenuDigitale(obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("varianti").getJSONObject(j)));
                                ordineBodyMenuDigitale.setVarianti(varianti);
                                ArrayList<OrdineValoreNutrizionale> valoriNutrizionali = new ArrayList<>();
                                // Each nutrition entry must carry all six keys (id, testo, um,
                                // valore, totale, decimali), otherwise the whole parse stops with
                                // a JSONException.
                                for(int j = 0;j< obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").length();j++)
                                    valoriNutrizionali.add(new OrdineValoreNutrizionale(
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getInt("id"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getString("testo"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getString("um"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getDouble("valore"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getDouble("totale"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getInt("decimali")
                                    ));
                                ordineBodyMenuDigitale.setValoriNutrizionali(valoriNutrizionali);
                                prodotti.add(ordineBodyMenuDigitale);
                            }
                            ((OrdineMenuDigitale)ordine).setProdotti(prodotti);
                        } else {
                            ArrayList<OrdineBodyEstore> prodotti = new ArrayList<>();
                            for (int i = 0; i < obj.getJSONArray("prodotti").length(); i++) {
                                Prodotto productById;
                                long idP = obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto");
                                long idPAssociato = obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto_associato");
                                if(idP!=idPAssociato)
                                    productById = dbHandler.getProductById(obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto_associato"), puntoVendita.getCountryId(), 0);
                                else
                                    productById = dbHandler.getProductById(obj.getJSONArray("prodotti").getJSONObject(i).getLong("id_prodotto"), puntoVendita.getCountryId(), 0);
                                if(productById == null)
                                    continue;
                                // The e-store row keeps the order id. Its variants also get the
                                // row's product id, read from the row after it is built.
                                OrdineBodyEstore ordineBodyEstore = new OrdineBodyEstore(obj.getJSONArray("prodotti").getJSONObject(i), ordine.getId());
                                ArrayList<OrdineRowVarianteEstore> varianti = new ArrayList<>();
                                for(int j = 0;j<obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("varianti").length();j++)
                                    varianti.add(new OrdineRowVarianteEstore(obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("varianti").getJSONObject(j), ordine.getId(), ordineBodyEstore.getIdProdotto()));
                                ordineBodyEstore.setVarianti(varianti);
                                ArrayList<OrdineValoreNutrizionale> valoriNutrizionali = new ArrayList<>();
                                for(int j = 0;j< obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").length();j++)
                                    valoriNutrizionali.add(new OrdineValoreNutrizionale(
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getInt("id"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getString("testo"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getString("um"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getDouble("valore"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getDouble("totale"),
                                            obj.getJSONArray("prodotti").getJSONObject(i).getJSONArray("valoriNutrizionali").getJSONObject(j).getInt("decimali")
                                    ));
                                ordineBodyEstore.setValoriNutrizionali(valoriNutrizionali);
                                prodotti.add(ordineBodyEstore);
                            }
                            ((OrdineEstore)ordine).setProdotti(prodotti);
                            // Products are already set on the order by this point. An order
                            // without a card (id 0) needs no "fidelity" block. For an order with a
                            // card, a missing block keeps the rows, but the callback reports the
                            // JSON error.
                            if(((OrdineEstore) ordine).getIdFdelity() != 0 && this.dbHandler.getFidelityProfileById(((OrdineEstore) ordine).getIdFdelity(), 0) == null)
                                this.dbHandler.resyncOneFidelity(obj.getJSONObject("fidelity"));
                        }
                        // Reached only when every branch finished without a JSONException. Success
                        // carries an empty message.
                        iOperation.completeOperation(200, "");
                    } catch (JSONException ex) {
                        // In every branch the list is set on the order only after its loop ends.
                        // So a JSONException inside a loop leaves the order's earlier product list
                        // as it was.
                        MainLogger.getInstance(mContext).writeLog("Errore nel recupero risposta : " + ex.getMessage());
                        iOperation.completeOperation(-1, mContext.getString(R.string.errorExceptionMsg, ex.getMessage()));
                    }
                    break;
                case 403:
                // 401 and 403 share one message, and the callback gets the real status code.
                case 401:
                    iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.noAuth));
                    break;
                case 400:
                    iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.errorRequest));
                    break;
                // This also covers the 408 that doInBackground builds when there is no connection
                // and the 500 it builds when no token is returned. The text comes from
                // response.getMessage().
                default:
                    iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.errorGenericMsg, response.getMessage()));
                    break;
            }
        }
        // Dismissed after the callback has run, whatever the status.
        if (customDialogProgress != null)
            customDialogProgress.dismiss();
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        try {
            // Without connectivity no request is made, and a 408 response with the connectivity
            // message is returned.
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                // The token is fetched synchronously on the background thread on each run, from
                // the same endpoint used for the request.
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                HttpResponse hr;
                JSONObject body = new JSONObject();
                // A null token produces a 500 response built locally, which onPostExecute reports
                // through its default branch.
                if (token != null) {
                    Map<String, String> header = new HashMap<>();
                    header.put("X-Token", token);
                    body.put("authCode",ao.getDbName());
                    // The platform code is 30 for OrdineMenuDigitale, 20 for OrdineDeliverect and
                    // 10 for any other order, in that order of checks.
                    body.put("platform", ordine instanceof OrdineMenuDigitale ? 30 : ordine instanceof OrdineDeliverect ? 20 : 10);
                    body.put("idOrdine",ordine.getId());
                    // Only an OrdineEstore sends its fidelity id. Other types send 0L.
                    body.put("idFidelity",ordine instanceof OrdineEstore ? ((OrdineEstore)ordine).getIdFdelity() : 0L);
                    hr = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/byid",body, header);
                } else
                    hr = new HttpResponse(500, "Internal Server Error");
                return hr;
            } else
                return new HttpResponse(408, mContext.getString(R.string.connectivity_check));
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("Errore durante il caricamento degli ordini remoti | " + e.getMessage());
            // Returning null makes onPostExecute report code -1 with the load-error text.
            return null;
        }
    }
}
