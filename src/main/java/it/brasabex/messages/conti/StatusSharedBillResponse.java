package it.brasabex.messages.conti;

import java.io.Serializable;
import java.util.HashMap;

import it.brasabex.serializable.ItemStatusContoSrz;

/**
 * The answer to a StatusSharedBillRequest: the status of each bill, by bill id.
 */
public class StatusSharedBillResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<Integer, ItemStatusContoSrz> statusConti;

    public StatusSharedBillResponse(HashMap<Integer, ItemStatusContoSrz> statusConti) {
        this.statusConti = statusConti;
    }

    public HashMap<Integer, ItemStatusContoSrz> getStatusConti() {
        return statusConti;
    }
}
