/*
 * Checks a fidelity card against the remote cash-point API before it is used, merges in the card's
 * local points that are not yet synchronized, and enforces a usage-frequency limit. onPreExecute
 * shows a waiting dialog. doInBackground posts the auth code, card id and timestamp to the
 * fidelity/check endpoint, keeps the JSON reply and the scheduling block in fields, loads the
 * local score, and returns a status code. onPostExecute switches on that code: on 200 it copies
 * the server's point totals and dates into the Fidelity, adds the local score and saves it,
 * otherwise it shows a message. Each outcome ends in iOperation.completeOperation, right away on
 * success and after the user closes the message on the other paths.
 */
package it.brasabex.mobipos.workers.cards.fidelities;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.IOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.Score;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CheckFidelityScoresWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private final Fidelity fidelity;
    //Activation Object del market
    private final ActivationObject ao;
    private final DBHandler dbHandler;
    private final IOperation iOperation;
    private final ProfiloFidelity profiloFidelity;
    private CustomProgressDialog pd;
    /**
     * Written in doInBackground and read in onPostExecute: jResult is the whole server reply, and
     * scheduling is frequenzaGiornaliera.scheduling, which stays null unless the profile has a
     * non-zero usage frequency and the reply carries that block.
     */
    private JSONObject jResult, scheduling;
    /**
     * Local points not yet synchronized for this card, loaded only when there is no profile or the
     * profile has points collection on; onPostExecute skips the merge while it is null.
     */
    private Score score;
    /**
     * Holds "used/limit", for example "3/5", for the limit message; it stays empty when no
     * frequency check ran, so the count is then left out of the message.
     */
    private String utilizzoStr;

    public CheckFidelityScoresWorker(Context mContext, Fidelity fidelity, ActivationObject ao, IOperation iOperation, ProfiloFidelity profiloFidelity) {
        this.mContext = mContext;
        this.fidelity = fidelity;
        this.ao = ao;
        this.iOperation = iOperation;
        this.dbHandler = DBHandler.getInstance(mContext);

        this.profiloFidelity = profiloFidelity;
        this.utilizzoStr = "";
    }

    @Override
    public void onPreExecute() {
        //Definizione del dialog di attesa
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(R.string.loadingCheckPuntiFidelity);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // With no internet the code is 408, which onPostExecute shows as a no-connection
            // notice before completing.
            if (Utils.internetAvailability()) {
                String timestamp = DateController.internTodayNoSec();
                //Creo il body
                Map<String, String> requestHeaders = new HashMap<>();
                // The API token is sent as the X-Token header, and the market's DB name goes in
                // the body as authCode.
                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                requestHeaders.put("X-Token", token);
                JSONObject bodyObj = new JSONObject();
                bodyObj.put("authCode", ao.getDbName());
                bodyObj.put("idFidelity", fidelity.getId());
                bodyObj.put("timestamp", timestamp);

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/fidelity/check", bodyObj, requestHeaders);

                // A non-200 HTTP status is returned unchanged, so it goes through the same switch
                // as the inner codes. Only 200, 408, 422 and 429 have their own handling; any
                // other status ends in the generic error.
                if (response.getHttpCode() == 200) {
                    //Creo l'oggetto json ottenuto come risposta
                    jResult = response.getJsonObject();

                    if (jResult != null) {

                        // Scheduling is read before the inner code is checked, so that a failing
                        // reply such as 422 can still list its validity windows. With no profile,
                        // a non-200 inner code does not stop the flow, and the method goes on to
                        // return 200.
                        if (profiloFidelity != null && profiloFidelity.getUtilizzoFrequenza() != 0 && jResult.has("frequenzaGiornaliera")) {
                            scheduling = jResult.getJSONObject("frequenzaGiornaliera").getJSONObject("scheduling");
                        }

                        //Operazione non riuscita
                        if (jResult.getInt("code") != 200 && profiloFidelity != null) //Caso speciale se arrivo lo stesso qui dentro ma e un verifica cassa (no verifica utilizzi)
                            return jResult.getInt("code");

                        //C'è la raccolta punti? verifico le operazioni
                        if (profiloFidelity == null || profiloFidelity.isRaccoltaPunti())
                            score = dbHandler.getScoresNotSynchronizedByFidelityCard(fidelity.getId());

                        //Controllo utilizzi
                        if (profiloFidelity != null && profiloFidelity.getUtilizzoFrequenza() != 0 && jResult.has("frequenzaGiornaliera")) {
                            // Usage count is remote uses plus local uses for the same scheduling
                            // type, and only type 1 passes fromTime/toTime as a time window.
                            // Example: utilizzoRemoto 2 and 1 local use against a frequency of 3
                            // give utilizzoStr "3/3", and since 3 >= 3 the method returns 429.
                            int utilizzi = jResult.getJSONObject("frequenzaGiornaliera").getInt("utilizzoRemoto") +
                                    dbHandler.getUtilizzoLocaleByFidelityCard(fidelity.getId(),
                                            jResult.getJSONObject("frequenzaGiornaliera").getJSONObject("scheduling").getInt("tipo"),
                                            (jResult.getJSONObject("frequenzaGiornaliera").getJSONObject("scheduling").getInt("tipo") == 1 ? jResult.getJSONObject("frequenzaGiornaliera").getJSONObject("scheduling").getString("fromTime") : null),
                                            (jResult.getJSONObject("frequenzaGiornaliera").getJSONObject("scheduling").getInt("tipo") == 1 ? jResult.getJSONObject("frequenzaGiornaliera").getJSONObject("scheduling").getString("toTime") : null));

                            utilizzoStr = utilizzi + "/" + profiloFidelity.getUtilizzoFrequenza();
                            if (utilizzi >= profiloFidelity.getUtilizzoFrequenza())
                                return 429;
                        }

                        // Reaching this point means the check passed, and the inner code may still
                        // be non-200 when there is no profile.
                        return 200;
                    } else
                        return 500; //Errore interno
                } else {
                    //Ritorno l'errore in base alla risposta data dal server
                    return response.getHttpCode();
                }
            } else {
                //Nessuna connessione internet -> 408
                return 408;
            }
        } catch (Exception ex) {
            // Any exception, including a missing JSON key, is logged and becomes 500, which shows
            // the generic error.
            MainLogger.getInstance(mContext).writeLog("Verifica Fidelity  - Eccezione " + ex.getMessage());
            return 500; //Errore interno
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        // The dialog is closed first, so it never stays over a message.
        if (pd.isShowing()) {
            pd.dismiss();
        }

        try {
            // One pattern parses both server and local dates. A parse failure is caught by the
            // inner try, so the point totals are still merged.
            SimpleDateFormat sdf = DateController.getInternationalPattern();

            switch (result) {
                case 200:
                    // Same condition under which doInBackground loaded the score. A reply without
                    // the "punti" object throws, and the outer catch then shows the generic error
                    // and completes with 200.
                    if (profiloFidelity == null || profiloFidelity.isRaccoltaPunti()) {
                        //Aggiorno le date di ultima ricarica/scarico (restituite dal server)
                        fidelity.setPuntiPresi(jResult.getJSONObject("punti").getInt("puntiPresi"));
                        fidelity.setPuntiUsati(jResult.getJSONObject("punti").getInt("puntiUsati"));
                        fidelity.setDataPuntiPresi(jResult.getJSONObject("punti").getString("dataPuntiPresi"));
                        fidelity.setDataPuntiUsati(jResult.getJSONObject("punti").getString("dataPuntiUsati"));

                        //Se non devo fare ulteriori aggiornamenti, ritorno il successo
                        if (score != null) {
                            // A remote date that is set is kept unless the local score has
                            // positive points and a later date. A remote date that is empty or "0"
                            // is replaced by the local date whenever local points are positive.
                            // Example: remote 10:00 and local 12:00 with puntiPresi 5 means
                            // compareTo is below 0, so the local date is stored.
                            try {
                                //Se la data restituita rispetto a quella prima letta al POS, se non valida o è piu vecchia nell'ao scrivo quella piu nuova
                                if (!StringUtils.isEmpty(fidelity.getDataPuntiPresi()) && !fidelity.getDataPuntiPresi().equalsIgnoreCase("0")) {
                                    Date dataRemota = sdf.parse(fidelity.getDataPuntiPresi());
                                    if (score.getPuntiPresi() > 0 && dataRemota.compareTo(sdf.parse(score.getData())) < 0) {
                                        fidelity.setDataPuntiPresi(score.getData());
                                    }
                                } else { //Se non c'è la data remota, e gli hps ne ho, metto la data ultima ricarica locale
                                    if (score.getPuntiPresi() > 0)
                                        fidelity.setDataPuntiPresi(score.getData());
                                }

                                if (!StringUtils.isEmpty(fidelity.getDataPuntiUsati()) && !fidelity.getDataPuntiUsati().equalsIgnoreCase("0")) {
                                    Date dataRemota = sdf.parse(fidelity.getDataPuntiUsati());
                                    if (score.getPuntiUsati() > 0 && dataRemota.compareTo(sdf.parse(score.getData())) < 0) {
                                        fidelity.setDataPuntiUsati(score.getData());
                                    }
                                } else { //Se non c'è la data remota, e gli hps ne ho, metto la data ultimo scarico locale
                                    if (score.getPuntiUsati() > 0)
                                        fidelity.setDataPuntiUsati(score.getData());
                                }
                            } catch (Exception ex) {
                                // On a parse error the dates stay as the server sent them, but the
                                // totals below are still added.
                                ex.printStackTrace();
                            }

                            //Aggiorno i valori HPS con il totale locale mai sincronizzato
                            fidelity.setPuntiUsati(fidelity.getPuntiUsati() + score.getPuntiUsati());
                            fidelity.setPuntiPresi(fidelity.getPuntiPresi() + score.getPuntiPresi());
                            dbHandler.updateFidelityScores(fidelity);
                        }
                    }

                    //Tutto ok
                    iOperation.completeOperation(0, "");
                    break;
                // The other branches call completeOperation only when the user closes the dialog,
                // passing on the status code.
                case 408:
                    //Non c'è connessione
                    MessageController.generateMessage(mContext, DialogType.INFO,
                            mContext.getString(R.string.warning),
                            mContext.getString(R.string.fidelityNoConnection),
                            (view) -> {
                                //Salva l'errore
                                iOperation.completeOperation(result, "");
                            });
                    break;
                case 429:
                    StringBuilder msg = new StringBuilder(mContext.getString(R.string.fidelityReachLimits));
                    if (!StringUtils.isEmpty(utilizzoStr))
                        msg.append(": ").append(utilizzoStr).append(" volte.");
                    // Validity windows are appended only when scheduling exists, has validUntil
                    // and has a non-zero tipo, with each entry on its own line.
                    if (scheduling != null && scheduling.has("validUntil") && scheduling.getInt("tipo") != 0) {
                        msg.append("\n\nValidità\n\n");
                        for (int i = 0; i < scheduling.getJSONArray("validUntil").length(); i++) {
                            msg.append(scheduling.getJSONArray("validUntil").getString(i)).append("\n");
                        }
                    }
                    MessageController.generateMessage(mContext, DialogType.INFO,
                            mContext.getString(R.string.warning),
                            msg.toString(),
                            (view) -> {
                                //Salva l'errore
                                iOperation.completeOperation(result, "");
                            });
                    break;
                case 422:
                    StringBuilder msg2 = new StringBuilder(mContext.getString(R.string.fidelityUnusable));
                    if (scheduling != null && scheduling.has("validUntil") && scheduling.getInt("tipo") != 0) {
                        // Same windows as the 429 message, with the profile's maximum usage count
                        // added to the heading.
                        msg2.append("\n\nValidità" + " (max " + profiloFidelity.getUtilizzoFrequenza() + ")" + "\n\n");
                        for (int i = 0; i < scheduling.getJSONArray("validUntil").length(); i++) {
                            msg2.append(scheduling.getJSONArray("validUntil").getString(i)).append("\n");
                        }
                    }
                    MessageController.generateMessage(mContext, DialogType.INFO,
                            mContext.getString(R.string.warning),
                            msg2.toString(),
                            (view) -> {
                                //Salva l'errore
                                iOperation.completeOperation(result, "");
                            });
                    break;
                // Covers 500 and every server HTTP status without its own case.
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR,
                            mContext.getString(R.string.generic_error),
                            (view) -> {
                                //Salva l'errore
                                iOperation.completeOperation(result, "");
                            });
                    break;
            }
        } catch (Exception ex) {
            // An exception while building the outcome still completes the operation, with the
            // original status code.
            MessageController.generateMessage(mContext, DialogType.ERROR,
                    mContext.getString(R.string.generic_error),
                    (view) -> {
                        //Salva l'errore
                        iOperation.completeOperation(result, "");
                    });
            ex.printStackTrace();
        }
    }
}
