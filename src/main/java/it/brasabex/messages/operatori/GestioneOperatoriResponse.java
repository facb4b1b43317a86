package it.brasabex.messages.operatori;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.serializable.ItemScoresFidelity;

/**
 * The answer to a GestioneOperatoriRequest: response is DATA or NO_DATA; with DATA the cashier's
 * open rows (a tree of rows and their variants), the coupons of each row by its id, the bills,
 * their cloud orders and fidelity points.
 */
public class GestioneOperatoriResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String response;
    private final TreeNode<MovimentoRisto> data;
    private final HashMap<Long, ArrayList<Coupon>> coupons;
    private final ArrayList<ContiPuntoVendita> conti;
    private final ArrayList<CloudOrdini> cloudOrdinis;
    private final ArrayList<ItemScoresFidelity> scoresFidelities;

    public GestioneOperatoriResponse(String response, TreeNode<MovimentoRisto> data, HashMap<Long, ArrayList<Coupon>> coupons,
                                     ArrayList<ContiPuntoVendita> conti, ArrayList<CloudOrdini> cloudOrdinis,
                                     ArrayList<ItemScoresFidelity> scoresFidelities) {
        this.response = response;
        this.data = data;
        this.coupons = coupons;
        this.conti = conti;
        this.cloudOrdinis = cloudOrdinis;
        this.scoresFidelities = scoresFidelities;
    }

    public String getResponse() {
        return response;
    }

    public TreeNode<MovimentoRisto> getData() {
        return data;
    }

    public HashMap<Long, ArrayList<Coupon>> getCoupons() {
        return coupons;
    }

    public ArrayList<ContiPuntoVendita> getConti() {
        return conti;
    }

    public ArrayList<CloudOrdini> getCloudOrdinis() {
        return cloudOrdinis;
    }

    public ArrayList<ItemScoresFidelity> getScoresFidelities() {
        return scoresFidelities;
    }
}
