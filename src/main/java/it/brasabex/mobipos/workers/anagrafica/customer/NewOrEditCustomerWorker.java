/*
 * Creates or updates a customer on the server and then mirrors the result into the local database.
 * Whether the customer is new or edited is decided by its id being positive. That choice selects
 * the endpoint, the "cid" field, whether the server id is copied back, and how the local save
 * runs. doInBackground reduces every outcome to an integer: 200, the server's HTTP code, 500 for a
 * missing reply body or a failed local save, -2 for missing setup, a missing token or any
 * exception, and -3 for no connectivity. onPostExecute maps that code to a dialog and ends by
 * calling IOperation.completeOperation with the same code. A new customer's object is changed in
 * place to carry the id assigned by the server.
 */
package it.brasabex.mobipos.workers.anagrafica.customer;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewOrEditCustomerWorker extends AsyncTask<Void, Void, Integer> {

    private final Cassiere cassiere;
    /**
     * When true, the customer is always sent with "asporto" set to "0", whatever its tax codes
     * are.
     */
    private final boolean isFullCliente;
    private final Cliente clienteSel;
    private final IOperation iOperation;
    private final DBHandler dbHandler;
    private final Context mContext;
    private CustomProgressDialog pd;

    public NewOrEditCustomerWorker(Context context,
                                   Cassiere cassiere,
                                   Cliente clienteSel,
                                   boolean isFullCliente,
                                   IOperation iOperation) {
        this.mContext = context;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(context);
        this.clienteSel = clienteSel;
        this.isFullCliente = isFullCliente;
        this.iOperation = iOperation;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(R.string.ftr15);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (Utils.internetAvailability()) {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                PuntoCassa pc = MobiPOSApplication.getPc(mContext);
                // Both the activation data and the till configuration are required; if either is
                // missing the result is -2, the same as a missing token.
                if (ao != null && pc != null) {
                    String token = MobiAPIController.getToken(ao.getWSEndpoint());
                    if (token != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("X-Token", token);

                        JSONObject obj = new JSONObject();

                        obj.put("authCode", ao.getDbName());
                        // A positive id means the customer already exists on the server. Zero or a
                        // negative id sends no "cid" and targets the new endpoint.
                        boolean isEditCustomer = clienteSel.getId() > 0;
                        if (isEditCustomer) {
                            obj.put("cid", String.valueOf(clienteSel.getId()));
                        }
                        obj.put("tipo_soggetto", String.valueOf(clienteSel.getTipoSoggetto()));
                        obj.put("codice_destinatario", clienteSel.getCodiceDestinatario());
                        obj.put("ragione_sociale", clienteSel.getRagioneSociale());
                        obj.put("nome", clienteSel.getNome());
                        obj.put("cognome", clienteSel.getCognome());
                        obj.put("indirizzo", clienteSel.getIndirizzo());
                        obj.put("city", clienteSel.getCity());
                        obj.put("cap", clienteSel.getCap());
                        obj.put("provincia", clienteSel.getProvincia());
                        obj.put("country_id", String.valueOf(clienteSel.getCountryId()));
                        obj.put("piva", clienteSel.getPiva());
                        obj.put("cf", clienteSel.getCf());
                        obj.put("pec", clienteSel.getPec());
                        obj.put("email", clienteSel.getEmail());
                        obj.put("phone", clienteSel.getPhone());
                        obj.put("fax", clienteSel.getFax());
                        obj.put("note", clienteSel.getNote());
                        obj.put("id_pagamento", String.valueOf(clienteSel.getPagamentoDefault()));
                        // Booleans are sent as the strings "1" and "0", and numbers go through
                        // String.valueOf, so every field in the payload is a string.
                        obj.put("split_payment", String.valueOf(clienteSel.isSplitPayment() ? 1 : 0));
                        obj.put("riferimentiAmministrativi", clienteSel.getJsonRiferimenti());
                        obj.put("id_listino", String.valueOf(clienteSel.getIdListino()));
                        obj.put("id_punto_cassa", String.valueOf(ao.getIdPuntoCassa()));
                        obj.put("id_punto_vendita", String.valueOf(ao.getIdPuntoVendita()));
                        obj.put("id_cassiere", String.valueOf(cassiere.getId()));
                        // "1" is sent only for a non-full customer whose cf and piva are both
                        // empty. For example, isFullCliente false with cf "" and piva "" gives
                        // "1", but a non-empty cf gives "0". A null cf or piva throws here, and
                        // the catch turns it into -2.
                        obj.put("asporto", isFullCliente ? "0" : ((clienteSel.getCf().isEmpty() && clienteSel.getPiva().isEmpty()) ? "1" : "0"));
                        // In every other case "censito" is left out of the payload rather than
                        // being sent as "1".
                        if (pc.getFatturaProforma() && !isEditCustomer) {
                            // Se è una fattura proforma e non è in modifica allora il cliente è da essere considerato come NON censito
                            obj.put("censito", "0");
                        }

                        HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(
                                ao.getWSEndpoint() + (isEditCustomer ? "/ws/punto-cassa-api.php/customers/edit" : "/ws/punto-cassa-api.php/customers/new"),
                                obj, map);

                        // Only 200 continues. Any other HTTP code is returned unchanged, so 403
                        // and 409 reach their own dialogs in onPostExecute.
                        if (response.getHttpCode() == 200) {
                            JSONObject jResp = response.getJsonObject();
                            if (jResp != null) {
                                if (!isEditCustomer) {
                                    // A new customer takes the server's "customerId" before the
                                    // local insert, so the local row and the caller's object share
                                    // the server id. If the key is missing, the exception yields
                                    // -2.
                                    clienteSel.setId(jResp.getInt("customerId"));
                                }
                                // The server has already accepted the change at this point, so 500
                                // here means only the local copy failed.
                                if (dbHandler.newCliente(clienteSel, isEditCustomer))
                                    return 200;
                                else
                                    return 500;
                            } else
                                return 500;
                        } else
                            return response.getHttpCode();
                    } else
                        return -2;
                } else
                    return -2;
            } else {
                return -3;
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return -2;
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        if (pd.isShowing())
            pd.dismiss();
        // Every branch calls completeOperation with the received code and an empty message. The
        // error branches pass that call as the listener given to MessageController instead of
        // calling it directly.
        switch (integer) {
            case 200: // Inserimento ok
                iOperation.completeOperation(integer, "");
                break;
            // -8 and 409 share one warning message.
            case -8:
            case 409:
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        R.string.warning,
                        R.string.ftr18,
                        view -> iOperation.completeOperation(integer, ""));
                break;
            case 403: // Errore autenticazione
            case -1:
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        R.string.warning,
                        R.string.noAuth,
                        view -> iOperation.completeOperation(integer, ""));
                break;
            case -3: // Errore di connettività
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        R.string.warning,
                        R.string.connectivity_check,
                        view -> iOperation.completeOperation(integer, ""));
                break;
            // Code 0 completes immediately without any dialog, just like 200.
            case 0:
                iOperation.completeOperation(integer, "");
                break;
            // Every other code, including -2, 500 and any HTTP status not listed above, shows the
            // generic error.
            default: // Errore generico
                MessageController.generateMessage(mContext,
                        DialogType.ERROR,
                        R.string.warning,
                        R.string.generic_error,
                        view -> iOperation.completeOperation(integer, ""));
                break;
        }
    }
}
