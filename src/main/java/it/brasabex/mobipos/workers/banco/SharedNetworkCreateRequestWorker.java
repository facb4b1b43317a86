/*
 * Imports a bill shared by another till over a TCP socket and copies its rows into the local
 * database. The other till's address and port come from the database. A SharedBillRequest with the
 * till id, bill id, requested row and total is written with Java object serialization, and a
 * SharedBillResponse is read back. On a data reply it updates cloud orders and fidelity scores,
 * walks the tree of restaurant rows, inserts each under the chosen local bill with a new id, and
 * attaches its coupons. The outcome is a status string: onPostExecute passes "OK" to successCom
 * with nConto, and any other status to errorComm with code 0.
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
import it.brasabex.mobipos.interfaces.banco.IContoPuntoVenditaCom;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.coupons.Coupon;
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

public class SharedNetworkCreateRequestWorker extends AsyncTask<Void, String, String> {
    private final Context mContext;
    private final ContiPuntoVendita nConto;
    private final IContoPuntoVenditaCom iOperation;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final int selectedPC;
    private final ContiPuntoVendita currentConto;
    /**
     * Both request values are -1 when built with the short constructor, and are sent unchanged in
     * the request.
     */
    private final double reqTotal;
    private final int reqRow;
    private final boolean forceToCurrentConto;
    private CustomProgressDialog pd;

    public SharedNetworkCreateRequestWorker(Context context, Cassiere cassiere, ContiPuntoVendita nConto,
                                            ContiPuntoVendita currentConto, int selectedPC,
                                            IContoPuntoVenditaCom IContoPuntoVenditaCom) {
        // Short form: no caller dialog, rows go to the bill chosen by the sale point setting, and
        // row and total are -1.
        this(context, null, cassiere, false, nConto, currentConto, selectedPC, -1, -1, IContoPuntoVenditaCom);
    }

    public SharedNetworkCreateRequestWorker(Context context, CustomProgressDialog pd, Cassiere cassiere,
                                            boolean forceToCurrentConto, ContiPuntoVendita nConto,
                                            ContiPuntoVendita currentConto, int selectedPC,
                                            int reqRow, double reqTotal,
                                            IContoPuntoVenditaCom IContoPuntoVenditaCom) {
        this.mContext = context;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.nConto = nConto;
        this.currentConto = currentConto;
        this.cassiere = cassiere;
        this.iOperation = IContoPuntoVenditaCom;
        this.pd = pd;
        this.selectedPC = selectedPC;
        this.reqTotal = reqTotal;
        this.reqRow = reqRow;
        this.forceToCurrentConto = forceToCurrentConto;
    }

    @Override
    protected void onPreExecute() {
        // A dialog passed by the caller is reused, and shown only if it is not already showing.
        if (pd == null)
            pd = new CustomProgressDialog(mContext);
        pd.setTitle(this.mContext.getResources().getString(R.string.waiting));
        pd.setMessage(this.mContext.getResources().getString(R.string.drc3));
        if (!pd.isShowing())
            pd.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            PuntoCassa pc = dbHandler.getPuntoCassa(selectedPC);
            PuntoVendita pv = MobiPOSApplication.getPv(mContext);
            // Returns "NOT_CONFIGURED" when the till has no IP address or its sharing port is 0.
            if (!StringUtils.isEmpty(pc.getIpPuntoCassa()) && pc.getPortaCondivisioneConti() != 0) {
                // Try-with-resources closes the socket on every exit, including the NO_DATA and
                // DIFFERENT_DATA returns.
                try (Socket socket = new Socket()) {
                    // Only the connection attempt is limited, to 3000 ms.
                    socket.connect(new InetSocketAddress(pc.getIpPuntoCassa(), pc.getPortaCondivisioneConti()),
                            3000);
                    SharedBillRequest request = new SharedBillRequest(selectedPC, nConto.getId(), reqRow, reqTotal);
                    ObjectOutputStream outputStream = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    outputStream.writeObject(request);
                    // Flushing pushes the buffered request out before this side blocks waiting for
                    // the reply.
                    outputStream.flush();
                    // Built after the flush because an ObjectInputStream reads the peer's stream
                    // header in its constructor.
                    ObjectInputStream inputStream = new MessaggiObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                    SharedBillResponse response = (SharedBillResponse) inputStream.readObject();
                    // Compared case-insensitively, and any reply other than these two is handled
                    // as data.
                    if (response.getResponse().equalsIgnoreCase("NO_DATA"))
                        return "NO_DATA";
                    else if (response.getResponse().equalsIgnoreCase("DIFFERENT_DATA"))
                        return "DIFFERENT_DATA";
                    else {
                        dbHandler.updateOrdiniCloud(response.getCloudOrdini());
                        dbHandler.updateTrasferScoresFidelity(response.getScoresFidelities());
                        TreeNode<MovimentoRisto> rows = response.getRows();
                        HashMap<Long, ArrayList<Coupon>> coupons = response.getCoupons();
                        // Each node is visited with its father, which is null for a root, so a
                        // root gets reference 0. If the father was re-inserted before its child,
                        // the reference is the father's new local id.
                        rows.doOperationTree((risto, father) -> {
                            // Rows go to currentConto when the sale point's import type is 0 or
                            // forceToCurrentConto is set, and otherwise to nConto.
                            if (pv.getTipoImportazioneConti() == 0 || forceToCurrentConto)
                                risto.setnConto(currentConto.getId());
                            else
                                risto.setnConto(nConto.getId());
                            risto.setRiferimento(father != null ? father.getId() : 0);
                            risto.setIdCassiere(cassiere.getId());
                            // The incoming id is kept before setId replaces it, because the coupon
                            // map is keyed by the sending till's row ids.
                            long realId = risto.getId();
                            // Inserts a copy built with 0 and stores the id the database returns
                            // on the row, so later children and coupons refer to the local id.
                            risto.setId(dbHandler.newMovimentoRisto(new MovimentoRisto(0, risto)));
                            // A null map, a missing key or a null list all mean the row has no
                            // coupons.
                            if (coupons != null && coupons.containsKey(realId) && coupons.get(realId) != null) {
                                for (Coupon c : coupons.get(realId)) {
                                    dbHandler.writeVenbanCouponRisto(c, risto.getId());
                                }
                            }
                        });
                        outputStream.close();
                        inputStream.close();
                        socket.close();
                        return "OK";
                    }
                }
            } else
                return "NOT_CONFIGURED";
        } catch (SocketTimeoutException | SocketException | UnknownHostException ex) {
            return "TIMEOUT";
        } catch (IOException | ClassNotFoundException e) {
            return "EXCEPTION";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (pd.isShowing())
            pd.dismiss();
        // Matches the "OK" returned above, since the comparison ignores case.
        if (result.equalsIgnoreCase("ok"))
            iOperation.successCom(nConto);
        else
            iOperation.errorComm(0, result);
    }
}
