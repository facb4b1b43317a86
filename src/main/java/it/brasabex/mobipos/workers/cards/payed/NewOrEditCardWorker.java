/*
 * Creates a new gift or prepaid card on the web service, or saves changes to an existing one, from
 * the card object it is given. A card with a positive id and a non-empty number is treated as an
 * edit and posts its id to the edit endpoint. Any other card is treated as new and posts its
 * balance as the starting amount to the new-card endpoint. On HTTP 200 the "card" and "id" values
 * from the response are written back into the same card object before IOperation is called. Local
 * failures use standard HTTP codes: 500 for exceptions, and 408 when there is no connection or no
 * token.
 */
package it.brasabex.mobipos.workers.cards.payed;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOrEditCardWorker extends AsyncTask<Void, Integer, HttpResponse> {
	private final Context mContext;
	private final PayedCardBasic card;
	private final IOperation iOperation;

	/**
	 * The dialog is created in onPreExecute, which AsyncTask runs before onPostExecute, so
	 * onPostExecute uses it without a null check.
	 */
	private CustomProgressDialog pd;

	public NewOrEditCardWorker(Context context, PayedCardBasic card, IOperation iOperation){
		this.mContext = context;
		this.card = card;
		this.iOperation = iOperation;
	}

	@Override
	protected HttpResponse doInBackground(Void... voids) {
		try{

			if (Utils.checkConnectivity(mContext)){
				ActivationObject ao = MobiPOSApplication.getAo(mContext);

				String token = MobiAPIController.getToken(ao.getWSEndpoint());

				JSONObject jsonObject = new JSONObject();

				// A null token skips the request and falls through to the 408 connectivity
				// response.
				if (token != null){
					Map<String, String> authHeaderParams = new HashMap<>();
					authHeaderParams.put("X-Token", token);

					jsonObject.put("authCode", ao.getDbName());

					jsonObject.put("email", card.getEmail());
					jsonObject.put("nome", card.getNome());
					jsonObject.put("cognome", card.getCognome());
					// A card without a profile throws here, and the exception ends up reported as
					// an internal error.
					jsonObject.put("idProfilo", card.getProfilo().getId());
					// The server flag is the inverse of the model's lock state: a locked card
					// sends 0 and an unlocked card sends 1.
					jsonObject.put("abilitata", card.isLocked() ? 0 : 1);

					// Example: a card with id 0, or with an empty number, is sent as new with
					// "importo". A card that has both a positive id and a number sends "id"
					// instead.
					if (card.getId() > 0 && !card.getNumCard().isEmpty()){
						jsonObject.put("id", card.getId());
					}else{
						jsonObject.put("importo", card.getSaldo());
					}

					jsonObject.put("idCassiere", card.getIdCassiere());
					jsonObject.put("idPuntoVendita", ao.getIdPuntoVendita());
					jsonObject.put("idPuntoCassa", ao.getIdPuntoCassa());

					// The endpoint is chosen by the same test as the payload, so both places must
					// change together; otherwise an edit body could reach the new-card endpoint.
					return HttpRequestMaker.getInstance().makeJPostRequest(
							ao.getWSEndpoint() + (card.getId() > 0 && !card.getNumCard().isEmpty() ? "/ws/punto-cassa-api.php/gift-prepagate/edit" : "/ws/punto-cassa-api.php/gift-prepagate/new"), jsonObject, authHeaderParams);
				}
			}

		}catch (Exception e){
			// The message built here is not shown, because onPostExecute replaces it with the
			// fixed error text for code 500.
			return new HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
		}
		// no connection or missing token: reported as a connectivity problem
		return new HttpResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT, mContext.getString(R.string.connectivity_check));
	}

	@Override
	protected void onPreExecute() {
		pd = new CustomProgressDialog(mContext);
		pd.setTitle(R.string.waiting);
		// The new-or-edit text depends only on whether the card number is empty, not on the id, so
		// it can differ from the endpoint choice made in doInBackground.
		pd.setMessage(card instanceof GiftCard ? (card.getNumCard().isEmpty() ? R.string.loadingNewGiftCard : R.string.loadingEditGiftCard) : (card.getNumCard().isEmpty() ? R.string.loadingNewPrepagate : R.string.loadingEditPrepagate));

		pd.show();
	}

	@Override
	protected void onPostExecute(HttpResponse response) {

		if (pd.isShowing())
			pd.dismiss();

		switch (response.getHttpCode()){
			case HttpURLConnection.HTTP_OK:
				try {
					JSONObject obj = response.getJsonObject();

					// Each value is copied only when the response contains it, so the caller sees
					// the assigned number and id on its own card object.
					if (obj.has("card"))
						card.setNumCard(obj.getString("card"));

					if (obj.has("id"))
						card.setId(obj.getLong("id"));

					this.iOperation.completeOperation(response.getHttpCode(), "");

				}catch (JSONException e){
					// A JSON error while reading a 200 response is reported with code 415 and the
					// exception text.
					this.iOperation.completeOperation(415, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
				}
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				this.iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.noAuth));
				break;

			// A server 500 and a local exception both arrive here and show the same message.
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				this.iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.errorException));
				break;

			// 408 comes from doInBackground when there is no connectivity or no token.
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				this.iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.connectivity_check));
				break;

			default:
				this.iOperation.completeOperation(response.getHttpCode(), mContext.getString(R.string.generic_error));
				break;
		}
	}
}
