package it.brasabex.mobipos.controllers;

import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.model.response.PaymentOperationStatus;
import it.brasabex.cimalibrary.protocol.ApiResponse;
import it.brasabex.cimalibrary.protocol.DefinationProtocol;

/**
 * State of the CIMA drawer as CimaService last read it, and which operations the workers may
 * launch on it: a reset when the drawer answers and runs no operation (a faulted one included), a
 * refill only when it is idle.
 */
public class CimaController {

    public enum GlobalStatus {
        IDLE, BUSY, ERROR, OFFLINE
    }

    private volatile GlobalStatus globalStatus = GlobalStatus.OFFLINE;

    public GlobalStatus getGlobalStatus() {
        return globalStatus;
    }

    /**
     * Reads a status reply of the drawer: none means the drawer is not reachable.
     */
    public void aggiornaStato(ApiResponse<DefaultResponse> r) {
        if (r == null)
            globalStatus = GlobalStatus.OFFLINE;
        else if (DefinationProtocol.CodeReponse.getCode(r.getStatusCode()) != DefinationProtocol.CodeReponse.SUCCES
                || !(r.getData() instanceof PaymentOperationStatus))
            globalStatus = GlobalStatus.ERROR;
        else if (((PaymentOperationStatus) r.getData()).getStatus() == OperationStatusEnum.RUNNING)
            globalStatus = GlobalStatus.BUSY;
        else if (((PaymentOperationStatus) r.getData()).getStatus() == OperationStatusEnum.FAULTED)
            globalStatus = GlobalStatus.ERROR;
        else
            globalStatus = GlobalStatus.IDLE;
    }

    public boolean launchReset() {
        return globalStatus == GlobalStatus.IDLE || globalStatus == GlobalStatus.ERROR;
    }

    public boolean launchRefill() {
        return globalStatus == GlobalStatus.IDLE;
    }
}
