package it.brasabex.messages.conti;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.serializable.ItemScoresFidelity;

/**
 * The answer to a SharedBillRequest: response is DATA, NO_DATA or DIFFERENT_DATA; with DATA the
 * bill's rows (as a tree of rows and their variants), the coupons of each row by its id, its cloud
 * orders and fidelity points move to the asking till.
 */
public class SharedBillResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String response;
    private final TreeNode<T> rows;
    private final HashMap<Long, ArrayList<Coupon>> coupons;
    private final String message;
    private final int code;
    private final CloudOrdini cloudOrdini;
    private final ArrayList<ItemScoresFidelity> scoresFidelities;

    public SharedBillResponse(String response, TreeNode<T> rows, HashMap<Long, ArrayList<Coupon>> coupons, String message, int code,
                              CloudOrdini cloudOrdini, ArrayList<ItemScoresFidelity> scoresFidelities) {
        this.response = response;
        this.rows = rows;
        this.coupons = coupons;
        this.message = message;
        this.code = code;
        this.cloudOrdini = cloudOrdini;
        this.scoresFidelities = scoresFidelities;
    }

    public String getResponse() {
        return response;
    }

    public TreeNode<T> getRows() {
        return rows;
    }

    public HashMap<Long, ArrayList<Coupon>> getCoupons() {
        return coupons;
    }

    public CloudOrdini getCloudOrdini() {
        return cloudOrdini;
    }

    public ArrayList<ItemScoresFidelity> getScoresFidelities() {
        return scoresFidelities;
    }
}
