/*
 * Loads a filtered list of gift cards or prepaid cards for a cashier from the web service and
 * turns each entry into a model object. The background step posts the activation's database name,
 * the store id, the cashier id and the filter as JSON. On HTTP 200 it reads the total row count
 * and the card array, matches each card's fidelity profile against the profiles stored locally,
 * and adjusts each balance with the card operations recorded in the local database. The list and
 * the count are filled on the worker thread and read in onPostExecute, which AsyncTask runs after
 * doInBackground finishes. The UI-thread step then hands them to IListCards, or sends an error
 * code and a message.
 */
package it.brasabex.mobipos.workers.cards.payed;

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
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.cards.IListCards;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.cards.payment.Prepagata;
import it.brasabex.mobipos.models.filters.FilterPayCard;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListGiftPrepagateWorker extends AsyncTask<Void, Void, HttpResponse> {

	private final Context mContext;
	private CustomProgressDialog customDialogProgress;
	private final IListCards iOperation;

	/**
	 * This list starts empty in the constructor and is only added to by doInBackground.
	 * onPostExecute reads it, so one instance serves one run.
	 */
	private final ArrayList<PayedCardBasic> payedCardBasics;

	private final FilterPayCard filter;
	private final Cassiere cassiere;
	private final DBHandler dbHandler;

	/**
	 * This value comes from the response's "totalRows" key, or 0 when the key is absent, and is
	 * passed to the callback alongside the list.
	 */
	private int totalRow;

	public ListGiftPrepagateWorker(Context context, FilterPayCard filter, Cassiere cassiere, IListCards iOperation){
		this.mContext = context;
		this.iOperation = iOperation;

		totalRow = 0;
		this.filter = filter;
		this.cassiere = cassiere;
		payedCardBasics = new ArrayList<>();

		dbHandler = DBHandler.getInstance(context);

	}

	@Override
	protected void onPreExecute() {
		customDialogProgress =  new CustomProgressDialog(mContext);
		customDialogProgress.setTitle(R.string.waiting);
		// The loading text follows the filter's card type: GIFT_CARD gets the gift-card text, and
		// any other type gets the prepaid text.
		customDialogProgress.setMessage(filter.getFidelityType().equals(PFidelityType.GIFT_CARD) ? R.string.loadGiftCard : R.string.loadPrepagate);

		customDialogProgress.show();
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		if (customDialogProgress != null)
			customDialogProgress.dismiss();

		// A null response is shown as an error dialog and never reaches the callback.
		if (response == null){
			MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorReadResponse);
			return;
		}

		switch (response.getHttpCode()) {
			case 200:
				// A successful response with no cards is turned into error -4 with a type-specific
				// "not found" message, so the callback never receives an empty list.
				if (!payedCardBasics.isEmpty())
					iOperation.completeOperation(payedCardBasics, totalRow);
				else
					iOperation.errorResponse(-4, mContext.getString(filter.getFidelityType().equals(PFidelityType.GIFT_CARD) ? R.string.notFoundGiftCard : R.string.notFoundPrepagate));

				break;
			case 401:
			case 403:
				iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.noAuth));
				break;
			case 400:
				iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.errorRequest));
				break;
			// -3 is the connectivity code set by doInBackground when there is no connection. The
			// -555 code from an exception goes to the default branch with the exception's message.
			case -3:
				iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.needConnection));
				break;
			default:
				iOperation.errorResponse(response.getHttpCode(), mContext.getString(R.string.errorGenericMsg, response.getMessage()));
				break;
		}
	}

	@Override
	protected HttpResponse doInBackground(Void... voids) {
		// The response starts as -3, so returning it early reports missing connectivity.
		HttpResponse response = new HttpResponse(-3, "");
		try{
			if (!Utils.checkConnectivity(mContext)){
				return response;
			}
			ActivationObject ao = MobiPOSApplication.getAo(mContext);

			JSONObject jsonObject = new JSONObject();

			String token = MobiAPIController.getToken(ao.getWSEndpoint());
			Map<String, String> authHeaderParams = new HashMap<>();
			authHeaderParams.put("X-Token", token);

			jsonObject.put("authCode", ao.getDbName());
			jsonObject.put("idPuntoVendita", ao.getIdPuntoVendita());
			jsonObject.put("idCassiere", cassiere.getId());

			jsonObject.put("filter", filter.toJSONOBJ());

			response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/gift-prepagate/list", jsonObject, authHeaderParams);

			// Only a 200 response is parsed. Any other code is returned unchanged for
			// onPostExecute to map.
			if (response.getHttpCode() == HttpURLConnection.HTTP_OK){
				jsonObject = response.getJsonObject();

				totalRow = jsonObject.has("totalRows") ? jsonObject.getInt("totalRows") : 0;

				// A missing "cards" key gives an empty array, which leads to the not-found error
				// in onPostExecute.
				JSONArray jPayedCardBasics = jsonObject.has("cards") ? jsonObject.getJSONArray("cards") : new JSONArray();

				// The profiles are loaded once before the loop, and each card is matched against
				// this list by id.
				ArrayList<ProfiloFidelity> profiloFidelities = dbHandler.getProfiliByType(filter.getFidelityType(), 0);

				for (int i = 0; i < jPayedCardBasics.length(); i++){
					jsonObject = jPayedCardBasics.getJSONObject(i);

					long idProfilo = jsonObject.getLong("id_profilo_fidelity");
					// A negative index means no local profile has this id, so the card is built
					// with a null profile.
					int idx = Utils.findItem(profiloFidelities, profiloFidelity -> profiloFidelity.getId() == idProfilo);

					ProfiloFidelity profiloFidelity = null;

					if (idx >= 0)
						profiloFidelity = profiloFidelities.get(idx);

					PayedCardBasic payedCardBasic;

					// a card is locked when "abilitata" is 0
					if (filter.getFidelityType().equals(PFidelityType.GIFT_CARD)){
						// The balance is rounded to two decimals with half-up rounding, so a
						// "saldo" of 10.456 becomes 10.46. A missing required key throws, and the
						// whole call then ends as -555.
						payedCardBasic = new GiftCard(
								jsonObject.getLong("id"),
								jsonObject.getLong("id_cassiere"),
								profiloFidelity,
								jsonObject.getString("card"),
								jsonObject.getString("nome"),
								jsonObject.getString("cognome"),
								jsonObject.getString("email"),
								jsonObject.getInt("abilitata") != 0,
								Precision.round(jsonObject.getDouble("saldo"), 2, BigDecimal.ROUND_HALF_UP),
								0,
								jsonObject.getString("created"),
								jsonObject.getString("walletId"),
								jsonObject.getString("data_scadenza"),
								jsonObject.getLong("idPuntoCassaBloccoVendita"));

					}else {
						// Any filter type other than GIFT_CARD builds a Prepagata from the same
						// fields.
						payedCardBasic = new Prepagata(
								jsonObject.getLong("id"),
								jsonObject.getLong("id_cassiere"),
								profiloFidelity,
								jsonObject.getString("card"),
								jsonObject.getString("nome"),
								jsonObject.getString("cognome"),
								jsonObject.getString("email"),
								jsonObject.getInt("abilitata") != 0,
								Precision.round(jsonObject.getDouble("saldo"), 2, BigDecimal.ROUND_HALF_UP),
								0,
								jsonObject.getString("created"),
								jsonObject.getString("walletId"),
								jsonObject.getString("data_scadenza"),
								jsonObject.getLong("idPuntoCassaBloccoVendita"));
					}

					// The server balance is adjusted with the operations stored locally for this
					// card id before the card is added to the list.
					payedCardBasic.updateSaldo(dbHandler.getOperationiCard(payedCardBasic.getId()));

					payedCardBasics.add(payedCardBasic);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			// An exception returns -555 with the exception text, which onPostExecute shows through
			// the generic error message. The cards already added stay in the list, but they are
			// not delivered.
			return new HttpResponse(-555, ex.getMessage());
		}
		return response;
	}
}
