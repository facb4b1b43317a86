/*
 * Moves the open rows of a bill into this device on a background thread, with a progress dialog
 * shown meanwhile. doInBackground first looks for matching open rows stored locally for nConto. If
 * none qualify, it asks each cash point in the list over a socket, one at a time, and stops at the
 * first one that answers with data. Rows from either source go to loadRistoriazione, which
 * reinserts the row tree and its coupons. Per-point failures are collected in a map keyed by point
 * description, and onPostExecute turns an empty map into successCom and a non-empty one into one
 * errorComm message.
 */
package it.brasabex.mobipos.workers.banco;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.messages.conti.SharedBillRequest;
import it.brasabex.messages.conti.SharedBillResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.interfaces.banco.IContoPuntoVenditaCom;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.MessaggiObjectInputStream;
import it.brasabex.mobipos.utils.TreeNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SharedPrecontoCreateRequestWorker extends AsyncTask<Void, Void, HashMap<String, String>> {
    private final Context mContext;
    private final DBHandler dbHandler;
    /**
     * nConto is the bill the rows are requested for and the target when rows are not forced.
     * currentConto receives the rows when forceToCurrentConto is set or the sales point's import
     * type is 0.
     */
    private final ContiPuntoVendita nConto, currentConto;
    private final Cassiere cassiere;
    private final boolean forceToCurrentConto;
    private final IContoPuntoVenditaCom iOperation;
    private CustomProgressDialog pd;
    /**
     * reqTotal and reqRow are the expected total and row count of the source bill and are sent to
     * every remote point. In the local check, a row count of zero or less together with a total
     * not above zero turns the match test off.
     */
    private final double reqTotal;
    private final int reqRow;

    public SharedPrecontoCreateRequestWorker(Context context, CustomProgressDialog pd, Cassiere cassiere, boolean forceToCurrentConto, ContiPuntoVendita nConto, ContiPuntoVendita currentConto, int reqRow, double reqTotal, IContoPuntoVenditaCom iOperation) {
        this.mContext = context;
        this.dbHandler = DBHandler.getInstance(context);
        this.nConto = nConto;
        this.currentConto = currentConto;
        this.cassiere = cassiere;
        this.iOperation = iOperation;
        this.pd = pd;
        this.reqTotal = reqTotal;
        this.reqRow = reqRow;
        this.forceToCurrentConto = forceToCurrentConto;
    }

    @Override
    protected void onPreExecute() {
        // A dialog passed in by the caller is reused and only retitled, and show is skipped if it
        // is already visible.
        if (pd == null) {
            pd = new CustomProgressDialog(mContext);
        }
        pd.setTitle(mContext.getResources().getString(R.string.waiting));
        pd.setMessage(mContext.getResources().getString(R.string.drc3));
        if (!(pd.isShowing())) {
            pd.show();
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... voids) {
        PuntoCassa mPuntoCassa = MobiPOSApplication.getPc(mContext);
        PuntoVendita mPuntoVendita = MobiPOSApplication.getPv(mContext);
        ArrayList<PuntoCassa> paic = dbHandler.getPuntiCassa(new FiltroPuntoCassa(mPuntoVendita.getId(), mPuntoCassa.getId(), ""));
        Socket socket = null;
        HashMap<String, String> unAvailbles = new HashMap<>();
        //First search for local venban, is exists return to localrow
        SharedBillResponse<MovimentoRisto> is_local = getIsLocal();
        // A local match wins and no socket is opened; the empty map returned here makes
        // onPostExecute report success.
        if (is_local != null) {
            loadRistoriazione(is_local, mPuntoVendita);
            return unAvailbles;
        }
        // Points are tried in list order. A point with no IP address, or whose
        // getFunzionePreconto() is not 2, is recorded as NOT_CONFIGURED and skipped.
        for (PuntoCassa pai : paic)
            if (!StringUtils.isEmpty(pai.getIpPuntoCassa()) && pai.getFunzionePreconto() == 2) {
                try {
                    socket = new Socket();
                    // The connect attempt waits at most 3000 ms; a timeout, refusal or bad host
                    // ends in the first catch and is recorded as TIMEOUT.
                    socket.connect(new InetSocketAddress(pai.getIpPuntoCassa(), 61000), 3000);
                    SharedBillRequest request = new SharedBillRequest(pai.getId(), nConto.getId(), reqRow, reqTotal);
                    ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    out.writeObject(request);
                    out.flush();
                    // The request is written and flushed before the input stream is opened,
                    // because the ObjectInputStream constructor blocks until the peer's stream
                    // header arrives.
                    ObjectInputStream in = new MessaggiObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                    SharedBillResponse resp = (SharedBillResponse) in.readObject();
                    // NO_DATA and DIFFERENT_DATA are recorded and the loop moves to the next
                    // point; the finally block still closes the socket on continue.
                    if (resp.getResponse().equalsIgnoreCase("NO_DATA")) {
                        unAvailbles.put(pai.getDescrizione(), "NO_DATA");
                        continue;//Mostra nla lista e aspetta un altro
                    } else if (resp.getResponse().equalsIgnoreCase("DIFFERENT_DATA")) {
                        unAvailbles.put(pai.getDescrizione(), "DIFFERENT_DATA");
                        continue;
                    }
                    // Any other response is treated as data. The new empty map returned here drops
                    // errors already recorded for earlier points, so success is reported.
                    loadRistoriazione(resp, mPuntoVendita);
                    out.close();
                    in.close();
                    socket.close();
                    return new HashMap<>();
                } catch (SocketTimeoutException | SocketException | UnknownHostException e) {
                    unAvailbles.put(pai.getDescrizione(), "TIMEOUT");
                } catch (IOException | ClassNotFoundException e) {
                    unAvailbles.put(pai.getDescrizione(), "EXCEPTION");
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else unAvailbles.put(pai.getDescrizione(), "NOT_CONFIGURED");
        // Reached only when no point returned data, with one entry per point. If the list of
        // points was empty, the map is empty too and onPostExecute reports success.
        return unAvailbles;
    }

    /**
     * Returns a DATA response built from the open rows stored locally for nConto, or null when
     * they don't match or reading fails. The rows match when the row-count and total checks are
     * both off, or when ristos.getSize() equals reqRow and the bill total equals reqTotal exactly.
     * For example, reqRow 3 with reqTotal 25.0 accepts 3 rows totalling 25.0 but rejects 3 rows
     * totalling 24.5. On a match the local rows are deleted after the response is built. Any
     * exception is printed and gives null, so the network search runs instead.
     */
    private SharedBillResponse<MovimentoRisto> getIsLocal() {
        try {
            TreeNode<MovimentoRisto> ristos = dbHandler.getMovimentiRistoApertiByCassiereOrConto(0, nConto.getId());
            double totBill = dbHandler.getTotaleTavolo(0, 0, nConto.getId(), FilterMovTavolo.NONINCONTO);
            if(ristos != null && !ristos.isEmpty() && (((reqRow > 0 || reqTotal > 0) && (ristos.getSize() == reqRow && reqTotal == totBill)) || (reqRow <= 0 && !(reqTotal > 0)))){
                HashMap<Long, ArrayList<Coupon>> couponRecord = new HashMap<>();
                // Coupons are gathered for each direct child of the root, keyed by the row's
                // current id; loadRistoriazione looks them up by that same id.
                for (TreeNode<MovimentoRisto> child : ristos.getChildren())
                    couponRecord.put(child.getValue().getId(), dbHandler.getCouponByVenbanId(child.getValue().getId(), 1));
                SharedBillResponse response = new SharedBillResponse<>("DATA", ristos, couponRecord, "", 0, dbHandler.getCloudOrdini(0 , nConto.getId()), null);
                dbHandler.deleteMovimentiRistoApertiByCassiereOrConto(0, nConto.getId());//Svuoto il conto da cui ho portato via i dati
                return response;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the fidelity scores and cloud orders carried in the response, then walks the row tree
     * and inserts each row as a new record for this cashier.
     */
    private void loadRistoriazione(SharedBillResponse<MovimentoRisto> resp, PuntoVendita mPuntoVendita) {
        TreeNode<MovimentoRisto> rows = resp.getRows();
        HashMap<Long, ArrayList<Coupon>> coupons = resp.getCoupons();
        dbHandler.updateTrasferScoresFidelity(resp.getScoresFidelities());
        dbHandler.updateOrdiniCloud(resp.getCloudOrdini());
        rows.doOperationTree((currentElement, parentElement) -> {
            // Import type 0 or forceToCurrentConto sends every row to currentConto; otherwise the
            // rows go to nConto.
            if(mPuntoVendita.getTipoImportazioneConti() == 0 || forceToCurrentConto)
                currentElement.setnConto(currentConto.getId());
            else currentElement.setnConto(nConto.getId());
            // Root rows get reference 0, and child rows take the parent element's id.
            currentElement.setRiferimento(parentElement != null ? parentElement.getId() : 0L);
            currentElement.setIdCassiere(cassiere.getId());
            // The old id must be read before setId replaces it, because the response's coupons are
            // keyed by the sender's row ids.
            long id_old = currentElement.getId();
            // A copy with id 0 is inserted, and the id returned by newMovimentoRisto becomes the
            // row's id; the coupons below are written against that new id.
            currentElement.setId(dbHandler.newMovimentoRisto(new MovimentoRisto(0, currentElement)));
            if(coupons != null && coupons.containsKey(id_old))
                if(coupons.get(id_old) != null)
                    for(Coupon coupon : coupons.get(id_old))
                        dbHandler.writeVenbanCouponRisto(coupon, currentElement.getId());
        });
    }

    @Override
    protected void onPostExecute(HashMap<String, String> errors) {
        // onPreExecute always assigns pd, so it is not null here.
        if (pd.isShowing())
            pd.dismiss();
        if (errors.isEmpty()) iOperation.successCom(nConto);
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(mContext.getResources().getString(R.string.errorListPc));
            for (String k : errors.keySet()) {
                int msg_ = -1;
                // Each code maps to a message index, and DIFFERENT_DATA maps to 0. An unlisted
                // code stays at -1 and gets the same text as NO_DATA through the default branch.
                switch (errors.get(k)) {
                    case "TIMEOUT":
                        msg_ = 1;
                        break;
                    case "EXCEPTION":
                        msg_ = 2;
                        break;
                    case "NOT_CONFIGURED":
                        msg_ = 3;
                        break;
                    case "NO_DATA":
                        msg_ = 4;
                        break;
                    case "DIFFERENT_DATA":
                        msg_ = 0;
                    default:
                        break;
                }
                switch (msg_) {
                    case 0:
                        sb.append(k).append(" - ").append(mContext.getResources().getString(R.string.drc8));
                        break;
                    case 1:
                        sb.append(k).append(" - ").append(mContext.getResources().getString(R.string.drc5));
                        break;
                    case 2:
                        sb.append(k).append(" - ").append(mContext.getResources().getString(R.string.generic_error));
                        break;
                    case 3:
                        sb.append(k).append(" - ").append(mContext.getResources().getString(R.string.drc7));
                        break;
                    case 4:
                    default:
                        sb.append(k).append(" - ").append(mContext.getResources().getString(R.string.drc4));
                        break;
                }
                sb.append("\n");
            }
            // All failures go out in one errorComm call with code 0, one line per point after the
            // list header.
            iOperation.errorComm(0, sb.toString());
        }
    }

}
