/*
 * Sends a new or edited product, with its prices and barcodes, to the server and then writes the
 * same data to the local database. The constructor fixes add versus edit from the product id being
 * 0. That flag picks the endpoint, decides whether IdProdotto is sent, controls copying back the
 * server's pid, and selects the success message. doInBackground returns 200, the server's code,
 * 500 for a failed local save or any exception, or -3 without connectivity. onPostExecute turns
 * that code into a localized message and passes both to IOperation.
 */
package it.brasabex.mobipos.workers.anagrafica.products;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewOrEditProductWorker extends AsyncTask<Void, Integer, Integer> {

    private final Context mContext;
    private final Prodotto prodotto;
    private final ActivationObject ao;
    /**
     * This is computed once, so the pid assigned in doInBackground does not switch the success
     * message in onPostExecute to the edit text.
     */
    private final boolean isAdd;
    /**
     * The same JSON arrays are posted to the server and then passed unchanged to the local save.
     */
    private final JSONArray prices;
    private final JSONArray barcodes;
    private final IOperation iOperation;
    private final DBHandler dbHandler;
    private CustomProgressDialog pd;

    public NewOrEditProductWorker(Context context,
                                  Prodotto prodotto,
                                  ActivationObject ao,
                                  JSONArray prices,
                                  JSONArray barcodes,
                                  IOperation iOperation) {
        this.mContext = context;
        this.prodotto = prodotto;
        this.barcodes = barcodes;
        this.ao = ao;
        this.prices = prices;
        this.iOperation = iOperation;
        this.isAdd = prodotto.getId() == 0L;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingSave);
        pd.show();
    }

    @Override
    public Integer doInBackground(Void... voids) {
        try {
            if (Utils.internetAvailability()) {
                JSONObject postObject = new JSONObject();
                postObject.put("authCode", ao.getDbName());
                postObject.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                postObject.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
                postObject.put("CodiceProdotto", prodotto.getCodice());
                postObject.put("DescrizioneProdotto", prodotto.getDescrizione());
                postObject.put("AliquotaIva", String.valueOf(prodotto.getIdIva()));
                postObject.put("CategoriaMerceologica", String.valueOf(prodotto.getIdCategoriaMerceologica()));
                postObject.put("SottoCategoriaMerceologica", String.valueOf(prodotto.getIdSottoCategoriaMerceologica()));
                postObject.put("RaggruppamentoPulsante", String.valueOf(prodotto.getIdRaggruppamentoPulsante()));
                postObject.put("Uom", String.valueOf(prodotto.getIdUm()));
                postObject.put("EscludiScontrino", String.valueOf(prodotto.getEscludiFiscale() ? 1 : 0));
                postObject.put("EscludiPreconto", String.valueOf(prodotto.getEscludiPreconto() ? 1 : 0));
                postObject.put("MovimentaMagazzino", String.valueOf(prodotto.getMagazzino() ? 1 : 0));
                postObject.put("MovimentaDistinta", String.valueOf(prodotto.getDistinta() ? 1 : 0));
                postObject.put("VenditaAPeso", String.valueOf(prodotto.getTipoDiVenditaInt()));
                postObject.put("Prices", prices);
                postObject.put("Barcodes", barcodes);

                Map<String, String> map = new HashMap<>();
                map.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                // Only edits send IdProdotto; the endpoint choice below uses the same flag.
                if (!isAdd)
                    postObject.put("IdProdotto", String.valueOf(prodotto.getId()));

                HttpRequestMaker queryBuilder = HttpRequestMaker.getInstance();
                HttpResponse httpResponse;
                httpResponse = queryBuilder.makeJPostRequest(ao.getWSEndpoint() + (isAdd ? "/ws/punto-cassa-api.php/prodotto/new" : "/ws/punto-cassa-api.php/prodotto/edit"), postObject, map);

                // The body is parsed before the status check and may be null, which the pid check
                // below allows for.
                JSONObject obj = httpResponse.getJsonObject();

                if (httpResponse.getHttpCode() == 200) {
                    // On add, the server's "pid" replaces the zero id. If the reply has no "pid",
                    // the product is saved locally with id 0.
                    if (this.isAdd && obj != null && obj.has("pid")) {
                        this.prodotto.setId(obj.getInt("pid"));
                    }

                    // The server has already stored the product here, so 500 means only the local
                    // save failed.
                    boolean response = dbHandler.newOrEditProduct(prodotto, prices, barcodes, isAdd);
                    if (response)
                        return 200;
                    return 500;
                } else {
                    return httpResponse.getHttpCode();
                }
            }
            return -3;
        } catch (Exception ignore) {
            return 500;
        }
    }

    @Override
    public void onPostExecute(Integer integer) {
        if (pd.isShowing())
            pd.dismiss();

        String message;
        // Code 0 counts as success and is rewritten to 200 before it reaches the caller. 409 and
        // 902 map to the duplicate-barcode message, and 302 and 901 map to the
        // duplicate-product-code message.
        switch (integer) {
            case 0:
            case 200:
                message = mContext.getString(isAdd ? R.string.productCreateSuccess : R.string.productEditSuccess);
                integer = 200;
                break;
            case 409:
            case 902:
                message = mContext.getString(R.string.barocdeProdutAlreadyCreate);
                break;
            case 302:
            case 901:
                message = mContext.getString(R.string.codProdutAlreadyCreate);
                break;
            case -3:
                message = mContext.getString(R.string.connectivity_check);
                break;
            default:
                message = mContext.getString(R.string.generic_error);
                break;
        }

        // The callback runs for every outcome, success or failure, with the chosen message and the
        // possibly rewritten code.
        iOperation.completeOperation(integer, message);
    }

}
