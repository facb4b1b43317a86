/*
 * Asks the web service to change the sale lock state of a gift or prepaid card, working off the UI
 * thread while a progress dialog is shown. The background step posts the activation's database
 * name, the card id, the store and till ids and the chosen state, and returns the raw HTTP
 * response. The UI-thread step turns the HTTP code into a numeric result and a localized message,
 * writes a log line for the known cases, and passes both to the IOperationProgress callback. The
 * callback also receives the dialog, so closing it is up to the callback.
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
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.interfaces.IOperationProgress;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckLockCardWorker extends AsyncTask<Void, Void, HttpResponse> {

	/**
	 * The ordinal of each constant is what the request sends as "stato", so SBLOCCA is 0, BLOCCA
	 * is 1 and BLOCCAFORZATO is 2; reordering or inserting constants changes the value sent to the
	 * server.
	 */
	public enum StatoType
	{
		SBLOCCA,
		BLOCCA,
		BLOCCAFORZATO
	}

	private final IOperationProgress operation;

	private final Context mContext;
	private final PayedCardBasic payedCardBasic;
	private final StatoType type;

	/**
	 * This field is not final because onPreExecute creates a dialog when the caller passed none.
	 */
	private CustomProgressDialog pd;

	public CheckLockCardWorker(Context context, CustomProgressDialog pd, PayedCardBasic payedCardBasic, IOperationProgress operation, StatoType type) {
		this.mContext = context;
		this.payedCardBasic = payedCardBasic;
		this.type = type;
		this.operation = operation;
		this.pd = pd;
	}

	/**
	 * This constructor uses a callback that only closes the dialog and ignores the result code and
	 * message. It passes no dialog, so onPreExecute creates one.
	 */
	public CheckLockCardWorker(Context context, PayedCardBasic payedCardBasic, StatoType type) {
		this(context, payedCardBasic, (pd, type1, message) -> {
			if (pd != null && pd.isShowing())
				pd.dismiss();
		}, type);
	}

	public CheckLockCardWorker(Context context, PayedCardBasic payedCardBasic, IOperationProgress operation, StatoType type) {
		this(context, null, payedCardBasic, operation, type);
	}

	@Override
	protected void onPreExecute() {
		// A dialog supplied by the caller is reused, so one dialog can stay on screen across
		// several operations.
		if (pd == null){
			pd = new CustomProgressDialog(mContext);
		}

		pd.setTitle(R.string.waiting);
		pd.setMessage(R.string.loadingOperation);

		// The check avoids calling show on a shared dialog that is already visible.
		if (!pd.isShowing())
			pd.show();
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		// A null response is reported with code -555 and the read-error message.
		if (response == null){
				operation.completeOperation(pd, -555, mContext.getString(R.string.errorReadResponse));
			return;
		}

		switch (response.getHttpCode()) {
			case 200:
				// The log text names the requested state, so each log line shows whether the card
				// was unlocked, checked and locked, or force-locked.
				MainLogger.getInstance(mContext).writeLog("OPERAZIONE COMPLETATA" + (type.equals(StatoType.SBLOCCA) ? " SBLOCCO " : (type.equals(StatoType.BLOCCA) ? " VERIFICO E BLOCCO " : " BLOCCO FORZA ")) + " CARD " + payedCardBasic.getId() + " - " + payedCardBasic.getNumCard());
				operation.completeOperation(pd, 0, "");
				break;
			case 401:
			case 403:
				MainLogger.getInstance(mContext).writeLog("OPERAZIONE COMPLETATA : ERRORE AUTH CARD " + payedCardBasic.getId() + " - " + payedCardBasic.getNumCard());
				operation.completeOperation(pd, -1, mContext.getString(R.string.noAuth));
				break;
			case 400:
				MainLogger.getInstance(mContext).writeLog("OPERAZIONE COMPLETATA : ERRORE RICHIESTA CARD " + payedCardBasic.getId() + " - " + payedCardBasic.getNumCard());
				operation.completeOperation(pd,  -2, mContext.getString(R.string.errorRequest));
				break;
			case 404:
				MainLogger.getInstance(mContext).writeLog("OPERAZIONE COMPLETATA : NON TROVATA CARD " + payedCardBasic.getId() + " - " + payedCardBasic.getNumCard());
				operation.completeOperation(pd, -4, mContext.getString(R.string.noWalletFound));
				break;
			case 406:
				MainLogger.getInstance(mContext).writeLog("OPERAZIONE COMPLETATA : BLOCCATA CARD " + payedCardBasic.getId() + " - " + payedCardBasic.getNumCard());
				// 406 is passed through as a positive code. The message depends on the card type:
				// the gift-card text for GIFT_CARD, and the prepaid text for any other type.
				operation.completeOperation(pd, 406, mContext.getString(payedCardBasic.getType().equals(PFidelityType.GIFT_CARD) ? R.string.giftCardUsedInAnotherVen : R.string.prepagataUsedInAnotherVen));
				break;
			// -3 does not come from the server. doInBackground produces it when there is no
			// connectivity or when building or sending the request throws.
			case -3:
				MainLogger.getInstance(mContext).writeLog("OPERAZIONE COMPLETATA : NO INTERNET CARD " + payedCardBasic.getId() + " - " + payedCardBasic.getNumCard());
				operation.completeOperation(pd, -3, mContext.getString(R.string.needConnection));
				break;
			default:
				// Any other code is passed on unchanged, together with the response's own message
				// inside the generic error text.
				operation.completeOperation(pd, response.getHttpCode(), mContext.getString(R.string.errorGenericMsg, response.getMessage()));
				break;
		}
	}

	@Override
	protected HttpResponse doInBackground(Void... voids) {
		try{
			// When there is no connection, nothing is sent and the method falls through to the -3
			// response.
			if (Utils.checkConnectivity(mContext)){
				ActivationObject ao = MobiPOSApplication.getAo(mContext);

				JSONObject jsonObject = new JSONObject();

				String token = MobiAPIController.getToken(ao.getWSEndpoint());
				Map<String, String> authHeaderParams = new HashMap<>();
				authHeaderParams.put("X-Token", token);

				jsonObject.put("authCode", ao.getDbName());
				jsonObject.put("idGiftPrepagata", payedCardBasic.getId());
				jsonObject.put("idPuntoVendita", ao.getIdPuntoVendita());
				jsonObject.put("idPuntoCassa", ao.getIdPuntoCassa());
				// The enum ordinal becomes the requested state, for example BLOCCA sends 1.
				jsonObject.put("stato", type.ordinal());

				return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/gift-prepagate/stato-vendita", jsonObject, authHeaderParams);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return new HttpResponse(-3, "");
	}
}
